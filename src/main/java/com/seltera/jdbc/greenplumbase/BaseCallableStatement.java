/*
 * Implements JDBC Statement, PreparedStatement and CallableStatement over one engine object. A
 * statement built without SQL takes SQL per call; one built with SQL parses and prepares it at
 * once and then binds values into a single ParameterSet of input and output slots. Each execution
 * marks results pending, and nextResult asks the engine's processResults for each state, building
 * a BaseResultSet or recording an update count. closeResults drains what the caller left unread
 * before the next run or close. Batches queue parameter copies or parsed SQL and go to the
 * engine's executeBatch, or, for prepared INSERTs without native batching, run as multi-row
 * inserts.
 */
package com.seltera.jdbc.greenplumbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The JDBC face of one statement. It translates escapes, parses the SQL and drives its
 * BaseImplStatement: prepare, execute, processResults, result columns and row fetchers, batches.
 */
public class BaseCallableStatement implements CallableStatement {

    private final BaseConnection connection;
    /**
     * Owns the parsed SQL, the parameter sets, maxRows and the warning context; every execution
     * path in this class goes through it.
     */
    private final BaseImplStatement impl;
    private final ErrorFactory errors;
    /**
     * The constructor turns TYPE_SCROLL_SENSITIVE into TYPE_SCROLL_INSENSITIVE, so this never
     * holds the sensitive type; nextResult picks the row fetcher kind from it.
     */
    private final int resultSetType;
    /**
     * True when the constructor got SQL; checkPrepared uses it to keep the SQL-argument methods
     * and the parameter methods apart.
     */
    private final boolean prepared;
    /**
     * The single bound set of a prepared statement, null for a plain one. The engine sees it as a
     * one-element list except while executeBatch runs.
     */
    private ParameterSet parameters;
    /**
     * Parameter sets queued by addBatch(); executeBatch empties this in its finally block whether
     * it succeeds or throws.
     */
    private final List<ParameterSet> batchSets = new ArrayList<ParameterSet>();
    /**
     * SQL queued by addBatch(String), already parsed and escape-translated when added.
     */
    private final List<ParsedSql> batchSql = new ArrayList<ParsedSql>();
    /**
     * Current result from nextResult; null when the current result is an update count or none is
     * left.
     */
    private BaseResultSet resultSet;
    /**
     * -1 whenever the current result is not an update count, which is what getUpdateCount reports
     * after the results end.
     */
    private int updateCount = -1;
    /**
     * True from run until processResults returns state 1 or throws; while it is true the engine
     * still has results of this execution to hand out.
     */
    private boolean pending;
    private boolean closed;
    private boolean escapeProcessing = true;
    /**
     * Set by out on every output read and returned by wasNull.
     */
    private boolean wasNull;
    private boolean poolable;
    private int fetchSize;
    private int fetchDirection = ResultSet.FETCH_FORWARD;
    /**
     * setQueryTimeout accepts only 0, so this stays 0.
     */
    private int queryTimeout;

    public BaseCallableStatement(final BaseConnection connection, final BaseImplStatement impl, final int resultSetType, final String sql)
        throws SQLException {
        this.connection = connection;
        this.impl = impl;
        this.errors = connection.getErrorFactory();
        this.resultSetType = resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE ? ResultSet.TYPE_SCROLL_INSENSITIVE : resultSetType;
        // With SQL, the statement is parsed, given a ParameterSet sized to the placeholder count
        // as the engine's only set, and prepared at once, so setter indexes are checked against
        // that count from the start. Without SQL no engine call is made here.
        this.prepared = sql != null;
        if (prepared) {
            impl.prepareForSql(parse(sql));
            parameters = new ParameterSet(impl.parsedSql.getParameterCount());
            // The engine always receives sets as a list; the one-element list is rebuilt after
            // each batch and before each execute().
            impl.parameterSets = Collections.singletonList(parameters);
            impl.prepare(parameters);
        }
    }

    private ParsedSql parse(final String sql) throws SQLException {
        // escapeProcessing is read when SQL is parsed, so setEscapeProcessing affects only SQL
        // parsed later. A prepared statement's SQL is parsed in the constructor, before that
        // setter can run, so it is always translated. SQL in which the translator finds a
        // procedure call gets statement type 3, which execute() checks.
        if (!escapeProcessing) {
            return new ParsedSql(sql);
        }
        final BaseEscapeTranslator translator = impl.baseConnection.createEscapeTranslator();
        translator.statement = impl;
        translator.exceptions = errors;
        final String translated = translator.translate(sql);
        return translator.hasProcedureCall() ? new ParsedSql(translated, 3) : new ParsedSql(translated);
    }

    /**
     * The statement's own closed flag is tested before the connection's, so a closed statement on
     * a closed connection reports the statement error.
     */
    private void checkOpen() throws SQLException {
        if (closed) {
            throw errors.createException(8005);
        }
        if (connection.isClosed()) {
            throw errors.createException(8004);
        }
    }

    private SQLException unsupported(final String what) {
        return errors.createException(8014, new String[] { what });
    }

    /**
     * Closes the open result set, then drains the rest of the current execution: state 1 ends the
     * loop, state 2 has its rows skipped through a forward fetcher, and any other state is passed
     * over. An SQLException while draining only clears pending, so the next execute or close can
     * proceed.
     */
    private void closeResults() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
        updateCount = -1;
        try {
            while (pending) {
                final int state = impl.processResults();
                if (state == 1) {
                    pending = false;
                }
                else if (state == 2) {
                    impl.createRowFetcher(1).skipToEnd();
                }
            }
        }
        catch (final SQLException e) {
            // an error of a result the application left unread ends the response; it is not reported
            pending = false;
        }
    }

    /**
     * Records the SQL text on the connection, clears warnings from earlier runs, executes, and
     * marks results pending before fetching the first one. What execute() returns comes from
     * nextResult: true only when the first result is a row set.
     */
    private boolean run() throws SQLException {
        impl.baseConnection.statementText = impl.parsedSql.getSql();
        impl.context.clearWarnings();
        impl.execute();
        pending = true;
        return nextResult();
    }

    /**
     * Clears the current result, then maps the engine's next state. State 1 ends pending and
     * returns false; state 3 stores getUpdateCount and returns false with pending still set, so
     * more results may follow. Any other state builds a result set over row fetcher kind 1 for
     * forward-only or 2 otherwise, limited by maxRows. Once pending is false it returns false at
     * once with updateCount -1, the JDBC sign that results are used up.
     */
    private boolean nextResult() throws SQLException {
        resultSet = null;
        updateCount = -1;
        if (!pending) {
            return false;
        }
        final int state;
        try {
            state = impl.processResults();
        }
        catch (final SQLException e) {
            // An error ends this execution's results, so getMoreResults and closeResults do not
            // ask the engine again.
            pending = false;
            throw e;
        }
        if (state == 1) {
            pending = false;
            return false;
        }
        if (state == 3) {
            updateCount = impl.getUpdateCount();
            return false;
        }
        final RowFetcher fetcher = impl.createRowFetcher(resultSetType == ResultSet.TYPE_FORWARD_ONLY ? 1 : 2);
        fetcher.limitRows(impl.maxRows);
        resultSet = new BaseResultSet(this, impl.getResultColumns(null), fetcher, resultSetType, connection);
        return true;
    }

    /**
     * With wanted true only a prepared statement may call, with false only a plain one; either way
     * the statement and connection must be open.
     */
    private void checkPrepared(final boolean wanted) throws SQLException {
        checkOpen();
        if (prepared != wanted) {
            throw unsupported(wanted ? "This method on a plain statement" : "An SQL argument on a prepared statement");
        }
    }

    // ---- Statement

    @Override
    public boolean execute(final String sql) throws SQLException {
        checkPrepared(false);
        // Results of the previous execution are drained before the engine takes new SQL.
        closeResults();
        impl.prepareForSql(parse(sql));
        // A plain statement has no ParameterSet, so the engine is given none.
        impl.parameterSets = null;
        return run();
    }

    @Override
    public ResultSet executeQuery(final String sql) throws SQLException {
        // execute returns true only for a row set first; an update count or no result raises an
        // error rather than returning null.
        if (!execute(sql)) {
            throw errors.createException(8012);
        }
        return resultSet;
    }

    @Override
    public int executeUpdate(final String sql) throws SQLException {
        // A row set first is an error here. The count is clamped at 0, so a statement whose first
        // result is neither rows nor a count (updateCount -1) returns 0.
        if (execute(sql)) {
            throw errors.createException(8013);
        }
        return Math.max(updateCount, 0);
    }

    @Override
    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
        // Only NO_GENERATED_KEYS is accepted; every other generated-keys overload and
        // getGeneratedKeys throw the unsupported error.
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw unsupported("Generated keys");
        }
        return execute(sql);
    }

    @Override
    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        throw unsupported("Generated keys");
    }

    @Override
    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
        throw unsupported("Generated keys");
    }

    @Override
    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw unsupported("Generated keys");
        }
        return executeUpdate(sql);
    }

    @Override
    public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException {
        throw unsupported("Generated keys");
    }

    @Override
    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
        throw unsupported("Generated keys");
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw unsupported("Generated keys");
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        // Returns the current result without advancing; null after an update count or when results
        // are used up.
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        checkOpen();
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        checkOpen();
        // The result set is closed here but cleared by nextResult, which nulls it first.
        if (resultSet != null) {
            resultSet.close();
        }
        return nextResult();
    }

    @Override
    public boolean getMoreResults(final int current) throws SQLException {
        // The current flag is ignored: the current result set is always closed, as in the
        // no-argument form.
        return getMoreResults();
    }

    @Override
    public void addBatch(final String sql) throws SQLException {
        checkPrepared(false);
        // Parsing happens now, so each entry uses the escapeProcessing setting in force when it is
        // added.
        batchSql.add(parse(sql));
    }

    @Override
    public void clearBatch() throws SQLException {
        checkOpen();
        // Only one of the two queues is filled for a given statement, but both are cleared.
        batchSql.clear();
        batchSets.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // Drains earlier results and returns an empty array for an empty queue without running
        // anything. A prepared statement hands the engine its queued sets; without native batching
        // a multi-row INSERT is tried first and its counts are returned directly, skipping the
        // SUCCESS_NO_INFO step. A plain statement's queued SQL becomes one combined ParsedSql. The
        // finally block empties both queues and restores the single live set, so a failed batch is
        // not replayed and later execute() calls see current bindings.
        checkOpen();
        closeResults();
        int[] counts;
        try {
            if (prepared) {
                if (batchSets.isEmpty()) {
                    return new int[0];
                }
                impl.parameterSets = batchSets;
                if (!impl.usesNativeBatch()) {
                    counts = executeMultiRowInsert();
                    if (counts != null) {
                        return counts;
                    }
                }
            }
            else {
                if (batchSql.isEmpty()) {
                    return new int[0];
                }
                // The copy keeps the clear of batchSql in the finally block from changing the list
                // handed to ParsedSql.
                impl.prepareForSql(new ParsedSql(new ArrayList<ParsedSql>(batchSql)));
                impl.parameterSets = null;
            }
            impl.executeBatch();
            counts = impl.getBatchUpdateCounts();
        }
        finally {
            batchSql.clear();
            batchSets.clear();
            impl.parameterSets = prepared ? Collections.singletonList(parameters) : null;
        }
        // When the engine gives no per-statement counts, each entry becomes SUCCESS_NO_INFO.
        if (!impl.returnsBatchUpdateCounts()) {
            Arrays.fill(counts, Statement.SUCCESS_NO_INFO);
        }
        return counts;
    }

    /**
     * Runs the batch of an INSERT as multi-row inserts of at most getMaxParameterCount()
     * parameters each; returns null when the INSERT has no VALUES group to repeat.
     */
    private int[] executeMultiRowInsert() throws SQLException {
        final int size = batchSets.size();
        final int width = parameters.size();
        // With no parameters, or SQL that buildMultiRowInsert cannot widen, null sends
        // executeBatch on to the engine's own batch path.
        if (width == 0 || impl.parsedSql.buildMultiRowInsert(1) == null) {
            return null;
        }
        // Each chunk holds as many whole rows as fit under the engine's parameter limit, but at
        // least one. Example: a limit of 1000 with 3 parameters per row gives 333 rows per
        // statement, so 700 queued rows run as chunks of 333, 333 and 34.
        final int rowsPerStatement = Math.max(1, impl.getMaxParameterCount() / width);
        final int[] counts = new int[size];
        for (int start = 0; start < size; start += rowsPerStatement) {
            final int rows = Math.min(rowsPerStatement, size - start);
            // Each chunk is a new prepared statement on its own engine from newEngine, built from
            // SQL with one VALUES group per row and prepared by its constructor.
            final BaseCallableStatement chunk = new BaseCallableStatement(connection, connection.newEngine(),
                ResultSet.TYPE_FORWARD_ONLY, impl.parsedSql.buildMultiRowInsert(rows));
            try {
                for (int row = 0; row < rows; ++row) {
                    // Row r's slots go to positions r*width onward: with width 3 the second row
                    // fills slots 3 to 5. arraycopy copies the slot references, not the slots.
                    System.arraycopy(batchSets.get(start + row).inputs, 0, chunk.parameters.inputs, row * width, width);
                }
                final int total = chunk.executeUpdate();
                // If the chunk's total equals its row count each row gets 1; otherwise the split
                // across rows is unknown and the chunk's rows get SUCCESS_NO_INFO.
                Arrays.fill(counts, start, start + rows, total == rows ? 1 : Statement.SUCCESS_NO_INFO);
            }
            catch (final SQLException e) {
                // The exception carries counts only for the rows of chunks that finished, the
                // first start entries; the failing chunk and later ones are left out.
                throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), Arrays.copyOf(counts, start), e);
            }
            finally {
                // The chunk is closed even when its execution throws.
                chunk.close();
            }
        }
        return counts;
    }

    @Override
    public void close() throws SQLException {
        // A second close returns at once. Results and the engine statement are closed only while
        // the connection is open; closed is set in finally, so the statement counts as closed even
        // if that cleanup throws.
        if (closed) {
            return;
        }
        try {
            if (!connection.isClosed()) {
                closeResults();
                impl.closeStatement();
            }
        }
        finally {
            closed = true;
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // No open check, so this answers after close as well.
        return closed;
    }

    @Override
    public void cancel() throws SQLException {
        checkOpen();
        // Passes the request to the engine for whatever it is running.
        impl.cancel();
    }

    @Override
    public int getMaxRows() throws SQLException {
        checkOpen();
        return impl.maxRows;
    }

    @Override
    public void setMaxRows(final int max) throws SQLException {
        checkOpen();
        // Negative values are rejected. The limit applies from the next result set, since
        // nextResult reads maxRows when it builds the fetcher.
        if (max < 0) {
            throw errors.createException(8017, new String[] { String.valueOf(max), "maxRows" });
        }
        impl.maxRows = max;
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        checkOpen();
        return 0;
    }

    @Override
    public void setMaxFieldSize(final int max) throws SQLException {
        // Only 0 is accepted, the value getMaxFieldSize always reports.
        if (max != 0) {
            throw unsupported("A maximum field size");
        }
    }

    @Override
    public void setEscapeProcessing(final boolean enable) throws SQLException {
        checkOpen();
        escapeProcessing = enable;
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(final int seconds) throws SQLException {
        checkOpen();
        if (seconds != 0) {
            throw unsupported("A query timeout");
        }
        queryTimeout = seconds;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        // Warnings are kept in the engine's context, and run clears them at each execution.
        return impl.context.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
        impl.context.clearWarnings();
    }

    @Override
    public void setCursorName(final String name) throws SQLException {
        throw unsupported("setCursorName");
    }

    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        checkOpen();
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
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        checkOpen();
        // Result sets from this statement are always reported as read-only, and holdability is
        // always reported as held over commit.
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetType() throws SQLException {
        checkOpen();
        return resultSetType;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        checkOpen();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public Connection getConnection() throws SQLException {
        checkOpen();
        return connection;
    }

    @Override
    public void setPoolable(final boolean poolable) throws SQLException {
        checkOpen();
        this.poolable = poolable;
    }

    @Override
    public boolean isPoolable() throws SQLException {
        checkOpen();
        return poolable;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw unsupported("closeOnCompletion");
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        checkOpen();
        return false;
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped; any other interface raises the unsupported
        // error.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw unsupported("unwrap to " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    // ---- PreparedStatement

    @Override
    public boolean execute() throws SQLException {
        checkPrepared(true);
        // Results of the previous execution are drained first, and the engine gets the current set
        // as its only set again.
        closeResults();
        impl.parameterSets = Collections.singletonList(parameters);
        // Type 3 is the mark parse gives SQL whose escape translation found a procedure call; such
        // parameters are resolved against the procedure before running.
        if (impl.parsedSql.getStatementType() == 3) {
            impl.resolveProcedureParameters(parameters);
        }
        return run();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        if (!execute()) {
            throw errors.createException(8012);
        }
        return resultSet;
    }

    @Override
    public int executeUpdate() throws SQLException {
        if (execute()) {
            throw errors.createException(8013);
        }
        return Math.max(updateCount, 0);
    }

    @Override
    public void addBatch() throws SQLException {
        checkPrepared(true);
        // Queues a new ParameterSet built from the current bindings; parameters itself stays bound
        // for the next row.
        batchSets.add(new ParameterSet(parameters));
    }

    @Override
    public void clearParameters() throws SQLException {
        checkPrepared(true);
        // Only inputs are cleared; output slots from registerOutParameter stay registered.
        Arrays.fill(parameters.inputs, null);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkPrepared(true);
        // Columns come from the prepared engine without executing; null when the engine has no
        // result columns to report.
        final ColumnList columns = impl.getResultColumns(null);
        return columns == null ? null : new BaseResultSetMetaData(columns);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        checkPrepared(true);
        // Built over the current set, so it describes the placeholder count found at prepare time.
        return new BaseParameterMetaData(parameters, errors);
    }

    private void set(final int index, final int sqlType, final int typeCode, final Object value) throws SQLException {
        // Shared by every indexed setter: the 1-based index is checked against the placeholder
        // count, and the slot is replaced with a new ParameterSlot holding the JDBC type and a
        // ParameterValue tagged with the type code. Example: setInt(2, 7) fills inputs[1] with
        // INTEGER, code 4 and the value 7.
        checkPrepared(true);
        if (index < 1 || index > parameters.size()) {
            throw errors.createException(8009, new String[] { String.valueOf(index) });
        }
        parameters.inputs[index - 1] = new ParameterSlot(sqlType, new ParameterValue(connection, typeCode, value));
    }

    private static int typeCodeFor(final int sqlType) {
        // Gives setNull the type code the scalar setters pass for the same JDBC type: FLOAT and
        // DOUBLE share one code, the binary types another, BIT and BOOLEAN another. Any other
        // type, NULL, VARCHAR and OTHER included, falls to 10, the code setString uses.
        switch (sqlType) {
            case Types.TINYINT:
                return 1;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return 2;
            case Types.SMALLINT:
                return 3;
            case Types.INTEGER:
                return 4;
            case Types.BIGINT:
                return 5;
            case Types.REAL:
                return 6;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 7;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 8;
            case Types.BIT:
            case Types.BOOLEAN:
                return 9;
            case Types.DATE:
                return 11;
            case Types.TIME:
                return 12;
            case Types.TIMESTAMP:
                return 13;
            default:
                return 10;
        }
    }

    @Override
    public void setNull(final int index, final int sqlType) throws SQLException {
        set(index, sqlType, typeCodeFor(sqlType), null);
    }

    @Override
    public void setNull(final int index, final int sqlType, final String typeName) throws SQLException {
        // The type name is ignored.
        setNull(index, sqlType);
    }

    @Override
    public void setBoolean(final int index, final boolean x) throws SQLException {
        set(index, Types.BOOLEAN, 9, x);
    }

    @Override
    public void setByte(final int index, final byte x) throws SQLException {
        set(index, Types.TINYINT, 1, x);
    }

    @Override
    public void setShort(final int index, final short x) throws SQLException {
        set(index, Types.SMALLINT, 3, x);
    }

    @Override
    public void setInt(final int index, final int x) throws SQLException {
        set(index, Types.INTEGER, 4, x);
    }

    @Override
    public void setLong(final int index, final long x) throws SQLException {
        set(index, Types.BIGINT, 5, x);
    }

    @Override
    public void setFloat(final int index, final float x) throws SQLException {
        set(index, Types.REAL, 6, x);
    }

    @Override
    public void setDouble(final int index, final double x) throws SQLException {
        set(index, Types.DOUBLE, 7, x);
    }

    @Override
    public void setBigDecimal(final int index, final BigDecimal x) throws SQLException {
        set(index, Types.NUMERIC, 8, x);
    }

    @Override
    public void setString(final int index, final String x) throws SQLException {
        set(index, Types.VARCHAR, 10, x);
    }

    @Override
    public void setNString(final int index, final String x) throws SQLException {
        // National strings are bound exactly as ordinary strings.
        setString(index, x);
    }

    @Override
    public void setBytes(final int index, final byte[] x) throws SQLException {
        set(index, Types.VARBINARY, 2, x);
    }

    @Override
    public void setDate(final int index, final Date x) throws SQLException {
        set(index, Types.DATE, 11, x);
    }

    @Override
    public void setTime(final int index, final Time x) throws SQLException {
        set(index, Types.TIME, 12, x);
    }

    @Override
    public void setTimestamp(final int index, final Timestamp x) throws SQLException {
        set(index, Types.TIMESTAMP, 13, x);
    }

    @Override
    public void setBinaryStream(final int index, final InputStream x, final int length) throws SQLException {
        // The int length is widened and handled by the long form.
        setBinaryStream(index, x, (long) length);
    }

    @Override
    public void setBinaryStream(final int index, final InputStream x, final long length) throws SQLException {
        set(index, Types.LONGVARBINARY, 14, x == null ? null : new SizedInputStream(x, length));
    }

    @Override
    public void setBinaryStream(final int index, final InputStream x) throws SQLException {
        set(index, Types.LONGVARBINARY, 14, x);
    }

    /**
     * Reads a character stream into one String. A negative length reads to end of stream;
     * otherwise reading stops after length chars or at end of stream, whichever comes first, each
     * read asking for at most the chars still needed. Example: length 5000 reads 4096, then 904.
     * Length 0 gives an empty string without reading, and a null reader gives null, so the setters
     * below bind a null value.
     */
    private String readText(final Reader reader, final long length) throws SQLException {
        if (reader == null) {
            return null;
        }
        final StringBuilder text = new StringBuilder();
        final char[] chunk = new char[4096];
        try {
            int n;
            while ((length < 0 || text.length() < length)
                && (n = reader.read(chunk, 0, length < 0 ? chunk.length : (int) Math.min(chunk.length, length - text.length()))) != -1) {
                text.append(chunk, 0, n);
            }
        }
        catch (final IOException e) {
            // I/O failures surface as SQLException from the setter that called this.
            throw errors.convert(e);
        }
        return text.toString();
    }

    @Override
    public void setCharacterStream(final int index, final Reader reader, final int length) throws SQLException {
        // The text is read completely now, so the parameter holds a plain string and the reader is
        // not used after this call.
        setString(index, readText(reader, length));
    }

    @Override
    public void setCharacterStream(final int index, final Reader reader, final long length) throws SQLException {
        setString(index, readText(reader, length));
    }

    @Override
    public void setCharacterStream(final int index, final Reader reader) throws SQLException {
        setString(index, readText(reader, -1));
    }

    @Override
    public void setAsciiStream(final int index, final InputStream x, final int length) throws SQLException {
        setAsciiStream(index, x, (long) length);
    }

    @Override
    public void setAsciiStream(final int index, final InputStream x, final long length) throws SQLException {
        // Bytes are decoded as US-ASCII, one char per byte, so the length counts bytes and
        // characters alike; the result is bound as a string.
        setString(index, x == null ? null : readText(new java.io.InputStreamReader(x, StandardCharsets.US_ASCII), length));
    }

    @Override
    public void setAsciiStream(final int index, final InputStream x) throws SQLException {
        // -1 reads the stream to its end.
        setAsciiStream(index, x, -1L);
    }

    @Override
    public void setObject(final int index, final Object x) throws SQLException {
        // Dispatches on the runtime class in the order shown. Null goes to setNull with
        // Types.NULL, and any class not listed, such as java.util.Date or Character, is bound as
        // its toString text.
        if (x == null) {
            setNull(index, Types.NULL);
        }
        else if (x instanceof String) {
            setString(index, (String) x);
        }
        else if (x instanceof Integer) {
            setInt(index, (Integer) x);
        }
        else if (x instanceof Long) {
            setLong(index, (Long) x);
        }
        else if (x instanceof Short) {
            setShort(index, (Short) x);
        }
        else if (x instanceof Byte) {
            setByte(index, (Byte) x);
        }
        else if (x instanceof Double) {
            setDouble(index, (Double) x);
        }
        else if (x instanceof Float) {
            setFloat(index, (Float) x);
        }
        else if (x instanceof BigDecimal) {
            setBigDecimal(index, (BigDecimal) x);
        }
        else if (x instanceof Boolean) {
            setBoolean(index, (Boolean) x);
        }
        else if (x instanceof byte[]) {
            setBytes(index, (byte[]) x);
        }
        else if (x instanceof Date) {
            setDate(index, (Date) x);
        }
        else if (x instanceof Time) {
            setTime(index, (Time) x);
        }
        else if (x instanceof Timestamp) {
            setTimestamp(index, (Timestamp) x);
        }
        else if (x instanceof InputStream) {
            setBinaryStream(index, (InputStream) x);
        }
        else if (x instanceof Reader) {
            setCharacterStream(index, (Reader) x);
        }
        else {
            setString(index, x.toString());
        }
    }

    @Override
    public void setObject(final int index, final Object x, final int targetSqlType) throws SQLException {
        setObject(index, x);
        if (x != null) {
            // setObject has already checked the index, so index - 1 is in range here.
            parameters.inputs[index - 1].sqlType = targetSqlType;
        }
        else {
            setNull(index, targetSqlType);
        }
    }

    @Override
    public void setObject(final int index, final Object x, final int targetSqlType, final int scaleOrLength) throws SQLException {
        // The scale or length argument is ignored.
        setObject(index, x, targetSqlType);
    }

    @Override
    public void setDate(final int index, final Date x, final Calendar cal) throws SQLException {
        // The Calendar forms of the date and time setters are refused; the forms without Calendar
        // are accepted.
        throw unsupported("A calendar argument");
    }

    @Override
    public void setTime(final int index, final Time x, final Calendar cal) throws SQLException {
        throw unsupported("A calendar argument");
    }

    @Override
    public void setTimestamp(final int index, final Timestamp x, final Calendar cal) throws SQLException {
        throw unsupported("A calendar argument");
    }

    @Override
    public void setUnicodeStream(final int index, final InputStream x, final int length) throws SQLException {
        // This setter and the Ref, Blob, Clob, Array, URL, RowId, NCharacterStream, NClob and
        // SQLXML setters below throw without binding anything.
        throw unsupported("setUnicodeStream");
    }

    @Override
    public void setRef(final int index, final Ref x) throws SQLException {
        throw unsupported("setRef");
    }

    @Override
    public void setBlob(final int index, final Blob x) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setBlob(final int index, final InputStream x, final long length) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setBlob(final int index, final InputStream x) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setClob(final int index, final Clob x) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setClob(final int index, final Reader x, final long length) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setClob(final int index, final Reader x) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setArray(final int index, final Array x) throws SQLException {
        throw unsupported("setArray");
    }

    @Override
    public void setURL(final int index, final URL x) throws SQLException {
        throw unsupported("setURL");
    }

    @Override
    public void setRowId(final int index, final RowId x) throws SQLException {
        throw unsupported("setRowId");
    }

    @Override
    public void setNCharacterStream(final int index, final Reader x, final long length) throws SQLException {
        throw unsupported("setNCharacterStream");
    }

    @Override
    public void setNCharacterStream(final int index, final Reader x) throws SQLException {
        throw unsupported("setNCharacterStream");
    }

    @Override
    public void setNClob(final int index, final NClob x) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setNClob(final int index, final Reader x, final long length) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setNClob(final int index, final Reader x) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setSQLXML(final int index, final SQLXML x) throws SQLException {
        throw unsupported("setSQLXML");
    }

    // ---- CallableStatement

    @Override
    public void registerOutParameter(final int index, final int sqlType) throws SQLException {
        // Input and output slots share index positions, so the same 1-based range check applies.
        // The slot records the expected JDBC type and starts with no value.
        checkPrepared(true);
        if (index < 1 || index > parameters.size()) {
            throw errors.createException(8009, new String[] { String.valueOf(index) });
        }
        parameters.outputs[index - 1] = new ParameterSlot(sqlType, null);
    }

    @Override
    public void registerOutParameter(final int index, final int sqlType, final int scale) throws SQLException {
        // The scale argument is ignored.
        registerOutParameter(index, sqlType);
    }

    @Override
    public void registerOutParameter(final int index, final int sqlType, final String typeName) throws SQLException {
        // The type name is ignored.
        registerOutParameter(index, sqlType);
    }

    /**
     * Common path of every indexed getter: the index must be in range and registered as an output,
     * or an error is raised. When the slot's output value is missing or SQL NULL, wasNull becomes
     * true and null is returned, which the typed getters turn into null, false or 0.
     */
    private BaseValue out(final int index) throws SQLException {
        checkPrepared(true);
        if (index < 1 || index > parameters.size()) {
            throw errors.createException(8009, new String[] { String.valueOf(index) });
        }
        final ParameterSlot slot = parameters.outputs[index - 1];
        if (slot == null) {
            throw errors.createException(8015, new String[] { String.valueOf(index) });
        }
        final BaseValue value = slot.getOutputValue();
        wasNull = value == null || value.isNull();
        return wasNull ? null : value;
    }

    @Override
    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    @Override
    public String getString(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getString(-1, errors);
    }

    @Override
    public String getNString(final int index) throws SQLException {
        return getString(index);
    }

    @Override
    public boolean getBoolean(final int index) throws SQLException {
        final BaseValue v = out(index);
        // A missing or SQL NULL value reads as false.
        return v != null && v.getBoolean(errors);
    }

    @Override
    public byte getByte(final int index) throws SQLException {
        final BaseValue v = out(index);
        // A missing or SQL NULL value reads as 0, as in the other primitive getters below.
        return v == null ? 0 : v.getByte(errors);
    }

    @Override
    public short getShort(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? 0 : v.getShort(errors);
    }

    @Override
    public int getInt(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? 0 : v.getInt(errors);
    }

    @Override
    public long getLong(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? 0 : v.getLong(errors);
    }

    @Override
    public float getFloat(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? 0 : v.getFloat(errors);
    }

    @Override
    public double getDouble(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? 0 : v.getDouble(errors);
    }

    @Override
    public BigDecimal getBigDecimal(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getBigDecimal(errors);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(final int index, final int scale) throws SQLException {
        // Rounds half up to the requested scale. Example: 2.345 with scale 2 becomes 2.35, and
        // 2.344 becomes 2.34.
        final BigDecimal value = getBigDecimal(index);
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getBytes(-1, null, errors);
    }

    @Override
    public Date getDate(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getDate(0, errors);
    }

    @Override
    public Date getDate(final int index, final Calendar cal) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getDate(0, cal, errors);
    }

    @Override
    public Time getTime(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getTime(0, errors);
    }

    @Override
    public Time getTime(final int index, final Calendar cal) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getTime(0, cal, errors);
    }

    @Override
    public Timestamp getTimestamp(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getTimestamp(errors);
    }

    @Override
    public Timestamp getTimestamp(final int index, final Calendar cal) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getTimestamp(cal, errors);
    }

    @Override
    public Object getObject(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getObject();
    }

    @Override
    public Object getObject(final int index, final Map<String, Class<?>> map) throws SQLException {
        // The type map is ignored.
        return getObject(index);
    }

    @Override
    public <T> T getObject(final int index, final Class<T> type) throws SQLException {
        // The value is returned only when it already is an instance of the requested class; no
        // conversion is tried, so asking for Long.class on an Integer value raises an error. Null
        // is returned for any class.
        final Object value = getObject(index);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        throw errors.createException(6024);
    }

    @Override
    public Clob getClob(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getClob(connection, errors);
    }

    @Override
    public Reader getCharacterStream(final int index) throws SQLException {
        final BaseValue v = out(index);
        return v == null ? null : v.getCharacterStream(-1, connection, errors, false);
    }

    @Override
    public Reader getNCharacterStream(final int index) throws SQLException {
        return getCharacterStream(index);
    }

    @Override
    public Ref getRef(final int index) throws SQLException {
        // Ref, Blob, Array, URL, RowId, NClob and SQLXML outputs are refused here and below.
        throw unsupported("getRef");
    }

    @Override
    public Blob getBlob(final int index) throws SQLException {
        throw unsupported("getBlob");
    }

    @Override
    public Array getArray(final int index) throws SQLException {
        throw unsupported("getArray");
    }

    @Override
    public URL getURL(final int index) throws SQLException {
        throw unsupported("getURL");
    }

    @Override
    public RowId getRowId(final int index) throws SQLException {
        throw unsupported("getRowId");
    }

    @Override
    public NClob getNClob(final int index) throws SQLException {
        throw unsupported("getNClob");
    }

    @Override
    public SQLXML getSQLXML(final int index) throws SQLException {
        throw unsupported("getSQLXML");
    }

    // ---- CallableStatement by parameter name: named parameters are not supported

    private SQLException named() {
        // Every by-name method from here to the end of the class throws this error without an open
        // check, so a closed statement also gets it rather than the closed-statement error.
        return unsupported("A named parameter");
    }

    @Override
    public void registerOutParameter(final String name, final int sqlType) throws SQLException {
        throw named();
    }

    @Override
    public void registerOutParameter(final String name, final int sqlType, final int scale) throws SQLException {
        throw named();
    }

    @Override
    public void registerOutParameter(final String name, final int sqlType, final String typeName) throws SQLException {
        throw named();
    }

    @Override
    public URL getURL(final String name) throws SQLException {
        throw named();
    }

    @Override
    public void setURL(final String name, final URL val) throws SQLException {
        throw named();
    }

    @Override
    public void setNull(final String name, final int sqlType) throws SQLException {
        throw named();
    }

    @Override
    public void setBoolean(final String name, final boolean x) throws SQLException {
        throw named();
    }

    @Override
    public void setByte(final String name, final byte x) throws SQLException {
        throw named();
    }

    @Override
    public void setShort(final String name, final short x) throws SQLException {
        throw named();
    }

    @Override
    public void setInt(final String name, final int x) throws SQLException {
        throw named();
    }

    @Override
    public void setLong(final String name, final long x) throws SQLException {
        throw named();
    }

    @Override
    public void setFloat(final String name, final float x) throws SQLException {
        throw named();
    }

    @Override
    public void setDouble(final String name, final double x) throws SQLException {
        throw named();
    }

    @Override
    public void setBigDecimal(final String name, final BigDecimal x) throws SQLException {
        throw named();
    }

    @Override
    public void setString(final String name, final String x) throws SQLException {
        throw named();
    }

    @Override
    public void setBytes(final String name, final byte[] x) throws SQLException {
        throw named();
    }

    @Override
    public void setDate(final String name, final Date x) throws SQLException {
        throw named();
    }

    @Override
    public void setTime(final String name, final Time x) throws SQLException {
        throw named();
    }

    @Override
    public void setTimestamp(final String name, final Timestamp x) throws SQLException {
        throw named();
    }

    @Override
    public void setAsciiStream(final String name, final InputStream x, final int length) throws SQLException {
        throw named();
    }

    @Override
    public void setBinaryStream(final String name, final InputStream x, final int length) throws SQLException {
        throw named();
    }

    @Override
    public void setObject(final String name, final Object x, final int targetSqlType, final int scale) throws SQLException {
        throw named();
    }

    @Override
    public void setObject(final String name, final Object x, final int targetSqlType) throws SQLException {
        throw named();
    }

    @Override
    public void setObject(final String name, final Object x) throws SQLException {
        throw named();
    }

    @Override
    public void setCharacterStream(final String name, final Reader reader, final int length) throws SQLException {
        throw named();
    }

    @Override
    public void setDate(final String name, final Date x, final Calendar cal) throws SQLException {
        throw named();
    }

    @Override
    public void setTime(final String name, final Time x, final Calendar cal) throws SQLException {
        throw named();
    }

    @Override
    public void setTimestamp(final String name, final Timestamp x, final Calendar cal) throws SQLException {
        throw named();
    }

    @Override
    public void setNull(final String name, final int sqlType, final String typeName) throws SQLException {
        throw named();
    }

    @Override
    public String getString(final String name) throws SQLException {
        throw named();
    }

    @Override
    public boolean getBoolean(final String name) throws SQLException {
        throw named();
    }

    @Override
    public byte getByte(final String name) throws SQLException {
        throw named();
    }

    @Override
    public short getShort(final String name) throws SQLException {
        throw named();
    }

    @Override
    public int getInt(final String name) throws SQLException {
        throw named();
    }

    @Override
    public long getLong(final String name) throws SQLException {
        throw named();
    }

    @Override
    public float getFloat(final String name) throws SQLException {
        throw named();
    }

    @Override
    public double getDouble(final String name) throws SQLException {
        throw named();
    }

    @Override
    public byte[] getBytes(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Date getDate(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Time getTime(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Timestamp getTimestamp(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Object getObject(final String name) throws SQLException {
        throw named();
    }

    @Override
    public BigDecimal getBigDecimal(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Object getObject(final String name, final Map<String, Class<?>> map) throws SQLException {
        throw named();
    }

    @Override
    public Ref getRef(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Blob getBlob(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Clob getClob(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Array getArray(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Date getDate(final String name, final Calendar cal) throws SQLException {
        throw named();
    }

    @Override
    public Time getTime(final String name, final Calendar cal) throws SQLException {
        throw named();
    }

    @Override
    public Timestamp getTimestamp(final String name, final Calendar cal) throws SQLException {
        throw named();
    }

    @Override
    public RowId getRowId(final String name) throws SQLException {
        throw named();
    }

    @Override
    public void setRowId(final String name, final RowId x) throws SQLException {
        throw named();
    }

    @Override
    public void setNString(final String name, final String value) throws SQLException {
        throw named();
    }

    @Override
    public void setNCharacterStream(final String name, final Reader value, final long length) throws SQLException {
        throw named();
    }

    @Override
    public void setNClob(final String name, final NClob value) throws SQLException {
        throw named();
    }

    @Override
    public void setClob(final String name, final Reader reader, final long length) throws SQLException {
        throw named();
    }

    @Override
    public void setBlob(final String name, final InputStream inputStream, final long length) throws SQLException {
        throw named();
    }

    @Override
    public void setNClob(final String name, final Reader reader, final long length) throws SQLException {
        throw named();
    }

    @Override
    public NClob getNClob(final String name) throws SQLException {
        throw named();
    }

    @Override
    public void setSQLXML(final String name, final SQLXML xmlObject) throws SQLException {
        throw named();
    }

    @Override
    public SQLXML getSQLXML(final String name) throws SQLException {
        throw named();
    }

    @Override
    public String getNString(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Reader getNCharacterStream(final String name) throws SQLException {
        throw named();
    }

    @Override
    public Reader getCharacterStream(final String name) throws SQLException {
        throw named();
    }

    @Override
    public void setBlob(final String name, final Blob x) throws SQLException {
        throw named();
    }

    @Override
    public void setClob(final String name, final Clob x) throws SQLException {
        throw named();
    }

    @Override
    public void setAsciiStream(final String name, final InputStream x, final long length) throws SQLException {
        throw named();
    }

    @Override
    public void setBinaryStream(final String name, final InputStream x, final long length) throws SQLException {
        throw named();
    }

    @Override
    public void setCharacterStream(final String name, final Reader reader, final long length) throws SQLException {
        throw named();
    }

    @Override
    public void setAsciiStream(final String name, final InputStream x) throws SQLException {
        throw named();
    }

    @Override
    public void setBinaryStream(final String name, final InputStream x) throws SQLException {
        throw named();
    }

    @Override
    public void setCharacterStream(final String name, final Reader reader) throws SQLException {
        throw named();
    }

    @Override
    public void setNCharacterStream(final String name, final Reader value) throws SQLException {
        throw named();
    }

    @Override
    public void setClob(final String name, final Reader reader) throws SQLException {
        throw named();
    }

    @Override
    public void setBlob(final String name, final InputStream inputStream) throws SQLException {
        throw named();
    }

    @Override
    public void setNClob(final String name, final Reader reader) throws SQLException {
        throw named();
    }

    @Override
    public <T> T getObject(final String name, final Class<T> type) throws SQLException {
        // The Class-based lookup by name is refused like the rest; the indexed getObject(int,
        // Class) is the form that works.
        throw named();
    }
}
