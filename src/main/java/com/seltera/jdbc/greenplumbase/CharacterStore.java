/*
 * Keeps character content in a char array that grows by doubling, with length marking how many
 * chars are valid. fill replaces the content from a Reader and sets the reference count to 1;
 * write can overwrite or extend it at an offset, padding any gap with NUL. Holders call
 * addReference and release; getReferenceCount tells whether anyone still uses the content. read
 * and getSubString take 1-based positions, like Clob.
 */
package com.seltera.jdbc.greenplumbase;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A growable in-memory character store. Its holders count references, so that a Clob handed out
 * keeps the content after the value that filled the store has moved on to another row.
 */
public class CharacterStore {

    private final ErrorFactory errors;
    private final int initialSize;
    private char[] chars;
    private int length;
    private int references;

    public CharacterStore(final int blockSize, final ErrorFactory ef) {
        errors = ef;
        // The block size is clamped to 16..16384: 100000 gives 16384 and 4 gives 16.
        initialSize = Math.max(Math.min(blockSize, 16384), 16);
        chars = new char[initialSize];
    }

    /**
     * Rewinds the store for a new holder: the content stays, spare capacity left by earlier, larger
     * content is given back.
     */
    public void reset() {
        // Shrinks only when the array is more than twice what is needed. With length 100 and
        // initialSize 1024, an array of 4096 drops to 1024, while one of 2000 stays.
        final int keep = Math.max(length, initialSize);
        if (chars.length > 2 * keep) {
            chars = Arrays.copyOf(chars, keep);
        }
    }

    public void fill(final Reader r) throws SQLException {
        length = 0;
        writeAt(0, r);
        references = 1;
    }

    /**
     * Only shortens, and a negative length becomes 0. The chars past the new length stay in the
     * array but are no longer readable.
     */
    public void truncate(final long len) {
        if (len < length) {
            length = (int) Math.max(len, 0);
        }
    }

    public void write(final long pos, final Reader r) throws SQLException {
        // pos is a 0-based offset. Writing past the end first fills the gap with '\0' so no stale
        // chars from earlier content show through: with length 3, writing at 5 makes chars 3 and 4
        // NUL.
        final int p = (int) pos;
        if (p > length) {
            ensure(p);
            Arrays.fill(chars, length, p, '\0');
            length = p;
        }
        writeAt(p, r);
        // Raises the count to 1 only if it was 0, so the references already taken stay counted.
        references = Math.max(references, 1);
    }

    public Reader getReader() {
        return new CharArrayReader(chars, 0, length);
    }

    public long getLength() {
        return length;
    }

    public int read(final char[] dst, final int off, final long pos, final int len) {
        // pos is 1-based. Position 1 reads from index 0, and a request past the end copies nothing
        // and returns 0.
        final int p = (int) Math.max(pos - 1, 0);
        final int n = Math.max(Math.min(len, length - p), 0);
        System.arraycopy(chars, p, dst, off, n);
        return n;
    }

    public String getSubString(final long pos, final int len) {
        // The start is clamped into 0..length, so getSubString(10, 5) on 4 chars returns an empty
        // string instead of throwing.
        final int p = (int) Math.min(Math.max(pos - 1, 0), length);
        return new String(chars, p, Math.max(Math.min(len, length - p), 0));
    }

    public int getReferenceCount() {
        return references;
    }

    public void addReference() {
        references++;
    }

    public void release() {
        if (references > 0) {
            references--;
        }
    }

    private void writeAt(int p, final Reader r) throws SQLException {
        try {
            // Ensuring one free slot before each read matters: Reader.read with a zero length
            // returns 0, not -1, so a full array would make the loop spin forever.
            ensure(p + 1);
            for (int n; (n = r.read(chars, p, chars.length - p)) >= 0; ensure(p + 1)) {
                p += n;
                length = Math.max(length, p);
            }
        }
        catch (IOException e) {
            // A reader failure is reported as code 6001 through the factory, or a fresh one when
            // none was supplied.
            throw (errors == null ? new ErrorFactory() : errors).convert(e);
        }
    }

    private void ensure(final int size) {
        if (size > chars.length) {
            // Grows to at least double, so repeated one-char growth still costs few copies.
            chars = Arrays.copyOf(chars, Math.max(size, chars.length * 2));
        }
    }
}
