/*
 * Holds a signed 64-bit integer as its decimal text bytes. getLong parses those digits directly,
 * and the short, int, byte, BigDecimal, boolean, double and float getters all derive from it. The
 * narrower ones reject out-of-range values with SQL state 22007. getString copies the text and
 * cuts it to a limit.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.ErrorFactory;

import java.math.BigDecimal;
import java.sql.SQLException;

public class Int8Value extends SizedValue
{
    private static String footprint = "$Revision: #4 $";

    public Int8Value(GreenplumImplConnection connection, int size) {
        super(connection.baseConnection, 155, size);
    }

    public Int8Value(Int8Value other) {
        super(other.connection, 155, other.bytes.length);
        this.length = other.length;

        if (this.length > 0) {
            System.arraycopy(other.bytes, 0, this.bytes, 0, other.length);
        }
        this.isNull = other.isNull;
    }

    @Override
    public BaseValue copy() throws SQLException {
        return new Int8Value(this);
    }

    @Override
    public String getString(int maxLength, ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return null;
        }

        char[] chars = new char[this.length];

        for(int i = 0; i < this.length; ++i) {
            chars[i] = (char)this.bytes[i];
        }
        String str = new String(chars);

        // Masking makes -1 mean no limit; otherwise "12345" with a limit of 3 becomes "123".
        int limit = maxLength & 0x7FFFFFFF;
        
        if ((limit != Integer.MAX_VALUE) && (limit < str.length())) {
            str = str.substring(0, limit);
        }

        return str;
    }

    @Override
    public long getLong(ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return 0L;
        }

        int i = 0;
        long l = 0L;

        boolean negative = false;

        // a leading '-' marks a negative value; digits are accumulated negatively
        if (45 == this.bytes[i]) {
            negative = true;
            i++;
        }

        // Example: "-12" skips the dash, builds -1 and then -12, and returns that as is, while
        // "12" builds -12 and is negated to 12. Building negatively lets the text of
        // Long.MIN_VALUE parse, because its magnitude does not fit in a positive long.
        for(; i < this.length; i++) {
            l = l * 10L - (this.bytes[i] - 48);
        }

        return negative ? l : -l;
    }

    @Override
    public final short getShort(ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return 0;
        }

        long l = getLong(errorFactory);

        // The range is checked on the full long before the cast, which would otherwise wrap; 40000
        // fails here instead of becoming a negative short.
        if ((l < Short.MIN_VALUE) || (l > Short.MAX_VALUE)) {
            throw errorFactory.createExceptionWithState(6104, "22007");
        }

        return (short)l;
    }

    @Override
    public final int getInt(ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return 0;
        }

        long l = getLong(errorFactory);

        if ((l < Integer.MIN_VALUE) || (l > Integer.MAX_VALUE)) {
            throw errorFactory.createExceptionWithState(6104, "22007");
        }

        return (int)l;
    }

    @Override
    public final BigDecimal getBigDecimal(ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return null;
        }

        return new BigDecimal(getLong(errorFactory));
    }

    @Override
    public final boolean getBoolean(ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return false;
        }

        // Any nonzero value, negative ones included, is true.
        return 0L != getLong(errorFactory);
    }

    @Override
    public final byte getByte(ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return 0;
        }

        long l = getLong(errorFactory);

        if ((l < Byte.MIN_VALUE) || (l > Byte.MAX_VALUE)) {
            throw errorFactory.createExceptionWithState(6104, "22007");
        }

        return (byte)l;
    }

    @Override
    public double getDouble(ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return 0.0D;
        }

        // The long widens to double, so values beyond 2^53 come back as the nearest double.
        return getLong(errorFactory);
    }

    @Override
    public float getFloat(ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return 0.0F;
        }

        return (float)getLong(errorFactory);
    }

}
