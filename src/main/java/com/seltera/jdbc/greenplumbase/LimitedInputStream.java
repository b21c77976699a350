/*
 * Passes reads through to another stream while counting the bytes delivered, and reports end of
 * stream once the count reaches the limit; a negative limit passes every read unchanged.
 */
package com.seltera.jdbc.greenplumbase;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that delivers at most limit bytes of another stream (-1: no limit).
 */
public class LimitedInputStream extends InputStream {

    public long limit;
    private final InputStream in;
    private long delivered;

    public LimitedInputStream(final InputStream in, final long limit, final BaseConnection c, final ErrorFactory ef) {
        this.in = in;
        this.limit = limit;
    }

    @Override
    public int read() throws IOException {
        final byte[] b = new byte[1];
        // A read of zero or -1 bytes counts as end; the mask returns the byte as 0..255.
        return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // With limit 10 and 7 bytes delivered, a request for 8 bytes asks the wrapped stream for
        // only 3.
        final int n = limit < 0 ? len : (int) Math.min(len, limit - delivered);
        if (n <= 0 && len > 0) {
            return -1;
        }
        final int r = in.read(b, off, n);
        if (r > 0) {
            delivered += r;
        }
        return r;
    }

    @Override
    public int available() throws IOException {
        final int a = in.available();
        return limit < 0 ? a : (int) Math.min(a, Math.max(limit - delivered, 0));
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
