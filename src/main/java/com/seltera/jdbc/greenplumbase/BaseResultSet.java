/*
 * Presents the rows of a RowFetcher as a read-only JDBC ResultSet whose columns a ColumnList
 * describes. Every column getter goes through value(), which checks the open flag and the 1-based
 * index, asks the fetcher for the current row's BaseValue and records its null state for
 * wasNull(). The BaseValue then converts with this set's ErrorFactory. Label overloads resolve the
 * label with findColumn() first, and cursor moves reach the fetcher only once checkScroll() allows
 * them. close() drains and drops the fetcher's rows, and the update, insert and delete methods
 * raise error 8014 naming the call.
 */
package com.seltera.jdbc.greenplumbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Map;

/**
 * A read-only result set over the rows of a RowFetcher, described by a ColumnList.
 */
public class BaseResultSet implements ResultSet {

    /**
     * Returned by getStatement and not used otherwise.
     */
    private final Statement statement;
    /**
     * Its size bounds the indexes value() accepts and is handed to the fetcher by the constructor.
     */
    private final ColumnList columns;
    private final RowFetcher fetcher;
    /**
     * TYPE_FORWARD_ONLY here blocks every cursor move except next() and any fetch direction but
     * FETCH_FORWARD.
     */
    private final int resultSetType;
    private final BaseConnection connection;
    private final ErrorFactory errors;
    private boolean closed;
    /**
     * Rewritten by each value() call, even one whose conversion then fails, so it always reflects
     * the most recently addressed column.
     */
    private boolean wasNull;
    /**
     * Fetch size and direction are only kept for their getters; nothing in this class passes them
     * to the fetcher.
     */
    private int fetchSize;
    private int fetchDirection = FETCH_FORWARD;

    public BaseResultSet(final Statement statement, final ColumnList columns, final RowFetcher fetcher, final int resultSetType, final BaseConnection connection) {
        this.statement = statement;
        this.columns = columns;
        this.fetcher = fetcher;
        this.resultSetType = resultSetType;
        this.connection = connection;
        // The connection is used at once for its ErrorFactory, so it must be non-null.
        this.errors = connection.getErrorFactory();
        // The fetcher learns the column count before any row is read.
        fetcher.setColumnCount(columns.size());
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            // Every use after close() raises error 8006.
            throw errors.createException(8006);
        }
    }

    private void checkScroll() throws SQLException {
        // The open check comes first, so a closed forward-only set reports error 8006 rather than
        // error 8011.
        checkOpen();
        if (resultSetType == TYPE_FORWARD_ONLY) {
            throw errors.createException(8011);
        }
    }

    private BaseValue value(final int column) throws SQLException {
        checkOpen();
        // Column 0, or 6 in a 5-column set, raises error 8007 with the number; the fetcher is
        // never asked.
        if (column < 1 || column > columns.size()) {
            throw errors.createException(8007, new String[] { Integer.toString(column) });
        }
        final BaseValue value = fetcher.getValue(column);
        // Recorded before the caller converts, so wasNull() is right even for getters that return
        // 0 or false for SQL NULL.
        wasNull = value.isNull();
        return value;
    }

    private SQLException unsupported(final String name) {
        // Builds error 8014 with the given name; callers throw it.
        return errors.createException(8014, new String[] { name });
    }

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // Moves the fetcher forward; the fetcher's return value becomes next()'s result.
        return fetcher.next();
    }

    /**
     * Reads past the rows not fetched yet, so the connection can go on, then drops the kept rows.
     */
    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        // The flag is set before draining, so a second close returns at once even when skipToEnd
        // threw the first time, and closeRows still runs in the finally block.
        closed = true;
        try {
            fetcher.skipToEnd();
        }
        finally {
            fetcher.closeRows();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Unlike the other accessors this has no open check, so it can be asked after close().
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Reports the null state from the last value() call; before any getter it is false.
        checkOpen();
        return wasNull;
    }

    @Override
    public int findColumn(final String label) throws SQLException {
        checkOpen();
        final int column = columns.findColumn(label);
        // ColumnList.findColumn returns 0 for an unknown label, which raises error 8008 with the
        // label.
        if (column == 0) {
            throw errors.createException(8008, new String[] { label });
        }
        return column;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // A new metadata object is built on each call, all over the same ColumnList.
        return new BaseResultSetMetaData(columns);
    }

    @Override
    public String getString(final int index) throws SQLException {
        // Passes -1 as the length limit, the same value getBytes and the stream getters pass.
        return value(index).getString(-1, errors);
    }

    @Override
    public boolean getBoolean(final int index) throws SQLException {
        // The primitive getters return whatever the BaseValue gives for SQL NULL (BaseObjectValue
        // gives false or 0); wasNull() tells that case apart.
        return value(index).getBoolean(errors);
    }

    @Override
    public byte getByte(final int index) throws SQLException {
        return value(index).getByte(errors);
    }

    @Override
    public short getShort(final int index) throws SQLException {
        return value(index).getShort(errors);
    }

    @Override
    public int getInt(final int index) throws SQLException {
        return value(index).getInt(errors);
    }

    @Override
    public long getLong(final int index) throws SQLException {
        return value(index).getLong(errors);
    }

    @Override
    public float getFloat(final int index) throws SQLException {
        return value(index).getFloat(errors);
    }

    @Override
    public double getDouble(final int index) throws SQLException {
        return value(index).getDouble(errors);
    }

    @Override
    public BigDecimal getBigDecimal(final int index) throws SQLException {
        return value(index).getBigDecimal(errors);
    }

    @Override
    public byte[] getBytes(final int index) throws SQLException {
        // No CharsetConverter is passed for the byte reading.
        return value(index).getBytes(-1, null, errors);
    }

    @Override
    public Date getDate(final int index) throws SQLException {
        return value(index).getDate(0, errors);
    }

    @Override
    public Time getTime(final int index) throws SQLException {
        return value(index).getTime(0, errors);
    }

    @Override
    public Timestamp getTimestamp(final int index) throws SQLException {
        return value(index).getTimestamp(errors);
    }

    @Override
    public InputStream getAsciiStream(final int index) throws SQLException {
        // The three stream getters pass -1, this set's connection and errors, and false to the
        // value.
        return value(index).getAsciiStream(-1, connection, errors, false);
    }

    @Override
    public InputStream getBinaryStream(final int index) throws SQLException {
        return value(index).getBinaryStream(-1, connection, errors, false);
    }

    @Override
    public Reader getCharacterStream(final int index) throws SQLException {
        return value(index).getCharacterStream(-1, connection, errors, false);
    }

    @Override
    public Clob getClob(final int index) throws SQLException {
        // The value builds the Clob with this connection and error factory.
        return value(index).getClob(connection, errors);
    }

    @Override
    public String getNString(final int index) throws SQLException {
        // The N-variants delegate to the plain getters, so they read the same value the same way.
        return getString(index);
    }

    @Override
    public Reader getNCharacterStream(final int index) throws SQLException {
        return getCharacterStream(index);
    }

    @Override
    public BigDecimal getBigDecimal(final int index, final int scale) throws SQLException {
        final BigDecimal value = getBigDecimal(index);
        // Rounds half up to the requested scale: 2.345 at scale 2 gives 2.35, and a SQL NULL stays
        // null.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public Date getDate(final int index, final Calendar cal) throws SQLException {
        final BaseValue value = value(index);
        // A null Calendar falls back to the plain conversion; the time and timestamp overloads
        // below do the same.
        return cal == null ? value.getDate(0, errors) : value.getDate(0, cal, errors);
    }

    @Override
    public Time getTime(final int index, final Calendar cal) throws SQLException {
        final BaseValue value = value(index);
        return cal == null ? value.getTime(0, errors) : value.getTime(0, cal, errors);
    }

    @Override
    public Timestamp getTimestamp(final int index, final Calendar cal) throws SQLException {
        final BaseValue value = value(index);
        return cal == null ? value.getTimestamp(errors) : value.getTimestamp(cal, errors);
    }

    @Override
    public Object getObject(final int index) throws SQLException {
        final BaseValue value = value(index);
        // wasNull was just set by value(), so SQL NULL returns null without asking the value.
        return wasNull ? null : value.getObject();
    }

    @Override
    public Object getObject(final int index, final Map<String, Class<?>> map) throws SQLException {
        // A null or empty map is accepted and ignored; any entry raises error 8014.
        if (map != null && !map.isEmpty()) {
            throw unsupported("getObject with a type map");
        }
        return getObject(index);
    }

    @Override
    public <T> T getObject(final int index, final Class<T> type) throws SQLException {
        final Object result;
        // Known types go to their typed getter, so Integer.class on text "5" parses through
        // getInt.
        if (type == String.class) {
            result = getString(index);
        }
        else if (type == Boolean.class) {
            // Boxes the primitive result; for SQL NULL that is false or 0 until the final wasNull
            // test replaces it with null.
            result = getBoolean(index);
        }
        else if (type == Byte.class) {
            result = getByte(index);
        }
        else if (type == Short.class) {
            result = getShort(index);
        }
        else if (type == Integer.class) {
            result = getInt(index);
        }
        else if (type == Long.class) {
            result = getLong(index);
        }
        else if (type == Float.class) {
            result = getFloat(index);
        }
        else if (type == Double.class) {
            result = getDouble(index);
        }
        else if (type == BigDecimal.class) {
            result = getBigDecimal(index);
        }
        else if (type == byte[].class) {
            result = getBytes(index);
        }
        else if (type == Date.class) {
            result = getDate(index);
        }
        else if (type == Time.class) {
            result = getTime(index);
        }
        else if (type == Timestamp.class) {
            result = getTimestamp(index);
        }
        else if (type == LocalDate.class) {
            // The java.time types are converted from the java.sql value, and a null stays null.
            final Date date = getDate(index);
            result = date == null ? null : date.toLocalDate();
        }
        else if (type == LocalTime.class) {
            final Time time = getTime(index);
            result = time == null ? null : time.toLocalTime();
        }
        else if (type == LocalDateTime.class) {
            final Timestamp timestamp = getTimestamp(index);
            result = timestamp == null ? null : timestamp.toLocalDateTime();
        }
        else if (type == Clob.class) {
            result = getClob(index);
        }
        else if (type == InputStream.class) {
            result = getBinaryStream(index);
        }
        else if (type == Reader.class) {
            result = getCharacterStream(index);
        }
        else {
            // Other types are served only when getObject already returns an instance: asking
            // UUID.class for a text value raises error 6024.
            result = getObject(index);
            // A null type also raises error 6024 here, since none of the == tests above matched
            // it.
            if (type == null || result != null && !type.isInstance(result)) {
                throw errors.createException(6024);
            }
        }
        // Every branch above went through value(), so wasNull holds the state of this column.
        return wasNull ? null : type.cast(result);
    }

    @Override
    public String getString(final String label) throws SQLException {
        // Each label overload resolves the column first, so an unknown label raises error 8008
        // before any value is read.
        return getString(findColumn(label));
    }

    @Override
    public boolean getBoolean(final String label) throws SQLException {
        return getBoolean(findColumn(label));
    }

    @Override
    public byte getByte(final String label) throws SQLException {
        return getByte(findColumn(label));
    }

    @Override
    public short getShort(final String label) throws SQLException {
        return getShort(findColumn(label));
    }

    @Override
    public int getInt(final String label) throws SQLException {
        return getInt(findColumn(label));
    }

    @Override
    public long getLong(final String label) throws SQLException {
        return getLong(findColumn(label));
    }

    @Override
    public float getFloat(final String label) throws SQLException {
        return getFloat(findColumn(label));
    }

    @Override
    public double getDouble(final String label) throws SQLException {
        return getDouble(findColumn(label));
    }

    @Override
    public BigDecimal getBigDecimal(final String label) throws SQLException {
        return getBigDecimal(findColumn(label));
    }

    @Override
    public byte[] getBytes(final String label) throws SQLException {
        return getBytes(findColumn(label));
    }

    @Override
    public Date getDate(final String label) throws SQLException {
        return getDate(findColumn(label));
    }

    @Override
    public Time getTime(final String label) throws SQLException {
        return getTime(findColumn(label));
    }

    @Override
    public Timestamp getTimestamp(final String label) throws SQLException {
        return getTimestamp(findColumn(label));
    }

    @Override
    public InputStream getAsciiStream(final String label) throws SQLException {
        return getAsciiStream(findColumn(label));
    }

    @Override
    public InputStream getBinaryStream(final String label) throws SQLException {
        return getBinaryStream(findColumn(label));
    }

    @Override
    public Reader getCharacterStream(final String label) throws SQLException {
        return getCharacterStream(findColumn(label));
    }

    @Override
    public Clob getClob(final String label) throws SQLException {
        return getClob(findColumn(label));
    }

    @Override
    public String getNString(final String label) throws SQLException {
        return getNString(findColumn(label));
    }

    @Override
    public Reader getNCharacterStream(final String label) throws SQLException {
        return getNCharacterStream(findColumn(label));
    }

    @Override
    public Object getObject(final String label) throws SQLException {
        return getObject(findColumn(label));
    }

    @Override
    public BigDecimal getBigDecimal(final String label, final int scale) throws SQLException {
        return getBigDecimal(findColumn(label), scale);
    }

    @Override
    public Date getDate(final String label, final Calendar cal) throws SQLException {
        return getDate(findColumn(label), cal);
    }

    @Override
    public Time getTime(final String label, final Calendar cal) throws SQLException {
        return getTime(findColumn(label), cal);
    }

    @Override
    public Timestamp getTimestamp(final String label, final Calendar cal) throws SQLException {
        return getTimestamp(findColumn(label), cal);
    }

    @Override
    public Object getObject(final String label, final Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(label), map);
    }

    @Override
    public <T> T getObject(final String label, final Class<T> type) throws SQLException {
        return getObject(findColumn(label), type);
    }

    @Override
    public boolean previous() throws SQLException {
        // Every move checks scrollability first, so a forward-only set raises error 8011 and the
        // fetcher keeps its position.
        checkScroll();
        return fetcher.previous();
    }

    @Override
    public boolean first() throws SQLException {
        checkScroll();
        return fetcher.first();
    }

    @Override
    public boolean last() throws SQLException {
        checkScroll();
        return fetcher.last();
    }

    @Override
    public boolean absolute(final int row) throws SQLException {
        checkScroll();
        return fetcher.absolute(row);
    }

    @Override
    public boolean relative(final int rows) throws SQLException {
        checkScroll();
        return fetcher.relative(rows);
    }

    @Override
    public void beforeFirst() throws SQLException {
        checkScroll();
        fetcher.beforeFirst();
    }

    @Override
    public void afterLast() throws SQLException {
        checkScroll();
        fetcher.afterLast();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // The position tests need only an open set, so they work on forward-only sets too.
        checkOpen();
        return fetcher.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        checkOpen();
        return fetcher.isAfterLast();
    }

    @Override
    public boolean isFirst() throws SQLException {
        checkOpen();
        return fetcher.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        checkOpen();
        return fetcher.isLast();
    }

    @Override
    public int getRow() throws SQLException {
        checkOpen();
        // The row number comes from the fetcher.
        return fetcher.getRow();
    }

    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        checkOpen();
        // Values other than the three FETCH_ constants raise error 8017 with the value and
        // "fetchDirection": 42 fails here, while FETCH_REVERSE on a forward-only set passes this
        // test and then raises error 8011.
        if (direction != FETCH_FORWARD && direction != FETCH_REVERSE && direction != FETCH_UNKNOWN) {
            throw errors.createException(8017, new String[] { Integer.toString(direction), "fetchDirection" });
        }
        if (direction != FETCH_FORWARD && resultSetType == TYPE_FORWARD_ONLY) {
            throw errors.createException(8011);
        }
        fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        checkOpen();
        return fetchDirection;
    }

    @Override
    public void setFetchSize(final int rows) throws SQLException {
        checkOpen();
        // Zero is accepted; a negative count raises error 8017 with the value and "fetchSize".
        if (rows < 0) {
            throw errors.createException(8017, new String[] { Integer.toString(rows), "fetchSize" });
        }
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    @Override
    public int getType() throws SQLException {
        checkOpen();
        // Returns the type given to the constructor.
        return resultSetType;
    }

    @Override
    public int getConcurrency() throws SQLException {
        checkOpen();
        // Fixed to read-only, which matches the update methods below that all raise error 8014.
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        // Fixed to CLOSE_CURSORS_AT_COMMIT whatever was requested.
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public Statement getStatement() throws SQLException {
        checkOpen();
        return statement;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        // No warnings are kept at this level, so this is always null once the open check passes.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        // Nothing to clear; only the open check runs.
        checkOpen();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        checkOpen();
        // The three row-state tests are always false on an open set, since rows cannot be changed
        // through it.
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        checkOpen();
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        checkOpen();
        return false;
    }

    @Override
    public String getCursorName() throws SQLException {
        // Cursor names are not exposed; this raises error 8014 whether the set is open or closed.
        throw unsupported("getCursorName");
    }

    @Override
    public InputStream getUnicodeStream(final int index) throws SQLException {
        // The deprecated Unicode stream is not offered; getCharacterStream reads the same column
        // as characters.
        throw unsupported("getUnicodeStream");
    }

    @Override
    public InputStream getUnicodeStream(final String label) throws SQLException {
        throw unsupported("getUnicodeStream");
    }

    @Override
    public Ref getRef(final int index) throws SQLException {
        // References are not supported; both overloads raise error 8014.
        throw unsupported("getRef");
    }

    @Override
    public Ref getRef(final String label) throws SQLException {
        throw unsupported("getRef");
    }

    @Override
    public Blob getBlob(final int index) throws SQLException {
        // Blob is not offered, while getBytes and getBinaryStream read the same column.
        throw unsupported("getBlob");
    }

    @Override
    public Blob getBlob(final String label) throws SQLException {
        throw unsupported("getBlob");
    }

    @Override
    public Array getArray(final int index) throws SQLException {
        // Array values are not mapped; getString or getObject still reads the column.
        throw unsupported("getArray");
    }

    @Override
    public Array getArray(final String label) throws SQLException {
        throw unsupported("getArray");
    }

    @Override
    public URL getURL(final int index) throws SQLException {
        // URL values are not mapped; getString returns the text.
        throw unsupported("getURL");
    }

    @Override
    public URL getURL(final String label) throws SQLException {
        throw unsupported("getURL");
    }

    @Override
    public RowId getRowId(final int index) throws SQLException {
        // Row ids are not exposed.
        throw unsupported("getRowId");
    }

    @Override
    public RowId getRowId(final String label) throws SQLException {
        throw unsupported("getRowId");
    }

    @Override
    public NClob getNClob(final int index) throws SQLException {
        // NClob is refused while getClob works, unlike getNString and getNCharacterStream, which
        // do delegate.
        throw unsupported("getNClob");
    }

    @Override
    public NClob getNClob(final String label) throws SQLException {
        throw unsupported("getNClob");
    }

    @Override
    public SQLXML getSQLXML(final int index) throws SQLException {
        // SQLXML is not supported.
        throw unsupported("getSQLXML");
    }

    @Override
    public SQLXML getSQLXML(final String label) throws SQLException {
        throw unsupported("getSQLXML");
    }

    @Override
    public void insertRow() throws SQLException {
        // The insert-row methods raise error 8014 without an open check, so a closed set reports
        // 8014 here rather than 8006.
        throw unsupported("insertRow");
    }

    @Override
    public void updateRow() throws SQLException {
        // Row changes are refused the same way as the updateXxx setters.
        throw unsupported("updateRow");
    }

    @Override
    public void deleteRow() throws SQLException {
        throw unsupported("deleteRow");
    }

    @Override
    public void refreshRow() throws SQLException {
        // refreshRow raises error 8014 too, so rows can only be reread by moving the cursor.
        throw unsupported("refreshRow");
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw unsupported("cancelRowUpdates");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        // The insert row cannot be entered, and moveToCurrentRow below fails the same way.
        throw unsupported("moveToInsertRow");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw unsupported("moveToCurrentRow");
    }

    @Override
    public void updateNull(final int index) throws SQLException {
        // No update method checks the index, the open flag or the label, so every call raises the
        // same error 8014 with the method's name.
        throw unsupported("updateNull");
    }

    @Override
    public void updateNull(final String label) throws SQLException {
        // A label overload skips findColumn, so even an unknown label gets error 8014 rather than
        // 8008.
        throw unsupported("updateNull");
    }

    @Override
    public void updateBoolean(final int index, final boolean x) throws SQLException {
        // The primitive update overloads fail identically for index and label.
        throw unsupported("updateBoolean");
    }

    @Override
    public void updateBoolean(final String label, final boolean x) throws SQLException {
        throw unsupported("updateBoolean");
    }

    @Override
    public void updateByte(final int index, final byte x) throws SQLException {
        throw unsupported("updateByte");
    }

    @Override
    public void updateByte(final String label, final byte x) throws SQLException {
        throw unsupported("updateByte");
    }

    @Override
    public void updateShort(final int index, final short x) throws SQLException {
        throw unsupported("updateShort");
    }

    @Override
    public void updateShort(final String label, final short x) throws SQLException {
        throw unsupported("updateShort");
    }

    @Override
    public void updateInt(final int index, final int x) throws SQLException {
        throw unsupported("updateInt");
    }

    @Override
    public void updateInt(final String label, final int x) throws SQLException {
        throw unsupported("updateInt");
    }

    @Override
    public void updateLong(final int index, final long x) throws SQLException {
        throw unsupported("updateLong");
    }

    @Override
    public void updateLong(final String label, final long x) throws SQLException {
        throw unsupported("updateLong");
    }

    @Override
    public void updateFloat(final int index, final float x) throws SQLException {
        throw unsupported("updateFloat");
    }

    @Override
    public void updateFloat(final String label, final float x) throws SQLException {
        throw unsupported("updateFloat");
    }

    @Override
    public void updateDouble(final int index, final double x) throws SQLException {
        throw unsupported("updateDouble");
    }

    @Override
    public void updateDouble(final String label, final double x) throws SQLException {
        throw unsupported("updateDouble");
    }

    @Override
    public void updateBigDecimal(final int index, final BigDecimal x) throws SQLException {
        throw unsupported("updateBigDecimal");
    }

    @Override
    public void updateBigDecimal(final String label, final BigDecimal x) throws SQLException {
        throw unsupported("updateBigDecimal");
    }

    @Override
    public void updateString(final int index, final String x) throws SQLException {
        throw unsupported("updateString");
    }

    @Override
    public void updateString(final String label, final String x) throws SQLException {
        throw unsupported("updateString");
    }

    @Override
    public void updateBytes(final int index, final byte[] x) throws SQLException {
        throw unsupported("updateBytes");
    }

    @Override
    public void updateBytes(final String label, final byte[] x) throws SQLException {
        throw unsupported("updateBytes");
    }

    @Override
    public void updateDate(final int index, final Date x) throws SQLException {
        throw unsupported("updateDate");
    }

    @Override
    public void updateDate(final String label, final Date x) throws SQLException {
        throw unsupported("updateDate");
    }

    @Override
    public void updateTime(final int index, final Time x) throws SQLException {
        throw unsupported("updateTime");
    }

    @Override
    public void updateTime(final String label, final Time x) throws SQLException {
        throw unsupported("updateTime");
    }

    @Override
    public void updateTimestamp(final int index, final Timestamp x) throws SQLException {
        throw unsupported("updateTimestamp");
    }

    @Override
    public void updateTimestamp(final String label, final Timestamp x) throws SQLException {
        throw unsupported("updateTimestamp");
    }

    @Override
    public void updateAsciiStream(final int index, final InputStream x, final int length) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(final String label, final InputStream x, final int length) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(final int index, final InputStream x, final int length) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(final String label, final InputStream x, final int length) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(final int index, final Reader x, final int length) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(final String label, final Reader x, final int length) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateObject(final int index, final Object x, final int scaleOrLength) throws SQLException {
        throw unsupported("updateObject");
    }

    @Override
    public void updateObject(final String label, final Object x, final int scaleOrLength) throws SQLException {
        throw unsupported("updateObject");
    }

    @Override
    public void updateObject(final int index, final Object x) throws SQLException {
        throw unsupported("updateObject");
    }

    @Override
    public void updateObject(final String label, final Object x) throws SQLException {
        throw unsupported("updateObject");
    }

    @Override
    public void updateRef(final int index, final Ref x) throws SQLException {
        throw unsupported("updateRef");
    }

    @Override
    public void updateRef(final String label, final Ref x) throws SQLException {
        throw unsupported("updateRef");
    }

    @Override
    public void updateBlob(final int index, final Blob x) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateBlob(final String label, final Blob x) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateClob(final int index, final Clob x) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateClob(final String label, final Clob x) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateArray(final int index, final Array x) throws SQLException {
        throw unsupported("updateArray");
    }

    @Override
    public void updateArray(final String label, final Array x) throws SQLException {
        throw unsupported("updateArray");
    }

    @Override
    public void updateRowId(final int index, final RowId x) throws SQLException {
        throw unsupported("updateRowId");
    }

    @Override
    public void updateRowId(final String label, final RowId x) throws SQLException {
        throw unsupported("updateRowId");
    }

    @Override
    public void updateNString(final int index, final String x) throws SQLException {
        throw unsupported("updateNString");
    }

    @Override
    public void updateNString(final String label, final String x) throws SQLException {
        throw unsupported("updateNString");
    }

    @Override
    public void updateNClob(final int index, final NClob x) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateNClob(final String label, final NClob x) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateSQLXML(final int index, final SQLXML x) throws SQLException {
        throw unsupported("updateSQLXML");
    }

    @Override
    public void updateSQLXML(final String label, final SQLXML x) throws SQLException {
        throw unsupported("updateSQLXML");
    }

    @Override
    public void updateNCharacterStream(final int index, final Reader x, final long length) throws SQLException {
        throw unsupported("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(final String label, final Reader x, final long length) throws SQLException {
        throw unsupported("updateNCharacterStream");
    }

    @Override
    public void updateAsciiStream(final int index, final InputStream x, final long length) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(final String label, final InputStream x, final long length) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(final int index, final InputStream x, final long length) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(final String label, final InputStream x, final long length) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(final int index, final Reader x, final long length) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(final String label, final Reader x, final long length) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateBlob(final int index, final InputStream x, final long length) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateBlob(final String label, final InputStream x, final long length) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateClob(final int index, final Reader x, final long length) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateClob(final String label, final Reader x, final long length) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateNClob(final int index, final Reader x, final long length) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateNClob(final String label, final Reader x, final long length) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateNCharacterStream(final int index, final Reader x) throws SQLException {
        throw unsupported("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(final String label, final Reader x) throws SQLException {
        throw unsupported("updateNCharacterStream");
    }

    @Override
    public void updateAsciiStream(final int index, final InputStream x) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(final String label, final InputStream x) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(final int index, final InputStream x) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(final String label, final InputStream x) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(final int index, final Reader x) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(final String label, final Reader x) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateBlob(final int index, final InputStream x) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateBlob(final String label, final InputStream x) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateClob(final int index, final Reader x) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateClob(final String label, final Reader x) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateNClob(final int index, final Reader x) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateNClob(final String label, final Reader x) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // Succeeds only when the set already is the requested type; anything else raises error
        // 8014 with "unwrap to" and the class name.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw unsupported("unwrap to " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        // True exactly when unwrap would succeed.
        return iface.isInstance(this);
    }
}
