/*
 * Holds one column or parameter value and turns it into the Java types JDBC asks for. By default
 * every getter returns the type's null result (null, 0 or false) when isNull is set, and otherwise
 * throws error 6024; subclasses override the conversions they support. The date and time getters
 * share one path: getParsedType takes the string form and DateTimeValue parses it. Errors come
 * from errors(), which uses the factory passed in, then the connection's, then a fresh default.
 * Copying, binding and resetting all drop the cached object, so a stale conversion never outlives
 * the data it came from.
 */
package com.seltera.jdbc.greenplumbase;

import com.seltera.greenplumutil.CharsetConverter;
import com.seltera.greenplumutil.UtilException;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Root of the driver's values: one column or parameter value with its JDBC conversions. A getter
 * a value does not support throws 6024; a null value returns null, 0 or false.
 */
public class BaseValue implements Cloneable {

    /**
     * Owner of the value. It is set by the constructor or bindTo, may be null, and supplies the
     * error factory when a caller passes none.
     */
    public BaseConnection connection;
    /**
     * java.sql.Types code; classifyType maps it to a Java class name.
     */
    public int type;
    /**
     * Starts true, so a new value reads as SQL NULL until a subclass stores data.
     */
    public boolean isNull = true;
    /**
     * cached and cachedObject are only cleared here (copyFrom, bindTo, reset), never filled, so
     * subclasses that cache a converted object depend on those resets.
     */
    public boolean cached;
    public Object cachedObject;

    public BaseValue() {
    }

    public BaseValue(final BaseConnection connection, final int type) {
        this.connection = connection;
        this.type = type;
    }

    public int getTypeCode() {
        return type;
    }

    public boolean isNull() {
        return isNull;
    }

    /**
     * Maps a java.sql.Types code to the class name getObject is expected to return. For example
     * SMALLINT gives "java.lang.Integer", VARBINARY gives the array descriptor "[B", and any
     * unlisted code gives "java.lang.Object".
     */
    public static String classifyType(final int sqlType) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "java.lang.Boolean";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "java.lang.Integer";
            case Types.BIGINT:
                return "java.lang.Long";
            case Types.REAL:
                return "java.lang.Float";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "java.lang.Double";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "java.math.BigDecimal";
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return "java.lang.String";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "[B";
            case Types.DATE:
                return "java.sql.Date";
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return "java.sql.Time";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "java.sql.Timestamp";
            case Types.CLOB:
                return "java.sql.Clob";
            case Types.BLOB:
                return "java.sql.Blob";
            case Types.ARRAY:
                return "java.sql.Array";
            default:
                return "java.lang.Object";
        }
    }

    /**
     * Object.clone copies fields one by one, so array and object fields end up shared with the
     * copy unless a subclass clones them, as BufferedValue does with its bytes.
     */
    public BaseValue copy() throws SQLException {
        try {
            return (BaseValue) clone();
        }
        catch (CloneNotSupportedException e) {
            throw errors(null).convert(e);
        }
    }

    /**
     * Carries over only the null flag; subclasses copy their own payload after calling this.
     */
    public void copyFrom(final BaseValue value) throws SQLException {
        isNull = value.isNull;
        cached = false;
        cachedObject = null;
    }

    /**
     * Re-points the value at the context's connection, which changes where later errors come from,
     * and drops any cached object.
     */
    public void bindTo(final DataContext context) throws SQLException {
        connection = context.getBaseConnection();
        cached = false;
        cachedObject = null;
    }

    public void reset() {
        isNull = true;
        cached = false;
        cachedObject = null;
    }

    public boolean supportsStreaming() {
        return false;
    }

    public boolean isCopyable() {
        return false;
    }

    public void setWrapReaders(final boolean wrap) {
    }

    public void writeTo(final ValueOutput out) throws SQLException {
        throw errors(null).createException(8014, new String[] { "Serialising a " + getClass().getSimpleName() });
    }

    public void readFromProtocol(final ValueInput in) throws SQLException {
        throw errors(null).createException(8014, new String[] { "Deserialising a " + getClass().getSimpleName() });
    }

    public String getString(final int maxLength, final ErrorFactory ef) throws SQLException {
        return failUnlessNull(null, ef);
    }

    public boolean getBoolean(final ErrorFactory ef) throws SQLException {
        return failUnlessNull(Boolean.FALSE, ef);
    }

    public byte getByte(final ErrorFactory ef) throws SQLException {
        return failUnlessNull((byte) 0, ef);
    }

    public short getShort(final ErrorFactory ef) throws SQLException {
        return failUnlessNull((short) 0, ef);
    }

    public int getInt(final ErrorFactory ef) throws SQLException {
        return failUnlessNull(0, ef);
    }

    public long getLong(final ErrorFactory ef) throws SQLException {
        return failUnlessNull(0L, ef);
    }

    public float getFloat(final ErrorFactory ef) throws SQLException {
        return failUnlessNull(0f, ef);
    }

    public double getDouble(final ErrorFactory ef) throws SQLException {
        return failUnlessNull(0d, ef);
    }

    public BigDecimal getBigDecimal(final ErrorFactory ef) throws SQLException {
        return failUnlessNull(null, ef);
    }

    public byte[] getBytes(final int maxLength, final CharsetConverter converter, final ErrorFactory ef) throws SQLException {
        return failUnlessNull(null, ef);
    }

    /**
     * Each date and time getter returns null for a null value and otherwise converts the
     * DateTimeValue from getParsedType, passing on the calendar when one is given.
     */
    public Date getDate(final int mode, final ErrorFactory ef) throws SQLException {
        final DateTimeValue v = getParsedType(mode, ef);
        return v == null ? null : v.toDate();
    }

    public Date getDate(final int mode, final Calendar cal, final ErrorFactory ef) throws SQLException {
        final DateTimeValue v = getParsedType(mode, ef);
        return v == null ? null : v.toDate(cal);
    }

    public Time getTime(final int mode, final ErrorFactory ef) throws SQLException {
        final DateTimeValue v = getParsedType(mode, ef);
        return v == null ? null : v.toTime();
    }

    public Time getTime(final int mode, final Calendar cal, final ErrorFactory ef) throws SQLException {
        final DateTimeValue v = getParsedType(mode, ef);
        return v == null ? null : v.toTime(cal);
    }

    public Timestamp getTimestamp(final ErrorFactory ef) throws SQLException {
        // Timestamps always parse with mode 0.
        final DateTimeValue v = getParsedType(0, ef);
        return v == null ? null : v.toTimestamp();
    }

    public Timestamp getTimestamp(final Calendar cal, final ErrorFactory ef) throws SQLException {
        final DateTimeValue v = getParsedType(0, ef);
        return v == null ? null : v.toTimestamp(cal);
    }

    /**
     * Works from the text form, so a subclass must override getString or every non-null value
     * fails here with 6024. Both a pattern mismatch and an out-of-range field throw
     * IllegalArgumentException, and both are reported as 6024.
     */
    public DateTimeValue getParsedType(final int mode, final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return null;
        }
        final String s = getString(-1, ef);
        try {
            return DateTimeValue.parse(s.trim());
        }
        catch (IllegalArgumentException e) {
            throw unsupportedConversion(ef);
        }
    }

    public InputStream getAsciiStream(final int maxLength, final BaseConnection c, final ErrorFactory ef, final boolean flag) throws SQLException {
        return failUnlessNull(null, ef);
    }

    /**
     * Wraps the string form in a StringReader, so a null value gives a null reader and maxLength
     * truncates the same way it does for getString.
     */
    public Reader getCharacterStream(final int maxLength, final BaseConnection c, final ErrorFactory ef, final boolean flag) throws SQLException {
        final String s = getString(maxLength, ef);
        return s == null ? null : new StringReader(s);
    }

    public InputStream getBinaryStream(final int maxLength, final BaseConnection c, final ErrorFactory ef, final boolean flag) throws SQLException {
        return failUnlessNull(null, ef);
    }

    public Clob getClob(final BaseConnection c, final ErrorFactory ef) throws SQLException {
        return failUnlessNull(null, ef);
    }

    /**
     * Returns the string form, read without a length limit.
     */
    public Object getObject() throws SQLException {
        return getString(-1, null);
    }

    /**
     * Ignores the target type and scale and hands back getBytes with no charset converter.
     */
    public Object getRawBytes(final int targetType, final int scale, final int maxLength, final BaseConnection c, final ErrorFactory ef) throws SQLException {
        return getBytes(maxLength, null, ef);
    }

    protected SQLException unsupportedConversion(final ErrorFactory ef) {
        return errors(ef).createException(6024);
    }

    /**
     * Without a converter the string is encoded as UTF-8; a converter failure is turned into an
     * SQLException with code 6001.
     */
    protected byte[] toBytes(final String s, final CharsetConverter converter, final ErrorFactory ef) throws SQLException {
        if (converter == null) {
            return s.getBytes(StandardCharsets.UTF_8);
        }
        try {
            return converter.encode(s);
        }
        catch (UtilException e) {
            throw errors(ef).convert(e);
        }
    }

    /**
     * Accepts integral text that has a decimal part, such as "12.0" or "1E3", through BigDecimal.
     * If the number is fractional or too large for a long, as with "12.5", the first
     * NumberFormatException is rethrown instead of the ArithmeticException.
     */
    protected long parseLongValue(final String s) {
        try {
            return Long.parseLong(s);
        }
        catch (NumberFormatException e) {
            try {
                return new BigDecimal(s).longValueExact();
            }
            catch (ArithmeticException a) {
                throw e;
            }
        }
    }

    /**
     * Leading and trailing blanks are allowed, but a null string throws.
     */
    protected double parseDouble(final String s) {
        return Double.parseDouble(s.trim());
    }

    /**
     * Picks the factory: the argument if given, else the connection's, else a new default, so
     * errors can be built even on an unbound value.
     */
    ErrorFactory errors(final ErrorFactory ef) {
        if (ef != null) {
            return ef;
        }
        return connection != null ? connection.getErrorFactory() : new ErrorFactory();
    }

    /**
     * Shared body of the default getters: return the caller's null result for SQL NULL, otherwise
     * report that the conversion is not supported.
     */
    private <T> T failUnlessNull(final T nullResult, final ErrorFactory ef) throws SQLException {
        if (isNull) {
            return nullResult;
        }
        throw unsupportedConversion(ef);
    }

    /**
     * Builds message 6104 with SQLState "22007" passed in, which takes the place of the state
     * listed for 6104 in the factory table.
     */
    SQLException outOfRange(final ErrorFactory ef) {
        return errors(ef).createExceptionWithState(6104, "22007");
    }

    /**
     * Bounds are inclusive: checkRange(128, -128, 127, ef) throws, while checkRange(127, ...)
     * returns 127.
     */
    long checkRange(final long v, final long min, final long max, final ErrorFactory ef) throws SQLException {
        if (v < min || v > max) {
            throw outOfRange(ef);
        }
        return v;
    }

    /**
     * Truncates toward zero before the bounds check, so -3.7 becomes -3 and 127.9 passes the byte
     * range as 127. Only a whole part outside [min, max] throws, which keeps later narrowing casts
     * from wrapping.
     */
    long toLong(final BigDecimal d, final long min, final long max, final ErrorFactory ef) throws SQLException {
        final BigDecimal whole = d.setScale(0, RoundingMode.DOWN);
        if (whole.compareTo(BigDecimal.valueOf(min)) < 0 || whole.compareTo(BigDecimal.valueOf(max)) > 0) {
            throw outOfRange(ef);
        }
        return whole.longValue();
    }

    /**
     * Matching trims the text and ignores case, so " YES " is true and "Off" is false. Anything
     * else, such as "2" or an empty string, throws 6024.
     */
    boolean parseBoolean(final String s, final ErrorFactory ef) throws SQLException {
        final String t = s.trim().toLowerCase();
        if (t.equals("true") || t.equals("t") || t.equals("1") || t.equals("yes") || t.equals("y") || t.equals("on")) {
            return true;
        }
        if (t.equals("false") || t.equals("f") || t.equals("0") || t.equals("no") || t.equals("n") || t.equals("off")) {
            return false;
        }
        throw unsupportedConversion(ef);
    }

    /** The server's text form of bytes: \x and lowercase hex digits. */
    static String hexText(final byte[] b) {
        // The capacity allows for the two-character prefix plus two digits per byte. Masking with
        // 15 removes sign extension: for byte 0xFF, x >> 4 is -1, & 15 gives 15, so {0x0A, (byte)
        // 0xFF} becomes "\x0aff".
        final StringBuilder text = new StringBuilder(2 + 2 * b.length).append("\\x");
        for (final byte x : b) {
            text.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return text.toString();
    }

    static String cut(final String s, final int maxLength) {
        // A negative maxLength means no limit, and null passes through. cut("abcdef", 3) gives
        // "abc".
        return s == null || maxLength < 0 || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }
}
