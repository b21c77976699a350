/*
 * Holds a money-like fixed-point value as a BigDecimal and converts it to numbers and text.
 * Integer getters go through toLong, which drops the fraction and rejects values outside the
 * target range before the narrowing cast, while float and double simply convert. fixedValue is
 * only read when isNull is false.
 */
package com.seltera.jdbc.greenplumbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A fixed-point value (money) held as a BigDecimal; integer getters drop the fraction.
 */
public class FixedValue extends BaseValue {

    public BigDecimal fixedValue;

    public FixedValue(final BaseConnection c, final int type) {
        super(c, type);
    }

    @Override
    public void copyFrom(final BaseValue v) throws SQLException {
        super.copyFrom(v);
        // The payload comes from the source's getBigDecimal, so copying from a value that does not
        // support that conversion throws 6024.
        fixedValue = isNull ? null : v.getBigDecimal(null);
    }

    @Override
    public BigDecimal getBigDecimal(final ErrorFactory ef) {
        return isNull ? null : fixedValue;
    }

    @Override
    public double getDouble(final ErrorFactory ef) {
        return isNull ? 0 : fixedValue.doubleValue();
    }

    @Override
    public float getFloat(final ErrorFactory ef) {
        return isNull ? 0 : fixedValue.floatValue();
    }

    @Override
    public long getLong(final ErrorFactory ef) throws SQLException {
        return isNull ? 0 : toLong(fixedValue, Long.MIN_VALUE, Long.MAX_VALUE, ef);
    }

    @Override
    public int getInt(final ErrorFactory ef) throws SQLException {
        // The range check comes before the cast, so 3000000000.25 gives error 6104 instead of a
        // wrapped int, while 12.99 gives 12.
        return isNull ? 0 : (int) toLong(fixedValue, Integer.MIN_VALUE, Integer.MAX_VALUE, ef);
    }

    @Override
    public short getShort(final ErrorFactory ef) throws SQLException {
        return isNull ? 0 : (short) toLong(fixedValue, Short.MIN_VALUE, Short.MAX_VALUE, ef);
    }

    @Override
    public byte getByte(final ErrorFactory ef) throws SQLException {
        return isNull ? 0 : (byte) toLong(fixedValue, Byte.MIN_VALUE, Byte.MAX_VALUE, ef);
    }

    @Override
    public String getString(final int maxLength, final ErrorFactory ef) {
        // toPlainString avoids exponent notation: a scale of -2 on 1 gives "100", not "1E+2";
        // maxLength then cuts the text.
        return isNull ? null : cut(fixedValue.toPlainString(), maxLength);
    }

    @Override
    public Object getObject() {
        return getBigDecimal(null);
    }
}
