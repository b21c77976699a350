/*
 * Holds a column or parameter value as a Java int and serves it through the typed getters, with a
 * null value reading as 0, false or null.
 */
package com.seltera.jdbc.greenplumbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value held as an int.
 */
public class IntegerValue extends BaseValue {

    public int value;

    public IntegerValue(final BaseConnection c, final int type) {
        super(c, type);
    }

    @Override
    public void copyFrom(final BaseValue v) throws SQLException {
        super.copyFrom(v);
        // isNull is read only after the base copy, so a null source leaves value at 0 rather than
        // calling the source's getter.
        value = isNull ? 0 : v.getInt(null);
    }

    @Override
    public boolean getBoolean(final ErrorFactory ef) {
        return !isNull && value != 0;
    }

    @Override
    public byte getByte(final ErrorFactory ef) throws SQLException {
        // The value is checked against -128..127 before the narrowing cast; a bare cast would turn
        // 300 into 44.
        return isNull ? 0 : (byte) checkRange(value, Byte.MIN_VALUE, Byte.MAX_VALUE, ef);
    }

    @Override
    public short getShort(final ErrorFactory ef) throws SQLException {
        return isNull ? 0 : (short) checkRange(value, Short.MIN_VALUE, Short.MAX_VALUE, ef);
    }

    @Override
    public int getInt(final ErrorFactory ef) {
        return isNull ? 0 : value;
    }

    /**
     * Long, float and double widen the int from getInt, so null gives 0.
     */
    @Override
    public long getLong(final ErrorFactory ef) {
        return getInt(ef);
    }

    @Override
    public float getFloat(final ErrorFactory ef) {
        return getInt(ef);
    }

    @Override
    public double getDouble(final ErrorFactory ef) {
        return getInt(ef);
    }

    @Override
    public BigDecimal getBigDecimal(final ErrorFactory ef) {
        return isNull ? null : BigDecimal.valueOf(value);
    }

    @Override
    public String getString(final int maxLength, final ErrorFactory ef) {
        return isNull ? null : cut(Integer.toString(value), maxLength);
    }

    @Override
    public Object getObject() {
        return isNull ? null : Integer.valueOf(value);
    }
}
