/*
 * Character counterpart of the limited byte stream: reads are cut to the characters left under the
 * limit, and a negative limit passes them unchanged.
 */
package com.seltera.jdbc.greenplumbase;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader that delivers at most limit characters of another reader (-1: no limit).
 */
public class LimitedReader extends Reader {

    public int limit;
    private final Reader in;
    private long delivered;

    public LimitedReader(final Reader in, final int limit, final BaseConnection c, final ErrorFactory ef) {
        this.in = in;
        this.limit = limit;
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
        final int n = limit < 0 ? len : (int) Math.min(len, limit - delivered);
        // Nothing left under the limit ends the reader with -1, but a zero-length request still
        // reaches the wrapped reader.
        if (n <= 0 && len > 0) {
            return -1;
        }
        final int r = in.read(cbuf, off, n);
        if (r > 0) {
            delivered += r;
        }
        return r;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
