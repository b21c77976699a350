/*
 * Serves a binary value from a LargeObjectStore as bytes, a stream or hex text, and tracks whether
 * the store is shared so that release closes it only when no copy still refers to it.
 */
package com.seltera.jdbc.greenplumbase;

import com.seltera.greenplumutil.CharsetConverter;
import com.seltera.greenplumutil.LargeObjectStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A binary (bytea) value held in a LargeObjectStore. A copy shares the store: both sides are then
 * marked shared and the reader takes a new store for its next row.
 */
public class LobReader extends BaseValue {

    public LargeObjectStore store;
    public boolean shared;

    public LobReader(final BaseConnection c, final int type) {
        super(c, type);
    }

    @Override
    public BaseValue copy() throws SQLException {
        final LobReader v = (LobReader) super.copy();
        // Both sides now refer to the same store, so both are marked shared and neither release
        // will close it.
        shared = v.shared = true;
        return v;
    }

    @Override
    public void copyFrom(final BaseValue v) throws SQLException {
        // A shared store is dropped without closing, since another value still reads it.
        if (shared) {
            store = null;
            shared = false;
        }
        super.copyFrom(v);
        // A non-null LobReader source other than type 166 hands over its store, and the source too
        // becomes shared.
        if (!isNull && v instanceof LobReader && v.type != 166) {
            store = ((LobReader) v).store;
            shared = ((LobReader) v).shared = true;
        }
    }

    public void release() throws SQLException {
        if (store != null && !shared) {
            store.close();
        }
        store = null;
    }

    @Override
    public byte[] getBytes(final int maxLength, final CharsetConverter converter, final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return null;
        }
        final long size = store == null ? 0 : store.length();
        // A maxLength below zero takes the whole store; a store of size 10 with maxLength 4 gives
        // 4 bytes.
        final byte[] b = new byte[(int) (maxLength < 0 ? size : Math.min(size, maxLength))];
        try {
            final InputStream in = store == null ? null : store.getInputStream();
            for (int n = 0, r; n < b.length; n += r) {
                r = in.read(b, n, b.length - n);
                // A stream shorter than the store length is reported as an error.
                if (r < 0) {
                    throw new IOException("Binary value ended early");
                }
            }
        }
        catch (IOException e) {
            throw errors(ef).convert(e);
        }
        return b;
    }

    @Override
    public InputStream getBinaryStream(final int maxLength, final BaseConnection c, final ErrorFactory ef, final boolean flag) throws SQLException {
        if (isNull) {
            return null;
        }
        final InputStream in = store == null ? new ByteArrayInputStream(new byte[0]) : store.getInputStream();
        return maxLength < 0 ? in : new LimitedInputStream(in, maxLength, c, ef);
    }

    @Override
    public String getString(final int maxLength, final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return null;
        }
        // maxLength 9 reads (9 - 1) / 2 = 4 bytes, and the hex text is then cut to 9 characters;
        // maxLength 0 reads none.
        return cut(hexText(getBytes(maxLength < 0 ? -1 : Math.max(maxLength - 1, 0) / 2, null, ef)), maxLength);
    }

    @Override
    public Object getObject() throws SQLException {
        return getBytes(-1, null, null);
    }
}
