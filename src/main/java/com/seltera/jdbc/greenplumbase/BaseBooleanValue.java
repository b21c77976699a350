/*
 * Holds one boolean value and converts it for JDBC getters: each numeric getter goes through
 * getInt, giving 1 for true and 0 for false or SQL NULL, while the object, text and decimal
 * getters return null for SQL NULL.
 */
package com.seltera.jdbc.greenplumbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value held as a boolean; as a number it is 1 or 0.
 */
public class BaseBooleanValue extends BaseValue {

    public boolean booleanValue;

    public BaseBooleanValue(final BaseConnection c, final int type) {
        super(c, type);
    }

    @Override
    public void copyFrom(final BaseValue v) throws SQLException {
        // The superclass copy runs first, so isNull already reflects v; a null source leaves false
        // without asking v for a boolean.
        super.copyFrom(v);
        booleanValue = !isNull && v.getBoolean(null);
    }

    @Override
    public boolean getBoolean(final ErrorFactory ef) {
        return !isNull && booleanValue;
    }

    @Override
    public byte getByte(final ErrorFactory ef) {
        return (byte) getInt(ef);
    }

    @Override
    public short getShort(final ErrorFactory ef) {
        return (short) getInt(ef);
    }

    @Override
    public int getInt(final ErrorFactory ef) {
        return getBoolean(ef) ? 1 : 0;
    }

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
        // Unlike getInt, which gives 0, SQL NULL yields null here.
        return isNull ? null : BigDecimal.valueOf(getInt(ef));
    }

    @Override
    public String getString(final int maxLength, final ErrorFactory ef) {
        return isNull ? null : cut(booleanValue ? "true" : "false", maxLength);
    }

    @Override
    public Object getObject() {
        return isNull ? null : Boolean.valueOf(booleanValue);
    }
}
