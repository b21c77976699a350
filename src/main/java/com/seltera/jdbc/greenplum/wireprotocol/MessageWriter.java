/*
 * Builds outgoing wire-protocol messages in a fixed-size byte buffer and sends them through the
 * connection's socket. A caller opens a batch with startMessage, appends fields and
 * length-prefixed values with the write methods, may open further messages in the same batch with
 * writeTypeHeader, and ends with flush, which patches the last length and sends everything. When
 * the next item does not fit, flushChunk spills the buffer into a LargeObjectStore at offset
 * streamPos, so a batch can grow past the buffer. lenPos follows the current length slot, either
 * as a buffer index or, after a spill, as a negated store offset. Fixed-width items are kept whole
 * in the buffer, while large byte arrays, streams, bit strings and strings are written into the
 * store directly.
 */
package com.seltera.jdbc.greenplum.wireprotocol;

import com.seltera.greenplumutil.CharEncoder;
import com.seltera.greenplumutil.CharsetConverter;
import com.seltera.greenplumutil.EncodingException;
import com.seltera.greenplumutil.LargeObjectStore;
import com.seltera.greenplumutil.StringChars;
import com.seltera.jdbc.greenplumbase.DateTimeValue;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class MessageWriter {

    /**
     * Supplies the socket, the buffer size in kilobytes, the encoder pool, the exception factory
     * and the beginPending flag read by startMessage.
     */
    ProtocolConnection connection;

    /**
     * Socket output stream. Only flush writes to it; every other method just fills the buffer or
     * the store.
     */
    OutputStream out;

    /**
     * Staging buffer of bufferSizeKb << 10 bytes, so 8 gives 8192. After a spill, some writers
     * also use it as scratch before copying into the store.
     */
    byte[] buf;
    /**
     * Every room check compares against this, and it equals buf.length.
     */
    int bufLimit;
    /**
     * Next free index in buf. Bytes [0, pos) are pending and have been neither sent nor spilled.
     */
    int pos;
    /**
     * Index in buf of the current message's 4-byte length slot. Once flushChunk moves that slot
     * into the store, it holds the slot's negated store offset instead, so a value of zero or less
     * can mean either form and writeLength tells them apart with streamPos.
     */
    int lenPos;

    /**
     * Fixed prefix copied ahead of the first message while connection.beginPending is set. Its 24
     * bytes push that message's type byte to index 24 and its length slot to index 25.
     */
    private static byte[] beginMessages =
    { 'B', 0, 0, 0, 13, 0, 'B', 0, 0, 0, 0, 0, 0, 0, 'E', 0, 0, 0, 9, 0, 0, 0, 0, 0 };

    /**
     * Overflow area for bytes that no longer fit in buf. It is created on the first spill with the
     * same capacity as buf and reset after flush has sent its content.
     */
    LargeObjectStore largeStore;
    /**
     * Count of bytes of the current batch already in largeStore. They occupy store offsets [0,
     * streamPos) and buf[0] belongs at offset streamPos, which is why each spill writes at
     * streamPos and then adds pos.
     */
    long streamPos;

    /**
     * Scratch for writeLongText, filled from the right. Its 20 bytes fit Long.MIN_VALUE, which is
     * 19 digits plus a sign.
     */
    byte digitBuf[] = new byte[20];

    /**
     * Takes the output stream from the connection's socket and sizes the buffer. startMessage must
     * run before the first write so that pos and lenPos point into a message.
     */
    public MessageWriter(final ProtocolConnection conn) {
        connection = conn;
        try {
            out = connection.socket.getOutputStream();
        }
        catch (final Exception ce) {
        }
        buf = new byte[connection.bufferSizeKb << 10];
        bufLimit = buf.length;
    }

    /**
     * Spills all of buf[0, pos) into the store at streamPos and empties the buffer, so the caller
     * can keep writing from index 0. Any store failure becomes exception 6001 carrying the
     * original message.
     */
    private final void flushChunk() throws SQLException {
        if (largeStore == null) {
            largeStore = new LargeObjectStore(connection.bufferSizeKb << 10);
        }
        try {
            largeStore.write(streamPos, buf, 0, pos);
        }
        catch (final Exception e) {
            final String[] args = { e.getMessage() };
            throw connection.exceptions.createException(6001, args);
        }
        // once the length slot has moved into the store, keep its stream offset as a negative value
        if (lenPos > 0) {
            // Example: streamPos 8192 and lenPos 5 give -8197, the slot's store offset negated. A
            // slot at index 0 only exists in the first chunk, so leaving it at 0 still names store
            // offset 0.
            lenPos = 0 - (int) streamPos - lenPos;
        }
        // Order matters here: lenPos must be converted using the old streamPos before streamPos
        // advances.
        streamPos += pos;
        pos = 0;
    }

    /**
     * Begins a new batch and places the first message's type byte and length slot. It resets
     * streamPos, so later spills overwrite the store from offset 0. A zero type writes no type
     * byte, which puts the length slot at index 0 and starts the body at 4.
     */
    protected void startMessage(final char c) throws SQLException {
        if (c == 0) {
            lenPos = 0;
            pos = 4;
        }
        else {
            // With beginPending, the prefix goes first and this message follows it: type at 24,
            // slot at 25, body from 29.
            if (connection.beginPending) {
                System.arraycopy(MessageWriter.beginMessages,
                    0,
                    buf,
                    0,
                    MessageWriter.beginMessages.length);
                pos = MessageWriter.beginMessages.length;
                buf[pos++] = (byte) c;
                lenPos = pos;
                pos += 4;
            }
            else {
                // Plain case: type byte at 0, length slot at 1, body from 5.
                buf[0] = (byte) c;
                lenPos = 1;
                pos = 5;
            }
        }
        streamPos = 0;
    }

    /**
     * Patches the current message's length slot with the byte count from the slot's first byte to
     * the end of the written data. That count includes the four slot bytes themselves but not the
     * type byte.
     */
    private final void writeLength() throws SQLException {
        int l;

        l = lenPos;
        // The slot has already been spilled, so lenPos holds its negated store offset and the
        // length spans the rest of the store plus the pending buffer. Example: slot at offset 1,
        // streamPos 8192 and pos 100 give 8192 - 1 + 100 = 8291.
        if (l <= 0 && streamPos > 0) {
            l = -l;
            final long streamLen = streamPos - l + pos;
            try {
                largeStore.writeInt(l, (int) streamLen);
            }
            catch (final Exception e) {
                final String[] args = { e.getMessage() };
                throw connection.exceptions.createException(6001, args);
            }
            return;
        }
        // The slot is still in buf. For example, lenPos 1 and pos 20 give 19, written big-endian.
        l = pos - l;
        buf[lenPos] = (byte) (l >> 24);
        buf[lenPos + 1] = (byte) (l >> 16);
        buf[lenPos + 2] = (byte) (l >> 8);
        buf[lenPos + 3] = (byte) l;
    }

    /**
     * Closes the current message by writing its length, then opens the next one in the same batch.
     * It flushes when fewer than 5 bytes remain, which keeps the type byte and the slot together
     * in buf, so the new lenPos starts as a positive buffer index.
     */
    public void writeTypeHeader(final char c) throws SQLException {
        writeLength();
        if (pos + 5 > bufLimit) {
            flushChunk();
        }
        buf[pos++] = (byte) c;
        lenPos = pos;
        pos += 4;
    }

    /**
     * This writer and the short and int writers below flush first when the whole value would not
     * fit. A fixed-width value therefore never straddles the buffer and the store.
     */
    public final void writeByte(final byte b) throws SQLException {
        if (pos + 1 > bufLimit) {
            flushChunk();
        }
        buf[pos++] = b;
    }

    public final void writeZeroByte() throws SQLException {
        if (pos + 1 > bufLimit) {
            flushChunk();
        }
        buf[pos++] = 0;
    }

    /**
     * Works on a local copy of pos, which is reset to 0 after a spill. Only the low 16 bits of s
     * are written, high byte first.
     */
    public final void writeShort(int s) throws SQLException {
        int pos = this.pos;
        if (pos + 2 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = (byte) (s >> 8);
        buf[pos + 1] = (byte) s;
        this.pos = pos + 2;
    }

    public final void writeZeroShort() throws SQLException {
        int pos = this.pos;
        if (pos + 2 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = 0;
        buf[pos + 1] = 0;
        this.pos = pos + 2;
    }

    public final void writeInt(int s) throws SQLException {
        int pos = this.pos;
        if (pos + 4 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = (byte) (s >> 24);
        buf[pos + 1] = (byte) (s >> 16);
        buf[pos + 2] = (byte) (s >> 8);
        buf[pos + 3] = (byte) s;
        this.pos = pos + 4;
    }

    /**
     * Encodes chars through a pooled encoder straight into buf, spilling whenever buf fills. It
     * returns the total number of encoded bytes, which need not equal count. Unlike fixed-width
     * values, the output may be split across chunks.
     */
    private final int encodeChars(final char[] chars, int start, int count)
        throws SQLException {
        try {
            final CharEncoder encoder = connection.encoderPool.acquire();
            int n, chunkLen = 0, totalLen = 0;
            // Spills first if buf is already full, so the first encode call has room to write
            // into.
            if (pos == bufLimit) {
                flushChunk();
            }
            n = encoder.encode(chars, start, count, buf, pos, bufLimit - pos, false);
            // Each pass writes n bytes into the free space and advances chunkLen by the characters
            // the encoder consumed. The loop ends once encode returns no bytes.
            for (; n > 0; n = encoder.encode(chars, start + chunkLen, count - chunkLen,
                buf, pos, bufLimit - pos, false)) {
                pos += n;
                totalLen += n;
                chunkLen += encoder.charsConsumed();
                if (pos == bufLimit) {
                    flushChunk();
                }
            }
            // The encoder is reset before it goes back to the pool, so the next user does not
            // inherit its state.
            encoder.reset();
            connection.encoderPool.release(encoder);
            return totalLen;
        }
        catch (final EncodingException e) {
            throw connection.exceptions.convert(e);
        }
    }

    /**
     * Writes the encoded characters with no terminator and no length prefix, and drops the byte
     * count.
     */
    private final void writeChars(final char[] chars, int start, int count)
        throws SQLException {
        encodeChars(chars, start, count);
    }

    /**
     * Writes the whole array as a zero-terminated string.
     */
    public final void writeCharArray(final char[] chars) throws SQLException {
        writeCStringChars(chars, 0, chars.length);
    }

    /**
     * The zero terminator follows the encoded bytes and may land in a new chunk if encoding filled
     * the buffer.
     */
    private final void writeCStringChars(final char[] chars, int start, int count)
        throws SQLException {
        writeChars(chars, start, count);
        writeZeroByte();
    }

    /**
     * Passes the string's characters from StringChars, with the string's offset and length, then
     * writes a terminating zero byte.
     */
    public final void writeCString(final java.lang.String string) throws SQLException {
        writeCStringChars(StringChars.getChars(string), StringChars.getOffset(string),
            string.length());
    }

    /**
     * Same as writeCString, but without the terminator.
     */
    public final void writeString(final java.lang.String string) throws SQLException {
        writeChars(StringChars.getChars(string), StringChars.getOffset(string), string.length());
    }

    /**
     * Writes raw bytes with no length prefix. If they do not fit, the buffer is spilled and the
     * array goes straight into the store, advancing streamPos by the count the store reports; buf
     * is then empty and pos is 0.
     */
    public void writeBytes(final byte[] v, int start, int count) throws SQLException {
        if (pos + count > bufLimit) {
            flushChunk();
            try {
                streamPos += largeStore.write(streamPos, v, start, count);
            }
            catch (final Exception e) {
                final String[] args = { e.getMessage() };
                throw connection.exceptions.createException(6001, args);
            }
            return;
        }
        System.arraycopy(v, start, buf, pos, count);
        pos += count;
    }

    /**
     * Sends the batch. It patches the last message's length, writes store bytes [0, streamPos)
     * chunk by chunk, and then sends the pending buffer. The store must go first because it holds
     * the earlier bytes of the batch. pos is left as is; the next startMessage resets it.
     */
    protected void flush() throws SQLException {
        writeLength();
        if (streamPos > 0) {
            try {
                long l;
                for (l = 0; l < streamPos;) {
                    long chunkLen;
                    final byte[] chunk = largeStore.getChunk(l);
                    // Each chunk is capped by what remains. If chunks are 8192 bytes and streamPos
                    // is 20000, the loop sends 8192, 8192 and 3616.
                    if (streamPos - l > chunk.length) {
                        chunkLen = chunk.length;
                    }
                    else {
                        chunkLen = streamPos - l;
                    }
                    out.write(chunk, 0, (int) chunkLen);
                    out.flush();
                    l += chunkLen;
                }
                // streamPos goes back to 0, so a later writeLength or flush does not treat the old
                // store content as pending.
                largeStore.reset(2);
                streamPos = 0;
            }
            catch (final Exception e) {
                final String[] args = { e.getMessage() };
                throw connection.exceptions.createException(6001, args);
            }
        }
        try {
            out.write(buf, 0, pos);
            out.flush();
        }
        catch (final Exception e) {
            // Store failures above become 6001 with the cause message, while a failure sending the
            // buffer becomes 1018 without one.
            throw connection.exceptions.createException(1018);
        }
    }

    /**
     * Writes the length -1 (four 0xFF bytes) with no value bytes, which marks a null value. The
     * four bytes are kept contiguous in buf.
     */
    public void writeNullLength() throws SQLException {
        int pos = this.pos;
        if (pos + 4 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = buf[pos + 3] = (byte) 0xFF;
        this.pos = pos + 4;
    }

    /**
     * Writes length 1 followed by 't' or 'f'. All five bytes fit in buf, or a spill happens first.
     */
    public void writeBooleanValue(final boolean v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 1 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 1;
        buf[pos + 4] = (byte) (v ? 't' : 'f');
        this.pos = pos + 5;
    }

    /**
     * Writes length-prefixed raw bytes. When 4 + len bytes do not fit, the buffer is spilled and
     * the length and the bytes go directly to the store at streamPos, each step advancing it. An
     * empty array writes only a zero length.
     */
    public void writeByteArrayValue(final byte[] v) throws SQLException {
        final int len = v.length;
        int pos = this.pos;
        if (pos + 4 + len > bufLimit) {
            flushChunk();
            try {
                largeStore.writeInt(streamPos, len);
                streamPos += 4;
                largeStore.write(streamPos, v, 0, len);
                streamPos += len;
            }
            catch (final Exception e) {
                final String[] args = { e.getMessage() };
                throw connection.exceptions.createException(6001, args);
            }
            return;
        }
        buf[pos++] = (byte) (len >> 24);
        buf[pos++] = (byte) (len >> 16);
        buf[pos++] = (byte) (len >> 8);
        buf[pos++] = (byte) len;
        System.arraycopy(v, 0, buf, pos, len);
        this.pos = pos + len;
    }

    /**
     * Writes length-prefixed bytes read from v, with len as the declared length in the prefix.
     * Values that fit are read straight into buf after the prefix, looping because read may return
     * fewer bytes than asked. Larger ones spill the buffer and let the store copy the stream, and
     * then streamPos is advanced by len. Every failure goes through connection.exceptions.convert.
     */
    public void writeStreamValue(final InputStream v, final long len)
        throws SQLException {
        int pos = this.pos;
        try {
            if (pos + 4 + len <= bufLimit) {
                buf[pos++] = (byte) (len >> 24);
                buf[pos++] = (byte) (len >> 16);
                buf[pos++] = (byte) (len >> 8);
                buf[pos++] = (byte) len;
                int count = -1;
                // The loop stops early if the stream reports end of data, and pos then covers only
                // the bytes actually read.
                for (int i = 0; i < len; i += count) {
                    count = v.read(buf, pos, (int) len - i);
                    if (count == -1) break;
                    pos += count;
                }
                if (count != -1) v.read();
                this.pos = pos;
            }
            else {
                flushChunk();
                largeStore.writeInt(streamPos, (int) len);
                streamPos += 4;
                largeStore.writeStream(streamPos, v);
                streamPos += len;
            }
        }
        catch (final Exception e) {
            throw connection.exceptions.convert(e);
        }
    }

    /**
     * The binary value writers below share one shape: a length prefix 0,0,0,n followed by n
     * big-endian bytes. All 4 + n bytes are kept in buf by spilling first if needed. Here n is 2.
     */
    public void writeShortValue(final short v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 2 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 2;
        pos += 4;
        buf[pos] = (byte) (v >> 8);
        buf[pos + 1] = (byte) v;
        this.pos = pos + 2;
    }

    /**
     * n is 4. For example, 258 becomes 0,0,0,4,0,0,1,2.
     */
    public void writeIntValue(final int v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 4 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 4;
        pos += 4;
        buf[pos] = (byte) (v >> 24);
        buf[pos + 1] = (byte) (v >> 16);
        buf[pos + 2] = (byte) (v >> 8);
        buf[pos + 3] = (byte) v;
        this.pos = pos + 4;
    }

    /**
     * n is 8, written high byte first.
     */
    public void writeLongValue(final long v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 8 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 8;
        pos += 4;
        buf[pos] = (byte) (v >> 56);
        buf[pos + 1] = (byte) (v >> 48);
        buf[pos + 2] = (byte) (v >> 40);
        buf[pos + 3] = (byte) (v >> 32);
        buf[pos + 4] = (byte) (v >> 24);
        buf[pos + 5] = (byte) (v >> 16);
        buf[pos + 6] = (byte) (v >> 8);
        buf[pos + 7] = (byte) v;
        this.pos = pos + 8;
    }

    /**
     * The IEEE 754 single-precision bits from floatToIntBits are sent as a 4-byte integer, with
     * NaN in its canonical form.
     */
    public void writeFloatValue(final float v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 4 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 4;
        pos += 4;
        final int bits = Float.floatToIntBits(v);
        buf[pos] = (byte) (bits >> 24);
        buf[pos + 1] = (byte) (bits >> 16);
        buf[pos + 2] = (byte) (bits >> 8);
        buf[pos + 3] = (byte) bits;
        this.pos = pos + 4;
    }

    /**
     * Same as writeFloatValue for a double, using doubleToLongBits and 8 bytes.
     */
    public void writeDoubleValue(final double v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 8 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 8;
        pos += 4;
        final long bits = Double.doubleToLongBits(v);
        buf[pos] = (byte) (bits >> 56);
        buf[pos + 1] = (byte) (bits >> 48);
        buf[pos + 2] = (byte) (bits >> 40);
        buf[pos + 3] = (byte) (bits >> 32);
        buf[pos + 4] = (byte) (bits >> 24);
        buf[pos + 5] = (byte) (bits >> 16);
        buf[pos + 6] = (byte) (bits >> 8);
        buf[pos + 7] = (byte) bits;
        this.pos = pos + 8;
    }

    /**
     * Sends v as a length-prefixed decimal string. The digits are built from the last one
     * backwards in digitBuf and then copied after the prefix.
     */
    public void writeLongText(final long v) throws SQLException {
        long magnitude;
        int j, len;
        boolean neg;

        neg = false;
        // For Long.MIN_VALUE, -v stays negative. Math.abs on each remainder still yields the right
        // digit and each division moves toward zero, so the loop ends normally after filling all
        // 20 bytes.
        if (v < 0) {
            neg = true;
            magnitude = -v;
        }
        else {
            magnitude = v;
        }
        j = digitBuf.length - 1;
        digitBuf[j--] = (byte) ('0' + Math.abs(magnitude % 10));
        for (magnitude /= 10; magnitude != 0; magnitude /= 10) {
            digitBuf[j--] = (byte) ('0' + Math.abs(magnitude % 10));
        }
        if (neg) {
            digitBuf[j--] = '-';
        }
        // Example: -305 puts 5, 0 and 3 at indices 19, 18 and 17 and '-' at 16, leaving j at 15.
        // So len is 20 - 15 - 1 = 4 and the text is -305.
        len = digitBuf.length - j - 1;
        int pos = this.pos;
        if (pos + 4 + len > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = (byte) (len >> 24);
        buf[pos + 1] = (byte) (len >> 16);
        buf[pos + 2] = (byte) (len >> 8);
        buf[pos + 3] = (byte) len;
        pos += 4;
        System.arraycopy(digitBuf, j + 1, buf, pos, len);
        this.pos = pos + len;
    }

    /**
     * Writes YYYY-MM-DD as 10 text bytes after the prefix. The deprecated getters count years from
     * 1900 and months from 0, hence the +1900 and +1. Each field is emitted digit by digit, so the
     * year must be 0 to 9999; for example, month index 8 is written as '0','9'.
     */
    public void writeDateValue(final java.sql.Date v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 10 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 10;
        int yr = v.getYear() + 1900;
        buf[pos + 4] = (byte) (yr / 1000 + '0');
        yr %= 1000;
        buf[pos + 5] = (byte) (yr / 100 + '0');
        yr %= 100;
        buf[pos + 6] = (byte) (yr / 10 + '0');
        yr %= 10;
        buf[pos + 7] = (byte) (yr + '0');
        buf[pos + 8] = '-';
        int m = v.getMonth() + 1;
        buf[pos + 9] = (byte) (m / 10 + '0');
        m %= 10;
        buf[pos + 10] = (byte) (m + '0');
        buf[pos + 11] = '-';
        int d = v.getDate();
        buf[pos + 12] = (byte) (d / 10 + '0');
        d %= 10;
        buf[pos + 13] = (byte) (d + '0');
        this.pos = pos + 14;
    }

    /**
     * Same layout from a DateTimeValue. Its year is used as is, while the code still adds 1 to its
     * month as for java.sql.Date.
     */
    public void writeDateValue(final DateTimeValue v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 10 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 10;
        int yr = v.getYear();
        buf[pos + 4] = (byte) (yr / 1000 + '0');
        yr %= 1000;
        buf[pos + 5] = (byte) (yr / 100 + '0');
        yr %= 100;
        buf[pos + 6] = (byte) (yr / 10 + '0');
        yr %= 10;
        buf[pos + 7] = (byte) (yr + '0');
        buf[pos + 8] = '-';
        int m = v.getMonth() + 1;
        buf[pos + 9] = (byte) (m / 10 + '0');
        m %= 10;
        buf[pos + 10] = (byte) (m + '0');
        buf[pos + 11] = '-';
        int d = v.getDay();
        buf[pos + 12] = (byte) (d / 10 + '0');
        d %= 10;
        buf[pos + 13] = (byte) (d + '0');
        this.pos = pos + 14;
    }

    /**
     * Writes a 12-byte time of day: two digits each for hours, minutes and seconds, then a dot and
     * three millisecond digits.
     */
    public void writeTimeValue(final java.sql.Time v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 12 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 12;

        // format is HH24:MI:SS.SSS
        int h = v.getHours();
        buf[pos + 4] = (byte) (h / 10 + '0');
        h %= 10;
        buf[pos + 5] = (byte) (h + '0');
        buf[pos + 6] = ':';
        int m = v.getMinutes();
        buf[pos + 7] = (byte) (m / 10 + '0');
        m %= 10;
        buf[pos + 8] = (byte) (m + '0');
        buf[pos + 9] = ':';
        int s = v.getSeconds();
        buf[pos + 10] = (byte) (s / 10 + '0');
        s %= 10;
        buf[pos + 11] = (byte) (s + '0');
        buf[pos + 12] = '.';

        // fraction.
        int fraction = (int) (v.getTime() % 1000);
        // The milliseconds are the epoch time modulo 1000. An epoch time ending in 507 is written
        // '5','0','7'.
        buf[pos + 13] = (byte) (fraction / 100 + '0');
        fraction = fraction % 100;
        buf[pos + 14] = (byte) (fraction / 10 + '0');
        fraction = fraction % 10;
        buf[pos + 15] = (byte) (fraction + '0');

        pos += 16;
        this.pos = pos;
    }

    /**
     * Writes HH:MM:SS, plus a dot and nine nanosecond digits when the nanos are positive, so the
     * length is 8 or 18. Hours must be 0 to 99 to fit two digits.
     */
    public void writeIntervalText(final DateTimeValue v) throws SQLException {
        // the fraction seconds.
        int fraction = v.getNanos();
        final int len = fraction > 0 ? 8 + 10 : 8;

        int pos = this.pos;
        if (pos + 4 + len > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = (byte) len;

        // format is HH24:MI:SS.FFFFFFFFF
        int h = v.getHour();
        buf[pos + 4] = (byte) (h / 10 + '0');
        h %= 10;
        buf[pos + 5] = (byte) (h + '0');
        buf[pos + 6] = ':';
        int m = v.getMinute();
        buf[pos + 7] = (byte) (m / 10 + '0');
        m %= 10;
        buf[pos + 8] = (byte) (m + '0');
        buf[pos + 9] = ':';
        int s = v.getSecond();
        buf[pos + 10] = (byte) (s / 10 + '0');
        s %= 10;
        buf[pos + 11] = (byte) (s + '0');

        // pos ends at 4 + len either way: 13 + 9 = 22 with a fraction, and 12 without one.
        if (fraction > 0) {
            buf[pos + 12] = '.';
            pos += 13;

            // fraction.
            for (int i = 8; i >= 0; i--) {
                // Digits fill from the right with zero padding. For example, nanos 5000000 gives
                // 005000000.
                if (fraction > 0) {
                    buf[pos + i] = (byte) (fraction % 10 + '0');
                    fraction /= 10;
                }
                else {
                    buf[pos + i] = '0';
                }
            }
            pos += 9;
        }
        else {
            pos += 12;
        }

        this.pos = pos;
    }

    /**
     * Produces the same 10-byte YYYY-MM-DD text as writeDateValue(java.sql.Date).
     */
    public void writeDateText(final java.sql.Date v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 10 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 10;
        int yr = v.getYear() + 1900;
        buf[pos + 4] = (byte) (yr / 1000 + '0');
        yr %= 1000;
        buf[pos + 5] = (byte) (yr / 100 + '0');
        yr %= 100;
        buf[pos + 6] = (byte) (yr / 10 + '0');
        yr %= 10;
        buf[pos + 7] = (byte) (yr + '0');
        buf[pos + 8] = '-';
        int m = v.getMonth() + 1;
        buf[pos + 9] = (byte) (m / 10 + '0');
        m %= 10;
        buf[pos + 10] = (byte) (m + '0');
        buf[pos + 11] = '-';
        int d = v.getDate();
        buf[pos + 12] = (byte) (d / 10 + '0');
        d %= 10;
        buf[pos + 13] = (byte) (d + '0');
        this.pos = pos + 14;
    }

    /**
     * Writes the time as a 23-byte timestamp: an 11-byte fixed date prefix ending in a space, then
     * HH:MM:SS, a dot and three millisecond digits.
     */
    public void writeTimeText(final java.sql.Time v) throws SQLException {
        int pos = this.pos;
        if (pos + 4 + 23 > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = 23;

        // format is "1970-01-01 HH24:MI:SS.SSS"
        buf[pos + 4] = '1';
        buf[pos + 5] = '9';
        buf[pos + 6] = '7';
        buf[pos + 7] = '0';
        buf[pos + 8] = '-';
        buf[pos + 9] = '0';
        buf[pos + 10] = '1';
        buf[pos + 11] = '-';
        buf[pos + 12] = '0';
        buf[pos + 13] = '1';
        buf[pos + 14] = ' ';

        int h = v.getHours();
        buf[pos + 15] = (byte) (h / 10 + '0');
        h %= 10;
        buf[pos + 16] = (byte) (h + '0');
        buf[pos + 17] = ':';
        int m = v.getMinutes();
        buf[pos + 18] = (byte) (m / 10 + '0');
        m %= 10;
        buf[pos + 19] = (byte) (m + '0');
        buf[pos + 20] = ':';
        int s = v.getSeconds();
        buf[pos + 21] = (byte) (s / 10 + '0');
        s %= 10;
        buf[pos + 22] = (byte) (s + '0');
        buf[pos + 23] = '.';

        // fraction.
        int fraction = (int) (v.getTime() % 1000);
        buf[pos + 24] = (byte) (fraction / 100 + '0');
        fraction = fraction % 100;
        buf[pos + 25] = (byte) (fraction / 10 + '0');
        fraction = fraction % 10;
        buf[pos + 26] = (byte) (fraction + '0');

        pos += 27;
        this.pos = pos;
    }

    /**
     * Writes YYYY-MM-DD HH:MM:SS from a DateTimeValue. It adds a dot and nine nanosecond digits
     * when nanos are positive, so the length is 19 or 29.
     */
    public void writeTimestampText(final DateTimeValue v) throws SQLException {
        // the fraction seconds.
        int fraction = v.getNanos();
        final int len = fraction > 0 ? 19 + 10 : 19;

        int pos = this.pos;
        if (pos + 4 + len > bufLimit) {
            flushChunk();
            pos = 0;
        }
        buf[pos] = buf[pos + 1] = buf[pos + 2] = 0;
        buf[pos + 3] = (byte) len;

        // format is "YYYY-MM-DD HH24:MI:SS.FFFFFFFFF"
        int yr = v.getYear();
        buf[pos + 4] = (byte) (yr / 1000 + '0');
        yr %= 1000;
        buf[pos + 5] = (byte) (yr / 100 + '0');
        yr %= 100;
        buf[pos + 6] = (byte) (yr / 10 + '0');
        yr %= 10;
        buf[pos + 7] = (byte) (yr + '0');
        buf[pos + 8] = '-';
        int m = v.getMonth() + 1;
        buf[pos + 9] = (byte) (m / 10 + '0');
        m %= 10;
        buf[pos + 10] = (byte) (m + '0');
        buf[pos + 11] = '-';
        int d = v.getDay();
        buf[pos + 12] = (byte) (d / 10 + '0');
        d %= 10;
        buf[pos + 13] = (byte) (d + '0');
        buf[pos + 14] = ' ';

        int h = v.getHour();
        buf[pos + 15] = (byte) (h / 10 + '0');
        h %= 10;
        buf[pos + 16] = (byte) (h + '0');
        buf[pos + 17] = ':';
        m = v.getMinute();
        buf[pos + 18] = (byte) (m / 10 + '0');
        m %= 10;
        buf[pos + 19] = (byte) (m + '0');
        buf[pos + 20] = ':';
        int s = v.getSecond();
        buf[pos + 21] = (byte) (s / 10 + '0');
        s %= 10;
        buf[pos + 22] = (byte) (s + '0');

        // With a fraction, pos ends at 24 + 9 = 33 = 4 + 29; without one, at 23 = 4 + 19.
        if (fraction > 0) {
            buf[pos + 23] = '.';
            pos += 24;

            // fraction.
            for (int i = 8; i >= 0; i--) {
                // Writes nine digits from the right with zero padding, as in writeIntervalText.
                if (fraction > 0) {
                    buf[pos + i] = (byte) (fraction % 10 + '0');
                    fraction /= 10;
                }
                else {
                    buf[pos + i] = '0';
                }
            }
            pos += 9;
        }
        else {
            pos += 23;
        }
        this.pos = pos;
    }

    /**
     * Sends the bit count as the length, then each byte as eight ASCII '0' or '1' characters, most
     * significant bit first. Byte 5 becomes 00000101 and byte -1 becomes 11111111, since the mask
     * picks the bit even after sign extension.
     */
    public void writeBitString(final byte v[]) throws SQLException {
        final int bitLen = v.length << 3;
        int pos = this.pos;

        // When the text does not fit, the buffer is spilled and then reused as scratch. The length
        // goes to the store, and the text is built in buf and written out round by round.
        if (pos + 4 + bitLen > bufLimit) {
            flushChunk();
            try {
                largeStore.writeInt(streamPos, bitLen);
                streamPos += 4;
                for (int off = 0; off < v.length;) {
                    final int remainLen = v.length - off;
                    // Each round takes at most bufLimit / 8 input bytes, so their eightfold
                    // expansion fits in buf. With an 8192-byte buffer that is 1024 bytes, or 8192
                    // characters, per round.
                    final int blen = remainLen << 3 > bufLimit ? bufLimit / 8 : remainLen;
                    int bufPos = 0;
                    for (int i = 0; i < blen; ++i) {
                        final byte bv = v[off + i];

                        buf[bufPos++] = (byte) ((bv >> 7 & 1) + '0');
                        buf[bufPos++] = (byte) ((bv >> 6 & 1) + '0');
                        buf[bufPos++] = (byte) ((bv >> 5 & 1) + '0');
                        buf[bufPos++] = (byte) ((bv >> 4 & 1) + '0');
                        buf[bufPos++] = (byte) ((bv >> 3 & 1) + '0');
                        buf[bufPos++] = (byte) ((bv >> 2 & 1) + '0');
                        buf[bufPos++] = (byte) ((bv >> 1 & 1) + '0');
                        buf[bufPos++] = (byte) ((bv & 1) + '0');
                    }
                    largeStore.write(streamPos, buf, 0, bufPos);
                    streamPos += bufPos;

                    off += blen;
                }
            }
            catch (final Exception e) {
                final String[] args = { e.getMessage() };
                throw connection.exceptions.createException(6001, args);
            }
            return;
        }
        buf[pos] = (byte) (bitLen >> 24);
        buf[pos + 1] = (byte) (bitLen >> 16);
        buf[pos + 2] = (byte) (bitLen >> 8);
        buf[pos + 3] = (byte) bitLen;
        pos += 4;

        for (int i = 0; i < v.length; ++i) {
            final byte bv = v[i];

            buf[pos++] = (byte) ((bv >> 7 & 1) + '0');
            buf[pos++] = (byte) ((bv >> 6 & 1) + '0');
            buf[pos++] = (byte) ((bv >> 5 & 1) + '0');
            buf[pos++] = (byte) ((bv >> 4 & 1) + '0');
            buf[pos++] = (byte) ((bv >> 3 & 1) + '0');
            buf[pos++] = (byte) ((bv >> 2 & 1) + '0');
            buf[pos++] = (byte) ((bv >> 1 & 1) + '0');
            buf[pos++] = (byte) ((bv >> 0 & 1) + '0');
        }

        this.pos = pos;
    }

    /**
     * Writes length 1 followed by '1' or '0'. On a spill, the length goes to the store and buf[0]
     * serves as scratch for the single character before it is copied there; this.pos stays 0 from
     * flushChunk.
     */
    public void writeBooleanText(final boolean v) throws SQLException {
        final int len = 1;
        int pos = this.pos;
        if (pos + 4 + len > bufLimit) {
            flushChunk();
            try {
                largeStore.writeInt(streamPos, len);
                streamPos += 4;
                pos = 0;
                if (v) {
                    buf[pos++] = '1';
                }
                else {
                    buf[pos++] = '0';
                }
                largeStore.write(streamPos, buf, 0, pos);
                streamPos += pos;
            }
            catch (final Exception e) {
                final String[] args = { e.getMessage() };
                throw connection.exceptions.createException(6001, args);
            }
            return;
        }

        buf[pos] = (byte) (len >> 24);
        buf[pos + 1] = (byte) (len >> 16);
        buf[pos + 2] = (byte) (len >> 8);
        buf[pos + 3] = (byte) len;
        pos += 4;
        if (v) {
            buf[pos++] = '1';
        }
        else {
            buf[pos++] = '0';
        }
        this.pos = pos;
    }

    /**
     * Sends the string as one byte per character, so the length prefix is the character count. Any
     * character at or above 256 raises exception 6008. That is an SQLException rather than a
     * RuntimeException, so it passes the catch below unchanged.
     */
    public void writeStringValue(final java.lang.String v) throws SQLException {
        final int len = v.length();
        final char[] chars = StringChars.getChars(v);
        final int base = StringChars.getOffset(v);
        int pos = this.pos, i;

        if (pos + 4 + len > bufLimit) {
            flushChunk();
            try {
                largeStore.writeInt(streamPos, len);
                streamPos += 4;
                // On a spill, characters are narrowed into buf as scratch in rounds of at most
                // bufLimit and each round is written to the store. Here pos is only the scratch
                // index, while this.pos stays 0.
                for (int off = 0; off < len;) {
                    int xlen;
                    final int remainLen = len - off;
                    if (remainLen > bufLimit) {
                        xlen = bufLimit;
                    }
                    else {
                        xlen = remainLen;
                    }
                    for (pos = 0, i = 0; i < xlen; ++i) {
                        if ((chars[base + off + i] >> 8) != 0) {
                            throw connection.exceptions.createException(6008);
                        }
                        buf[pos++] = (byte) chars[base + off + i];
                    }
                    largeStore.write(streamPos, buf, 0, xlen);
                    streamPos += xlen;
                    off += xlen;
                }
            }
            catch (final RuntimeException e) {
                // Runtime failures from the store or the character array are reported as 6001 with
                // their message.
                final String[] args = { e.getMessage() };
                throw connection.exceptions.createException(6001, args);
            }
            return;
        }
        buf[pos] = (byte) (len >> 24);
        buf[pos + 1] = (byte) (len >> 16);
        buf[pos + 2] = (byte) (len >> 8);
        buf[pos + 3] = (byte) len;
        pos += 4;
        for (i = 0; i < len; ++i) {
            if ((chars[base + i] >> 8) != 0) {
                throw connection.exceptions.createException(6008);
            }
            buf[pos++] = (byte) chars[base + i];
        }
        this.pos = pos;
    }

    /**
     * Writes the string through the connection's encoders, with a length prefix equal to the
     * encoded byte count. That count is known only after encoding, so a slot is reserved first and
     * patched afterwards. The local lenPos shadows the field and leaves the message's length slot
     * alone.
     */
    public void writeStringParameter(final java.lang.String v, final CharsetConverter ptype)
        throws SQLException {
        final int len = v.length();
        final char[] chars = StringChars.getChars(v);
        final int base = StringChars.getOffset(v);

        try {
            // Keeps the four slot bytes together in buf, so the slot lies in the chunk whose store
            // offset is startStreamPos.
            if (pos + 4 > bufLimit) {
                flushChunk();
            }
            final int lenPos = pos;
            pos += 4;

            final long startStreamPos = streamPos;
            final int xlen = encodeChars(chars, base, len);
            // the length slot was moved into the store while encoding
            if (startStreamPos != streamPos) {
                // Example: the slot is at buffer index 8190 and startStreamPos is 0. Encoding
                // fills the buffer and spills it to offset 0, so the slot is patched at store
                // offset 8190.
                largeStore.writeInt(startStreamPos + lenPos, xlen);
            }
            else {
                buf[lenPos] = (byte) (xlen >> 24);
                buf[lenPos + 1] = (byte) (xlen >> 16);
                buf[lenPos + 2] = (byte) (xlen >> 8);
                buf[lenPos + 3] = (byte) xlen;
            }
            return;
        }
        catch (final EncodingException e) {
            throw connection.exceptions.convert(e);
        }
    }
}
