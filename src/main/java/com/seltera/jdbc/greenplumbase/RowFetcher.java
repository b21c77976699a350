package com.seltera.jdbc.greenplumbase;

import java.sql.SQLException;

/**
 * The rows of one result and the position in them, as a result set uses them. Rows are numbered
 * from 1; columns too.
 */
public interface RowFetcher {

    void setColumnCount(int n);

    void limitRows(int max);

    boolean next() throws SQLException;

    boolean previous() throws SQLException;

    boolean absolute(int row) throws SQLException;

    boolean relative(int rows) throws SQLException;

    void beforeFirst() throws SQLException;

    void afterLast() throws SQLException;

    boolean first() throws SQLException;

    boolean last() throws SQLException;

    int getRow() throws SQLException;

    boolean isBeforeFirst() throws SQLException;

    boolean isAfterLast() throws SQLException;

    boolean isFirst() throws SQLException;

    boolean isLast() throws SQLException;

    BaseValue getValue(int column) throws SQLException;

    int getScrollType();

    void skipToEnd() throws SQLException;

    void closeRows();
}
