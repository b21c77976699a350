package com.seltera.greenplumutil;

/**
 * Incremental UTF-8 encoder. A char whose bytes do not all fit in the room given counts as
 * consumed; its remaining bytes are written first by the next call.
 */
public class CharEncoder {

    private final byte[] pending = new byte[4];
    private int pendingPos;
    private int pendingEnd;
    private int consumed;

    /**
     * Returns the number of bytes written; 0 only when neither chars nor pending bytes are left.
     * Without endOfInput a trailing high surrogate is left unconsumed for the next call, unless
     * nothing else was written.
     */
    public int encode(final char[] src, final int srcOff, final int srcCount, final byte[] dst,
        final int dstOff, final int dstRoom, final boolean endOfInput) throws EncodingException {
        final int srcEnd = srcOff + srcCount;
        final int end = dstOff + dstRoom;
        int s = srcOff;
        int d = dstOff;
        while (pendingPos < pendingEnd && d < end) {
            dst[d++] = pending[pendingPos++];
        }
        while (s < srcEnd && d < end) {
            final char c = src[s];
            if (c < 0x80) {
                dst[d++] = (byte) c;
                s++;
                continue;
            }
            int cp = c;
            int n;
            if (c < 0x800) {
                n = 2;
            }
            else if (!Character.isSurrogate(c)) {
                n = 3;
            }
            else if (Character.isHighSurrogate(c) && s + 1 < srcEnd && Character.isLowSurrogate(src[s + 1])) {
                cp = Character.toCodePoint(c, src[++s]);
                n = 4;
            }
            else if (Character.isHighSurrogate(c) && s + 1 == srcEnd && !endOfInput && d > dstOff) {
                break;
            }
            else {
                throw new EncodingException("unpaired surrogate U+" + Integer.toHexString(c).toUpperCase());
            }
            s++;
            pending[0] = (byte) (0xFF00 >> n | cp >> 6 * (n - 1));
            for (int i = 1; i < n; i++) {
                pending[i] = (byte) (0x80 | cp >> 6 * (n - 1 - i) & 0x3F);
            }
            pendingPos = 0;
            pendingEnd = n;
            while (pendingPos < pendingEnd && d < end) {
                dst[d++] = pending[pendingPos++];
            }
        }
        consumed = s - srcOff;
        return d - dstOff;
    }

    public int charsConsumed() {
        return consumed;
    }

    public void reset() {
        pendingPos = 0;
        pendingEnd = 0;
        consumed = 0;
    }
}
