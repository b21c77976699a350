/*
 * Engine side of one connection: creates implementation statements and escape translators, runs
 * transaction control, closes, and reports whether it is closed. The fields hold the owning
 * BaseConnection, its error factory, settings and transaction state.
 */
package com.seltera.jdbc.greenplumbase;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The engine side of a connection, behind a BaseConnection.
 */
public abstract class ConnectionHolder {

    public BaseConnection baseConnection;
    public ErrorFactory errors;
    public Properties properties;
    public boolean hasPending;
    /**
     * Created along with the holder, so it is never null to start with.
     */
    public TransactionState transactionState = new TransactionState();
    public String statementText;

    public abstract BaseImplStatement createImplStatement() throws SQLException;

    public abstract BaseEscapeTranslator createEscapeTranslator();

    public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

    public abstract void commit() throws SQLException;

    public abstract void rollback() throws SQLException;

    public abstract void close() throws SQLException;

    public abstract boolean isClosed();

    public abstract StringBuilder getStringBuilder();
}
