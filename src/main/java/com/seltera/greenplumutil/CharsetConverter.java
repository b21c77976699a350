/*
 * Wraps one Charset for both directions. decode and encode each create a fresh decoder or encoder
 * and turn a CharacterCodingException into a UtilException. toReader and toInputStream wrap a byte
 * stream for reading text, the latter through ReaderInputStream's ASCII view.
 */
package com.seltera.greenplumutil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * The connection's text codec; malformed or unmappable input is an error, never replaced.
 */
public class CharsetConverter {

    private final Charset charset;

    public CharsetConverter(final Charset charset) {
        this.charset = charset;
    }

    public String decode(final byte[] b, final int off, final int len) throws UtilException {
        try {
            // A decoder from newDecoder reports malformed input instead of replacing it, unlike
            // Charset.decode, and a fresh one per call means calls never share decoder state.
            return charset.newDecoder().decode(ByteBuffer.wrap(b, off, len)).toString();
        }
        catch (final CharacterCodingException e) {
            throw new UtilException("invalid " + charset.name() + " text", e);
        }
    }

    public byte[] encode(final String s) throws UtilException {
        try {
            final ByteBuffer bb = charset.newEncoder().encode(CharBuffer.wrap(s));
            // The encoder's buffer can hold more room than the bytes produced, so only remaining()
            // bytes are copied out.
            final byte[] b = new byte[bb.remaining()];
            bb.get(b);
            return b;
        }
        catch (final CharacterCodingException e) {
            throw new UtilException("text can not be encoded in " + charset.name(), e);
        }
    }

    public Reader toReader(final InputStream in) throws UtilException {
        // Passing a decoder rather than the charset makes the reader throw on bad bytes instead of
        // substituting them.
        return new InputStreamReader(in, charset.newDecoder());
    }

    public InputStream toInputStream(final InputStream in) throws UtilException {
        return new ReaderInputStream(toReader(in));
    }
}
