/*
 * Holds a column value as a plain object, usually text, and derives every typed reading from its
 * toString() form. A null object reads as the empty string through text(), while the isNull flag
 * inherited from BaseValue makes each getter return null, zero or false. The byte, short and int
 * getters parse through getLong and bound the result with checkRange. Parse failures surface as
 * the exception from unsupportedConversion.
 */
package com.seltera.jdbc.greenplumbase;

import com.seltera.greenplumutil.CharsetConverter;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A value held as an object, usually the server's text; the other getters parse its string form.
 */
public class BaseObjectValue extends BaseValue {

    public Object objectValue;

    public BaseObjectValue(final BaseConnection c, final int type) {
        super(c, type);
    }

    @Override
    public void copyFrom(final BaseValue v) throws SQLException {
        super.copyFrom(v);
        // Keeps the other value's getObject result by reference, or null when the copied value is
        // null.
        objectValue = isNull ? null : v.getObject();
    }

    @Override
    public String getString(final int maxLength, final ErrorFactory ef) {
        return isNull ? null : cut(text(), maxLength);
    }

    @Override
    public Object getObject() {
        // A non-null value whose object is null reads as "", so getObject returns null only when
        // isNull is set.
        return isNull ? null : objectValue == null ? "" : objectValue;
    }

    @Override
    public byte[] getBytes(final int maxLength, final CharsetConverter converter, final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return null;
        }
        final byte[] b = toBytes(text(), converter, ef);
        // A negative maxLength keeps every byte; otherwise a 6-byte encoding with maxLength 4
        // returns its first 4 bytes.
        return maxLength < 0 || b.length <= maxLength ? b : Arrays.copyOf(b, maxLength);
    }

    @Override
    public boolean getBoolean(final ErrorFactory ef) throws SQLException {
        return !isNull && parseBoolean(text(), ef);
    }

    @Override
    public byte getByte(final ErrorFactory ef) throws SQLException {
        // Text "300" parses to 300 in getLong, then checkRange is given the byte bounds -128 and
        // 127.
        return (byte) checkRange(getLong(ef), Byte.MIN_VALUE, Byte.MAX_VALUE, ef);
    }

    @Override
    public short getShort(final ErrorFactory ef) throws SQLException {
        return (short) checkRange(getLong(ef), Short.MIN_VALUE, Short.MAX_VALUE, ef);
    }

    @Override
    public int getInt(final ErrorFactory ef) throws SQLException {
        return (int) checkRange(getLong(ef), Integer.MIN_VALUE, Integer.MAX_VALUE, ef);
    }

    @Override
    public long getLong(final ErrorFactory ef) throws SQLException {
        try {
            // The text is trimmed, so " 42 " reads as 42; non-numeric text turns
            // NumberFormatException into the conversion error.
            return isNull ? 0 : parseLongValue(text().trim());
        }
        catch (NumberFormatException e) {
            throw unsupportedConversion(ef);
        }
    }

    @Override
    public float getFloat(final ErrorFactory ef) throws SQLException {
        return (float) getDouble(ef);
    }

    @Override
    public double getDouble(final ErrorFactory ef) throws SQLException {
        try {
            return isNull ? 0 : parseDouble(text());
        }
        catch (NumberFormatException e) {
            throw unsupportedConversion(ef);
        }
    }

    @Override
    public BigDecimal getBigDecimal(final ErrorFactory ef) throws SQLException {
        try {
            // Trimmed like getLong, so " 1.50 " gives 1.50 with its scale of 2 kept.
            return isNull ? null : new BigDecimal(text().trim());
        }
        catch (NumberFormatException e) {
            throw unsupportedConversion(ef);
        }
    }

    private String text() {
        return objectValue == null ? "" : objectValue.toString();
    }
}
