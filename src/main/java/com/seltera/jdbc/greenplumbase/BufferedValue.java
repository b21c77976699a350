/*
 * Stores a value as a byte buffer in which only the first length bytes count, and the buffer may
 * be larger than length. Copies get their own buffer, and copyFrom reuses the existing array
 * whenever it is big enough.
 */
package com.seltera.jdbc.greenplumbase;

import java.sql.SQLException;

/**
 * A value held as raw bytes; length marks the valid bytes of the buffer.
 */
public class BufferedValue extends BaseValue {

    public byte[] bytes;
    public int length;

    public BufferedValue(final BaseConnection c, final int type, final int size) {
        super(c, type);
        // A negative size becomes an empty buffer rather than throwing NegativeArraySizeException.
        bytes = new byte[Math.max(size, 0)];
    }

    @Override
    public BaseValue copy() throws SQLException {
        final BufferedValue v = (BufferedValue) super.copy();
        // Without this the clone would share the array, and a later write into one value would
        // change the other.
        v.bytes = bytes.clone();
        return v;
    }

    @Override
    public void copyFrom(final BaseValue value) throws SQLException {
        if (!(value instanceof BufferedValue)) {
            throw unsupportedConversion(null);
        }
        super.copyFrom(value);
        final BufferedValue other = (BufferedValue) value;
        // The buffer only grows. Copying 10 bytes into a 64-byte array keeps the array and sets
        // length to 10, leaving the old bytes past 10 in place but outside the value.
        if (bytes.length < other.length) {
            bytes = new byte[other.length];
        }
        length = other.length;
        if (length > 0) {
            System.arraycopy(other.bytes, 0, bytes, 0, length);
        }
    }
}
