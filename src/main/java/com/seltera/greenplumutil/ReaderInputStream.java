/*
 * Turns a Reader into a byte stream by narrowing each char to one byte, with '?' for any char
 * above 0x7F, so each half of a surrogate pair also becomes '?'. The bulk read reuses a char
 * buffer of at most 8192 chars.
 */
package com.seltera.greenplumutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * ASCII byte stream over a Reader: one byte per char, chars above 0x7F become '?'.
 */
public class ReaderInputStream extends InputStream {

    private final Reader reader;
    private char[] chars;

    public ReaderInputStream(final Reader reader) {
        this.reader = reader;
    }

    @Override
    public int read() throws IOException {
        final int c = reader.read();
        // End of stream (-1) passes through unchanged.
        return c > 0x7F ? '?' : c;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // The buffer grows only while below 8192 chars; a larger len is served at most 8192 chars
        // per call.
        if (chars == null || chars.length < len && chars.length < 8192) {
            chars = new char[Math.min(len, 8192)];
        }
        final int n = reader.read(chars, 0, Math.min(len, chars.length));
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (chars[i] > 0x7F ? '?' : chars[i]);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
