package com.seltera.greenplumutil;

/**
 * Gives the characters of a String as an array and an offset into it.
 */
public class StringChars {

    public static char[] getChars(final String s) {
        return s.toCharArray();
    }

    public static int getOffset(final String s) {
        return 0;
    }
}
