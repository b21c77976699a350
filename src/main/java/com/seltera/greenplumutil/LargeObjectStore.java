/*
 * Holds a byte sequence in lazily allocated chunks of chunkSize bytes, addressed by a long
 * position: chunk index pos / chunkSize, offset pos % chunkSize. Every write first zero-fills up
 * to its start through extendTo, then copies chunk by chunk and raises length if needed. Reads go
 * through charAt or a stream that checks the live length on each call. truncate only lowers
 * length, so old bytes stay in the chunks until extendTo clears them. close drops all chunks until
 * reset makes the store usable again.
 */
package com.seltera.greenplumutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * In-memory byte store made of fixed-size chunks. Writing past the end extends it (a gap reads
 * as zeros); writing inside it overwrites.
 */
public class LargeObjectStore {

    public boolean closed;
    private final int chunkSize;
    private byte[][] chunks = new byte[4][];
    private long length;

    public LargeObjectStore(final int chunkSize) {
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("chunk size " + chunkSize);
        }
        this.chunkSize = chunkSize;
    }

    /**
     * Allocates on demand, and the index array at least doubles: with chunkSize 65536, pos 300000
     * gives index 4 and grows a 4-slot array to 8.
     */
    private byte[] chunk(final long pos) {
        final int i = (int) (pos / chunkSize);
        if (i >= chunks.length) {
            chunks = Arrays.copyOf(chunks, Math.max(i + 1, chunks.length * 2));
        }
        if (chunks[i] == null) {
            chunks[i] = new byte[chunkSize];
        }
        return chunks[i];
    }

    /**
     * Zero-fills from length up to pos, one chunk at a time, because truncate and reset leave old
     * bytes in kept chunks. Example: chunkSize 10, length 7 and pos 23 fill 3, then 10, then 3
     * bytes.
     */
    private void extendTo(final long pos) {
        while (length < pos) {
            final int o = (int) (length % chunkSize);
            final int n = (int) Math.min(chunkSize - o, pos - length);
            Arrays.fill(chunk(length), o, o + n, (byte) 0);
            length += n;
        }
    }

    public int write(final long pos, final byte[] b, final int off, final int len) {
        extendTo(pos);
        for (int done = 0; done < len;) {
            final int o = (int) ((pos + done) % chunkSize);
            final int n = Math.min(chunkSize - o, len - done);
            System.arraycopy(b, off + done, chunk(pos + done), o, n);
            done += n;
        }
        // A write that falls inside the current bytes leaves length unchanged.
        length = Math.max(length, pos + len);
        return len;
    }

    public long writeStream(final long pos, final InputStream in) throws UtilException {
        extendTo(pos);
        long p = pos;
        try {
            while (true) {
                final int o = (int) (p % chunkSize);
                // Reads at most to the end of the current chunk, so the next pass starts on a
                // fresh chunk; the loop ends only at end of stream, and an IOException becomes a
                // UtilException.
                final int n = in.read(chunk(p), o, chunkSize - o);
                if (n < 0) {
                    break;
                }
                p += n;
                length = Math.max(length, p);
            }
        }
        catch (final IOException e) {
            throw new UtilException(e.getMessage(), e);
        }
        return p - pos;
    }

    public void writeByte(final long pos, final byte b) {
        extendTo(pos);
        chunk(pos)[(int) (pos % chunkSize)] = b;
        length = Math.max(length, pos + 1);
    }

    public void writeInt(final long pos, final int v) {
        for (int i = 0; i < 4; i++) {
            // Stores big-endian: 0x01020304 is written as 01, 02, 03, 04 from pos.
            writeByte(pos + i, (byte) (v >> 24 - 8 * i));
        }
    }

    public byte[] getChunk(final long pos) {
        return chunk(pos);
    }

    /**
     * Empties the store and makes it usable again after close.
     */
    public void reset(final int keepChunks) {
        // Chunks below keepChunks stay allocated with their old bytes; with length 0, extendTo and
        // later writes overwrite them before they can be read.
        for (int i = Math.max(keepChunks, 0); i < chunks.length; i++) {
            chunks[i] = null;
        }
        length = 0;
        closed = false;
    }

    public void truncate(final long length) throws UtilException {
        if (length < 0 || length > this.length) {
            throw new UtilException("can not truncate " + this.length + " bytes to " + length);
        }
        this.length = length;
    }

    public long length() {
        return length;
    }

    public byte charAt(final long pos) {
        if (pos < 0 || pos >= length) {
            throw new IndexOutOfBoundsException("position " + pos + ", length " + length);
        }
        // The byte comes back signed; the stream's single-byte read masks it with 0xFF.
        return chunks[(int) (pos / chunkSize)][(int) (pos % chunkSize)];
    }

    public InputStream getInputStream() {
        return new InputStream() {
            private long p;

            @Override
            public int read() {
                return p < length ? charAt(p++) & 0xFF : -1;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) {
                if (len == 0) {
                    return 0;
                }
                if (p >= length) {
                    return -1;
                }
                final int o = (int) (p % chunkSize);
                // Returns at most the rest of the current chunk, so a read can return fewer bytes
                // than asked even before the end.
                final int n = (int) Math.min(Math.min(len, chunkSize - o), length - p);
                System.arraycopy(chunks[(int) (p / chunkSize)], o, b, off, n);
                p += n;
                return n;
            }

            @Override
            public int available() {
                // Capped because the remaining length is a long.
                return (int) Math.min(length - p, Integer.MAX_VALUE);
            }
        };
    }

    public void close() {
        chunks = new byte[4][];
        length = 0;
        closed = true;
    }
}
