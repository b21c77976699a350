/*
 * Buffers the backend input stream and decodes it into big-endian integers, length-prefixed text,
 * fixed-point numbers, and streams over one value's bytes. Every reader shares bytes, position and
 * limit, consuming from position and calling fill, which compacts or grows the array and calls
 * receive until enough bytes are buffered. A value read is two calls: readLength stores the length
 * that the next readObjectValue or readFixedValue consumes. A stream from readStream,
 * readHexStream or readEscapedStream draws on the same buffer, so it must be read to its end or
 * closed before the next read.
 */
package com.seltera.jdbc.greenplum.wireprotocol;

import com.seltera.greenplumutil.UtilException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Input buffer over the backend stream: bytes[position, limit) are the next unread bytes.
 */
public class RowData {

    /**
     * Starts at 8192 bytes and is swapped for a larger array when fill needs more room;
     * BufferedRowData appends whole messages into it too.
     */
    byte[] bytes = new byte[8192];
    int position;
    int limit;
    final ProtocolConnection connection;
    private final InputStream in;
    /**
     * Set only by readLength; readText consumes exactly this many bytes, so every text value needs
     * a fresh readLength first.
     */
    private int lastLength;

    public RowData(final ProtocolConnection connection, final InputStream in) {
        this.connection = connection;
        this.in = in;
    }

    /**
     * Reads at most len bytes of the stream into b; returns the count, at least 1.
     */
    int receive(final byte[] b, final int off, final int len) throws SQLException {
        int n;
        try {
            n = in.read(b, off, len);
        }
        catch (final IOException e) {
            throw connection.exceptions.createException(1019, new String[] { e.getMessage() });
        }
        // A negative count means the stream ended; it raises the same error code as an I/O
        // failure, with its own message.
        if (n < 0) {
            throw connection.exceptions.createException(1019, new String[] { "end of stream" });
        }
        return n;
    }

    /**
     * Moves the unread bytes to the front of the array. Example: position 100 and limit 150 leave
     * the 50 unread bytes at index 0, with limit 50.
     */
    public void reset() {
        if (position > 0) {
            System.arraycopy(bytes, position, bytes, 0, limit - position);
            limit -= position;
            position = 0;
        }
    }

    /**
     * When n exceeds what is buffered, the buffer is dropped and refilled in chunks, each chunk's
     * size taken off n until the rest lies inside the buffer. Example: 10 buffered, skip(100), a
     * read of 8192 arrives: n becomes 90 and position ends at 90.
     */
    public void skip(int n) throws SQLException {
        while (n > limit - position) {
            n -= limit - position;
            position = 0;
            limit = 0;
            limit = receive(bytes, 0, bytes.length);
        }
        position += n;
    }

    /**
     * Makes n more bytes available beyond those already buffered; need counts both, so n of 0 or
     * less does nothing. If the array's end is too close, the unread bytes move to the front, into
     * a new array of at least double size when need exceeds the length. Example: length 8192,
     * position 8000, limit 8100, n 200 give need 300; the 100 unread bytes move to index 0 of the
     * same array and reads go on until 300 are buffered.
     */
    public void fill(final int n) throws SQLException {
        if (n <= 0) {
            return;
        }
        final int need = limit - position + n;
        if (position + need > bytes.length) {
            final byte[] b = need > bytes.length ? new byte[Math.max(need, bytes.length * 2)] : bytes;
            System.arraycopy(bytes, position, b, 0, limit - position);
            bytes = b;
            limit -= position;
            position = 0;
        }
        while (limit - position < need) {
            limit += receive(bytes, limit, bytes.length - limit);
        }
    }

    /**
     * Asks fill only for the shortfall: with 3 bytes buffered, ensure(4) requests 1 more.
     */
    private void ensure(final int n) throws SQLException {
        if (limit - position < n) {
            fill(n - (limit - position));
        }
    }

    public byte[] readBytes(final int n) throws SQLException {
        final byte[] b = new byte[n];
        readFully(b, 0, n);
        return b;
    }

    public void readBytes(final byte[] dst, final int off, final int len) throws SQLException {
        readFully(dst, off, len);
    }

    /**
     * Buffered bytes are copied first. While a buffer's length or more is still owed, reads go
     * straight into dst, and only the tail below one buffer length passes through fill. Example:
     * 100 buffered and len 20000 copy 100, read directly until under 8192 remain, then fill
     * supplies the rest.
     */
    public void readFully(final byte[] dst, int off, int len) throws SQLException {
        final int avail = limit - position;
        if (len > avail) {
            System.arraycopy(bytes, position, dst, off, avail);
            off += avail;
            len -= avail;
            position = 0;
            limit = 0;
            while (len >= bytes.length) {
                final int n = receive(dst, off, len);
                off += n;
                len -= n;
            }
            fill(len);
        }
        System.arraycopy(bytes, position, dst, off, len);
        position += len;
    }

    /**
     * Returns at most what is already buffered and reads the stream directly only when the buffer
     * is empty, so it may return fewer than len bytes.
     */
    public int read(final byte[] dst, final int off, final int len) throws SQLException {
        if (len <= 0) {
            return 0;
        }
        if (position < limit) {
            final int n = Math.min(len, limit - position);
            System.arraycopy(bytes, position, dst, off, n);
            position += n;
            return n;
        }
        return receive(dst, off, len);
    }

    public byte readByte() throws SQLException {
        ensure(1);
        return bytes[position++];
    }

    public short readShort() throws SQLException {
        ensure(2);
        // Big-endian: bytes 0xFF 0xFE give -2 after the cast to short.
        return (short) ((bytes[position++] & 0xFF) << 8 | bytes[position++] & 0xFF);
    }

    public int readInt() throws SQLException {
        ensure(4);
        // Big-endian: bytes 0x00 0x00 0x01 0x02 give 258.
        return (bytes[position++] & 0xFF) << 24 | (bytes[position++] & 0xFF) << 16
            | (bytes[position++] & 0xFF) << 8 | bytes[position++] & 0xFF;
    }

    /**
     * Reads a value length and keeps it for readObjectValue and readFixedValue.
     */
    public int readLength() throws SQLException {
        return lastLength = readInt();
    }

    public InputStream readStream(final int n) {
        return new ValueStream(0, n);
    }

    public InputStream readHexStream(final int n) {
        return new ValueStream(1, n);
    }

    /**
     * Stream over bytea escape text: the bytes of head, already read, then the next n bytes.
     */
    public InputStream readEscapedStream(final int n, final byte... head) {
        return new ValueStream(2, n, head);
    }

    private String readText() throws SQLException {
        // Decodes lastLength bytes with the connection's converter; the finally block advances
        // position even when decoding fails, so the next value still starts in the right place.
        ensure(lastLength);
        try {
            return connection.charsetConverter.decode(bytes, position, lastLength);
        }
        catch (final UtilException e) {
            throw connection.exceptions.createException(6001, new String[] { e.getMessage() });
        }
        finally {
            position += lastLength;
        }
    }

    public Object readObjectValue() throws SQLException {
        return readText();
    }

    /**
     * Keeps only digits and dots; a minus sign or opening parenthesis anywhere marks the result
     * negative, so money-style text parses. Example: "(1,234.50)" becomes "1234.50", negated to
     * -1234.50. Text with no digits, such as "" or ".", fails BigDecimal parsing and raises an
     * error.
     */
    public BigDecimal readFixedValue() throws SQLException {
        final String s = readText();
        final StringBuilder b = new StringBuilder(s.length());
        boolean negative = false;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c >= '0' && c <= '9' || c == '.') {
                b.append(c);
            }
            else if (c == '-' || c == '(') {
                negative = true;
            }
        }
        try {
            final BigDecimal v = new BigDecimal(b.toString());
            return negative ? v.negate() : v;
        }
        catch (final NumberFormatException e) {
            throw connection.exceptions.createException(6024);
        }
    }

    /**
     * Stream over the next n bytes of a value: raw (mode 0), hex text (1) or bytea escape text (2).
     * Reading it to the end, or closing it, consumes exactly n bytes. Bytes of head, already
     * read, come first (escape text only).
     */
    private final class ValueStream extends InputStream {
        private final int mode;
        /**
         * Bytes still owed to this value, head bytes included; it starts at max(n, 0) plus the
         * head length, so a negative n leaves only the head.
         */
        private int left;
        private final byte[] head;
        private int headPos;

        ValueStream(final int mode, final int n, final byte... head) {
            this.mode = mode;
            this.left = Math.max(n, 0) + head.length;
            this.head = head;
        }

        private byte nextByte() throws SQLException {
            // Head bytes come before any byte from the buffer.
            return headPos < head.length ? head[headPos++] : readByte();
        }

        private void skipRest() throws SQLException {
            // Head bytes are already out of the stream, so the unread ones are taken off left.
            // Example: n 10, head 2, one head byte read: left is 11 and 10 bytes are skipped.
            RowData.this.skip(left - (head.length - headPos));
            left = 0;
        }

        private int next() throws SQLException {
            // In hex mode one leftover byte cannot form a pair, so it is skipped and the stream
            // ends.
            if (left <= 0 || mode == 1 && left == 1) {
                skipRest();
                return -1;
            }
            left--;
            final int c = nextByte() & 0xFF;
            // Hex text spends two bytes per output byte: "4a" gives 0x4a.
            if (mode == 1) {
                left--;
                return digit(c) << 4 | digit(nextByte());
            }
            // Escape text: a doubled backslash yields one backslash, otherwise three octal digits
            // follow. Example: backslash then "101" gives 1*64 + 0*8 + 1 = 65. If fewer than two
            // bytes remain after the byte following the backslash, that byte is returned as it is.
            if (mode == 2 && c == '\\' && left > 0) {
                left--;
                final int d = nextByte();
                if (d == '\\' || left < 2) {
                    return d & 0xFF;
                }
                left -= 2;
                return (d - '0') << 6 | (nextByte() - '0') << 3 | nextByte() - '0';
            }
            return c;
        }

        private int digit(final int c) throws SQLException {
            final int d = Character.digit(c, 16);
            if (d < 0) {
                // This SQLException reaches callers of the stream as an IOException through read.
                throw connection.exceptions.createException(6001, new String[] { "invalid hex digit " + (char) c });
            }
            return d;
        }

        @Override
        public int read() throws IOException {
            try {
                return next();
            }
            catch (final SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            try {
                // Raw mode copies from the buffer in bulk but never asks for more than left, so it
                // cannot consume the next value's bytes.
                if (mode == 0) {
                    if (left <= 0) {
                        return -1;
                    }
                    final int n = RowData.this.read(b, off, Math.min(len, left));
                    left -= n;
                    return n;
                }
                int i = 0;
                for (int c; i < len && (c = next()) >= 0;) {
                    b[off + i++] = (byte) c;
                }
                return i == 0 ? -1 : i;
            }
            catch (final SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                // Skips whatever is left, so after close the buffer stands just past this value
                // whether or not it was read.
                skipRest();
            }
            catch (final SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
