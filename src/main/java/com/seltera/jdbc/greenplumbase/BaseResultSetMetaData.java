/*
 * Answers JDBC column metadata questions by looking up one column of the held ColumnList and
 * returning one of its fields. Every method that takes a column index first passes it through
 * column, which checks the index and throws error 8007 when it is out of range. The writability
 * answers are fixed, so every valid column reports read-only. Unwrapping only succeeds to a type
 * this object already is.
 */
package com.seltera.jdbc.greenplumbase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The metadata of a result set, read from its column list.
 */
public class BaseResultSetMetaData implements ResultSetMetaData {

    private static final ErrorFactory ERRORS = new ErrorFactory();
    /**
     * Held as passed to the constructor, so the answers follow whatever that list holds at the
     * time of each call.
     */
    private final ColumnList columns;

    public BaseResultSetMetaData(final ColumnList columns) {
        this.columns = columns;
    }

    private BaseColumn column(final int i) throws SQLException {
        // Valid indexes run from 1 to columns.size(); with 3 columns, 0 and 4 throw 8007 naming
        // "0" or "4", while 3 reaches columns.get unchanged.
        if (i < 1 || i > columns.size()) {
            throw ERRORS.createException(8007, new String[] { Integer.toString(i) });
        }
        return columns.get(i);
    }

    @Override
    public int getColumnCount() throws SQLException {
        return columns.size();
    }

    @Override
    public boolean isAutoIncrement(final int column) throws SQLException {
        return column(column).autoIncrement;
    }

    @Override
    public boolean isCaseSensitive(final int column) throws SQLException {
        return column(column).caseSensitive;
    }

    @Override
    public boolean isSearchable(final int column) throws SQLException {
        return column(column).searchable;
    }

    @Override
    public boolean isCurrency(final int column) throws SQLException {
        return column(column).currency;
    }

    @Override
    public int isNullable(final int column) throws SQLException {
        return column(column).nullable;
    }

    @Override
    public boolean isSigned(final int column) throws SQLException {
        return column(column).signed;
    }

    @Override
    public int getColumnDisplaySize(final int column) throws SQLException {
        return column(column).displaySize;
    }

    @Override
    public String getColumnLabel(final int column) throws SQLException {
        final BaseColumn c = column(column);
        // A column with no label set reports its name instead, so this only returns null when both
        // are null.
        return c.columnLabel != null ? c.columnLabel : c.columnName;
    }

    @Override
    public String getColumnName(final int column) throws SQLException {
        return column(column).columnName;
    }

    @Override
    public String getSchemaName(final int column) throws SQLException {
        return column(column).schemaName;
    }

    @Override
    public int getPrecision(final int column) throws SQLException {
        return column(column).precision;
    }

    @Override
    public int getScale(final int column) throws SQLException {
        return column(column).scale;
    }

    @Override
    public String getTableName(final int column) throws SQLException {
        return column(column).tableName;
    }

    @Override
    public String getCatalogName(final int column) throws SQLException {
        return column(column).catalogName;
    }

    @Override
    public int getColumnType(final int column) throws SQLException {
        return column(column).sqlType;
    }

    @Override
    public String getColumnTypeName(final int column) throws SQLException {
        return column(column).typeName;
    }

    @Override
    public boolean isReadOnly(final int column) throws SQLException {
        // Called only for its index check, so an out-of-range column throws 8007 instead of
        // answering true.
        column(column);
        return true;
    }

    @Override
    public boolean isWritable(final int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(final int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public String getColumnClassName(final int column) throws SQLException {
        // The class name is derived from the column's SQL type code on each call, not read from a
        // field of the column.
        return BaseValue.classifyType(column(column).sqlType);
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Any type this object is not an instance of raises error 8014, with a message naming the
        // requested class.
        throw ERRORS.createException(8014, new String[] { "unwrap to " + iface.getName() });
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
