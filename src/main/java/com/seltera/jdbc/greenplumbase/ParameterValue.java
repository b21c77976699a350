/*
 * Wraps a value set by the application together with its type code, and converts it on demand to
 * each getter's type, rejecting conversions the type code does not allow. A stream value is read
 * to its end at most once; its bytes are kept in cachedObject with cached set, and later byte or
 * string reads use that copy. Copying from another ParameterValue takes over its value and cache,
 * while copying from any other value stores that value as a string.
 */
package com.seltera.jdbc.greenplumbase;

import com.seltera.greenplumutil.CharsetConverter;
import com.seltera.greenplumutil.ReaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * A parameter value set by the application. Type codes: 1 Byte, 2 byte[], 3 Short, 4 Integer,
 * 5 Long, 6 Float, 7 Double, 8 BigDecimal, 9 Boolean, 10 String, 11 Date, 12 Time, 13 Timestamp,
 * 14 InputStream (read once; its bytes are then cached).
 */
public class ParameterValue extends BaseValue {

    private Object value;

    public ParameterValue(final BaseConnection c, final int typeCode, final Object value) {
        super(c, typeCode);
        this.value = value;
        // isNull follows the object, so a null value of any type code reads as SQL NULL.
        isNull = value == null;
    }

    @Override
    public void copyFrom(final BaseValue v) throws SQLException {
        super.copyFrom(v);
        if (v instanceof ParameterValue) {
            type = v.type;
            value = ((ParameterValue) v).value;
            cached = v.cached;
            cachedObject = v.cachedObject;
        }
        else {
            // A value of another kind is kept as its full string, with no length cut, under type
            // code 10.
            type = 10;
            value = v.getString(-1, null);
        }
    }

    @Override
    public Object getObject() {
        return isNull ? null : value;
    }

    @Override
    public String getString(final int maxLength, final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return null;
        }
        final String s;
        if (type == 2) {
            s = hexText((byte[]) value);
        }
        else if (type == 14) {
            // Stream bytes are decoded as UTF-8 from the cached copy.
            s = new String(streamBytes(ef), StandardCharsets.UTF_8);
        }
        else if (type == 8) {
            // toPlainString avoids exponent form, so 1E+3 becomes "1000".
            s = ((BigDecimal) value).toPlainString();
        }
        else {
            s = value.toString();
        }
        return cut(s, maxLength);
    }

    @Override
    public boolean getBoolean(final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return false;
        }
        switch (type) {
            case 9:
                return (Boolean) value;
            case 10:
                return parseBoolean((String) value, ef);
            // signum makes 0.00 false and any non-zero value true.
            case 8:
                return ((BigDecimal) value).signum() != 0;
            // Remaining number types count as true when non-zero; other type codes reach
            // getDouble, which rejects them.
            default:
                return getDouble(ef) != 0;
        }
    }

    @Override
    public byte getByte(final ErrorFactory ef) throws SQLException {
        return (byte) integral(Byte.MIN_VALUE, Byte.MAX_VALUE, ef);
    }

    @Override
    public short getShort(final ErrorFactory ef) throws SQLException {
        return (short) integral(Short.MIN_VALUE, Short.MAX_VALUE, ef);
    }

    @Override
    public int getInt(final ErrorFactory ef) throws SQLException {
        return (int) integral(Integer.MIN_VALUE, Integer.MAX_VALUE, ef);
    }

    @Override
    public long getLong(final ErrorFactory ef) throws SQLException {
        return integral(Long.MIN_VALUE, Long.MAX_VALUE, ef);
    }

    @Override
    public float getFloat(final ErrorFactory ef) throws SQLException {
        final double d = getDouble(ef);
        // A finite double beyond the float range, such as 1e39, is rejected; infinities pass
        // through and stay infinite.
        if (Math.abs(d) > Float.MAX_VALUE && !Double.isInfinite(d)) {
            throw outOfRange(ef);
        }
        return (float) d;
    }

    @Override
    public double getDouble(final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return 0;
        }
        if (type == 10) {
            try {
                // A malformed number string is reported as an unsupported conversion rather than
                // as a format error.
                return parseDouble((String) value);
            }
            catch (NumberFormatException e) {
                throw unsupportedConversion(ef);
            }
        }
        if (type == 9) {
            return (Boolean) value ? 1 : 0;
        }
        // Codes 1 and 3 to 8 hold Number objects.
        if (type <= 8 && type != 2) {
            return ((Number) value).doubleValue();
        }
        throw unsupportedConversion(ef);
    }

    @Override
    public BigDecimal getBigDecimal(final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return null;
        }
        switch (type) {
            case 1:
            // Integer types convert exactly through long.
            case 3:
            case 4:
            case 5:
                return BigDecimal.valueOf(((Number) value).longValue());
            case 8:
                return (BigDecimal) value;
            case 9:
                return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            case 6:
            case 7:
            case 10:
                try {
                    // Floats and doubles go through their string form, so 0.1f becomes 0.1 rather
                    // than its exact binary expansion; strings are trimmed first.
                    return type == 10 ? new BigDecimal(((String) value).trim()) : new BigDecimal(value.toString());
                }
                catch (NumberFormatException e) {
                    throw unsupportedConversion(ef);
                }
            default:
                throw unsupportedConversion(ef);
        }
    }

    @Override
    public byte[] getBytes(final int maxLength, final CharsetConverter converter, final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return null;
        }
        final byte[] b;
        if (type == 2) {
            // The stored array itself is returned when no cut is needed.
            b = (byte[]) value;
        }
        else if (type == 14) {
            b = streamBytes(ef);
        }
        else if (type == 10) {
            b = toBytes((String) value, converter, ef);
        }
        else {
            throw unsupportedConversion(ef);
        }
        return maxLength < 0 || b.length <= maxLength ? b : Arrays.copyOf(b, maxLength);
    }

    @Override
    public InputStream getBinaryStream(final int maxLength, final BaseConnection c, final ErrorFactory ef, final boolean flag) throws SQLException {
        // Until the stream has been cached, the application's own stream is handed out; afterwards
        // a new stream over the cached bytes is built.
        if (type == 14 && !isNull && !cached) {
            return (InputStream) value;
        }
        final byte[] b = getBytes(maxLength, null, ef);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    @Override
    public InputStream getAsciiStream(final int maxLength, final BaseConnection c, final ErrorFactory ef, final boolean flag) throws SQLException {
        if (type == 14 && !isNull && !cached) {
            return (InputStream) value;
        }
        final String s = getString(maxLength, ef);
        return s == null ? null : new ReaderInputStream(new StringReader(s));
    }

    @Override
    public Date getDate(final int mode, final ErrorFactory ef) throws SQLException {
        // Only the matching type code returns the stored object itself; other codes go to the base
        // conversion.
        return type == 11 ? (Date) getObject() : super.getDate(mode, ef);
    }

    @Override
    public Time getTime(final int mode, final ErrorFactory ef) throws SQLException {
        return type == 12 ? (Time) getObject() : super.getTime(mode, ef);
    }

    @Override
    public Timestamp getTimestamp(final ErrorFactory ef) throws SQLException {
        return type == 13 ? (Timestamp) getObject() : super.getTimestamp(ef);
    }

    @Override
    public DateTimeValue getParsedType(final int mode, final ErrorFactory ef) throws SQLException {
        // Date, time and timestamp objects are converted directly; other non-string values are
        // rejected, and strings and nulls go to the base parser.
        if (!isNull && type >= 11 && type <= 13) {
            return DateTimeValue.from((java.util.Date) value);
        }
        if (!isNull && type != 10) {
            throw unsupportedConversion(ef);
        }
        return super.getParsedType(mode, ef);
    }

    private long integral(final long min, final long max, final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return 0;
        }
        switch (type) {
            case 1:
            case 3:
            case 4:
            case 5:
                return checkRange(((Number) value).longValue(), min, max, ef);
            case 6:
            case 7:
                final double d = ((Number) value).doubleValue();
                // The negated test also rejects NaN; an accepted value is truncated toward zero,
                // so 2.9 gives 2.
                if (!(d >= min && d <= max)) {
                    throw outOfRange(ef);
                }
                return (long) d;
            case 10:
                final BigDecimal n = getBigDecimal(ef);
                // A string must be a whole number: "12.00" strips to scale 0 and gives 12, "12.5"
                // is rejected, and zero passes the signum test whatever its scale.
                if (n.signum() != 0 && n.stripTrailingZeros().scale() > 0) {
                    throw unsupportedConversion(ef);
                }
                return toLong(n, min, max, ef);
            default:
                // BigDecimal values and Booleans (as 1 or 0) are range-checked through toLong;
                // other codes are rejected by getBigDecimal.
                return toLong(getBigDecimal(ef), min, max, ef);
        }
    }

    private byte[] streamBytes(final ErrorFactory ef) throws SQLException {
        // The stream is drained once in 8 KB chunks; cached is set only after a complete read, so
        // an IOException leaves the value uncached.
        if (!cached) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            try {
                for (int n; (n = ((InputStream) value).read(buf)) != -1;) {
                    out.write(buf, 0, n);
                }
            }
            catch (IOException e) {
                throw errors(ef).convert(e);
            }
            cachedObject = out.toByteArray();
            cached = true;
        }
        return (byte[]) cachedObject;
    }
}
