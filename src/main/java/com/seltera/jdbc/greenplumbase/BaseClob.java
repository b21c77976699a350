/*
 * Exposes a CharacterStore as a read-only java.sql.Clob. The constructor takes one reference on
 * the store, and free() gives it back and clears the field. After that, every accessor that goes
 * through store() or check() raises error 8014. Reads use 1-based positions that check()
 * validates, and they map to the store's substring or reader. The setters and truncate always
 * raise error 8014 with the operation's name.
 */
package com.seltera.jdbc.greenplumbase;

import com.seltera.greenplumutil.ReaderInputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A read-only Clob over a CharacterStore; it holds a reference on the store until freed.
 */
public class BaseClob implements Clob {

    private final ErrorFactory errors;
    /**
     * Not final because free() sets it to null; that null is what marks a freed Clob.
     */
    private CharacterStore store;

    public BaseClob(final CharacterStore store, final BaseConnection c, final ErrorFactory ef) {
        this.store = store;
        // When ef is null the connection's factory is used, so c must then be non-null.
        this.errors = ef != null ? ef : c.getErrorFactory();
        // Taken only after the fields are set, and paired with the single release() in free().
        store.addReference();
    }

    @Override
    public long length() throws SQLException {
        return store().getLength();
    }

    @Override
    public String getSubString(final long pos, final int length) throws SQLException {
        // check() goes through store(), so a freed Clob fails there before the field below is used
        // directly.
        check(pos, length);
        return store.getSubString(pos, length);
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return store().getReader();
    }

    @Override
    public Reader getCharacterStream(final long pos, final long length) throws SQLException {
        check(pos, length);
        // Beyond check(), the whole range must fit: with a length of 10, (5, 6) ends at 10 and
        // passes, while (5, 7) reaches 11 and raises error 6104.
        if (pos - 1 + length > store.getLength()) {
            throw errors.createException(6104);
        }
        return new StringReader(store.getSubString(pos, (int) length));
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        return new ReaderInputStream(store().getReader());
    }

    @Override
    public long position(final String pattern, final long start) throws SQLException {
        check(start, 0);
        // Searches the whole text from start - 1 and converts back to 1-based: on "abcabc",
        // pattern "ca" from start 1 is found at index 2 and reported as 3.
        final int i = store.getSubString(1, (int) store.getLength()).indexOf(pattern, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    @Override
    public long position(final Clob pattern, final long start) throws SQLException {
        // The pattern Clob is read fully into a String, then searched like a plain pattern.
        return position(pattern.getSubString(1, (int) pattern.length()), start);
    }

    @Override
    public void free() {
        // The null test makes free() idempotent, so a second call releases nothing.
        if (store != null) {
            store.release();
            store = null;
        }
    }

    @Override
    public int setString(final long pos, final String str) throws SQLException {
        throw notSupported("Clob.setString");
    }

    @Override
    public int setString(final long pos, final String str, final int offset, final int len) throws SQLException {
        throw notSupported("Clob.setString");
    }

    @Override
    public OutputStream setAsciiStream(final long pos) throws SQLException {
        throw notSupported("Clob.setAsciiStream");
    }

    @Override
    public Writer setCharacterStream(final long pos) throws SQLException {
        throw notSupported("Clob.setCharacterStream");
    }

    @Override
    public void truncate(final long len) throws SQLException {
        throw notSupported("Clob.truncate");
    }

    private CharacterStore store() throws SQLException {
        if (store == null) {
            throw notSupported("Using a freed Clob");
        }
        return store;
    }

    private void check(final long pos, final long length) throws SQLException {
        // Positions run from 1 to length + 1, so with a length of 10, pos 11 (just past the end)
        // passes and 12 fails; the Integer.MAX_VALUE bound keeps the later (int) casts exact.
        if (pos < 1 || length < 0 || pos > store().getLength() + 1 || length > Integer.MAX_VALUE) {
            throw errors.createException(6104);
        }
    }

    /**
     * Only builds the exception; callers throw it.
     */
    private SQLException notSupported(final String what) {
        return errors.createException(8014, new String[] { what });
    }
}
