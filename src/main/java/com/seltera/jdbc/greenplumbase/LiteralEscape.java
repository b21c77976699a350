package com.seltera.jdbc.greenplumbase;

/**
 * A date, time or timestamp escape: {d '...'} (8194), {t '...'} (8193) or {ts '...'} (8196).
 */
public class LiteralEscape {

    private final int literalType;
    private final String value;

    public LiteralEscape(final int literalType, final String value) {
        this.literalType = literalType;
        this.value = value;
    }

    public int getLiteralType() {
        return literalType;
    }

    public String getValue() {
        return value;
    }
}
