/*
 * Recycles CharEncoders: acquire reuses the most recently released one or creates a new one,
 * release resets it before storing it, and both methods lock the pool.
 */
package com.seltera.greenplumutil;

import java.util.ArrayDeque;

/**
 * Keeps released encoders for reuse.
 */
public class CharEncoderPool {

    private final ArrayDeque<CharEncoder> free = new ArrayDeque<CharEncoder>();

    public synchronized CharEncoder acquire() {
        final CharEncoder e = free.poll();
        return e != null ? e : new CharEncoder();
    }

    public synchronized void release(final CharEncoder e) {
        e.reset();
        free.push(e);
    }
}
