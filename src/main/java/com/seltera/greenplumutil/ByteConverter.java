package com.seltera.greenplumutil;

import java.nio.charset.StandardCharsets;

/**
 * Turns raw UTF-8 bytes into text.
 */
public class ByteConverter {

    public static String asString(final byte[] b, final int len) {
        return new String(b, 0, len, StandardCharsets.UTF_8);
    }
}
