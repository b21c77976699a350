/*
 * Declares the statement engine that a driver-specific subclass implements, with a few shared
 * fields filled before use. initialize() stores the connection holder and warning collector, then
 * calls attachConnection(). prepareForSql() stores the parsed text for later preparation and
 * execution. The abstract methods cover preparing with a ParameterSet, executing singly or as a
 * batch, stepping through results, describing result and output columns, and creating the
 * RowFetcher a result set reads from.
 */
package com.seltera.jdbc.greenplumbase;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.List;

/**
 * The engine of one statement: the driver-specific subclass sends and reads the protocol, while
 * BaseCallableStatement drives it through these methods. processResults returns 1 when nothing
 * is pending, 2 when rows follow and 3 when an update count was read.
 */
public abstract class BaseImplStatement {

    public ConnectionHolder baseConnection;
    public WarningCollector context;
    public ParsedSql parsedSql;
    public List<ParameterSet> parameterSets;
    public int maxRows;
    /** Kind of server-side cursor the results are read through; 0 reads them directly. */
    public int cursorType;

    public void initialize(final ConnectionHolder connection, final WarningCollector owner) {
        // Both fields are assigned before attachConnection runs, so a subclass's attachConnection
        // can already read baseConnection and context.
        this.baseConnection = connection;
        this.context = owner;
        attachConnection(connection);
    }

    public void prepareForSql(final ParsedSql parsedSql) throws SQLException {
        // Only stores the parsed text; nothing is sent until prepare or execute is called.
        this.parsedSql = parsedSql;
    }

    public abstract void attachConnection(ConnectionHolder connectionHolder);

    public abstract void prepare(ParameterSet list) throws SQLException;

    public abstract void execute() throws SQLException;

    public abstract int processResults() throws SQLException;

    public abstract ColumnList getResultColumns(ColumnList columns) throws SQLException;

    public abstract int getUpdateCount() throws SQLException;

    public abstract void closeStatement() throws SQLException;

    public abstract void cancel() throws SQLException;

    public abstract void clearResults() throws SQLException;

    public abstract ColumnList getOutputColumns() throws SQLException;

    /**
     * Together with usesMultiRowInsert, getMaxParameterCount and returnsBatchUpdateCounts, these
     * let the caller choose how to run a batch before calling executeBatch.
     */
    public abstract boolean usesNativeBatch();

    public abstract boolean usesMultiRowInsert();

    public abstract int getMaxParameterCount();

    public abstract boolean returnsBatchUpdateCounts();

    public abstract void executeBatch() throws SQLException, BatchUpdateException;

    public abstract int[] getBatchUpdateCounts() throws SQLException;

    public abstract RowFetcher createRowFetcher(int scrollType) throws SQLException;

    public abstract RowFetcher createDefaultRowFetcher() throws SQLException;

    public abstract int getResultMode();

    public abstract String getAlternateName();

    public abstract void resolveProcedureParameters(ParameterSet list) throws SQLException;

    public abstract void bindRowFetcher(RowFetcher fetcher) throws SQLException;

    public abstract String getStatementName();

    public abstract void setStatementName(String statementName);
}
