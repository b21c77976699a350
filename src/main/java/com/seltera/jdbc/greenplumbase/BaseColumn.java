/*
 * Holds the description of one result column as plain public fields that callers fill in and read
 * directly. The catalog, schema and table names start empty, nullability starts as
 * ResultSetMetaData.columnNullableUnknown, and subclasses supply getStatementText.
 */
package com.seltera.jdbc.greenplumbase;

import java.sql.ResultSetMetaData;

/**
 * The description of one result column, as the result set metadata reports it.
 */
public abstract class BaseColumn {

    public int sqlType;
    public String typeName;
    public int precision;
    public int scale;
    public int displaySize;
    public boolean caseSensitive;
    public boolean searchable;
    public boolean signed;
    public boolean currency;
    public String catalogName = "";
    public String schemaName = "";
    public String tableName = "";
    public String columnName;
    public String columnLabel;
    public int nullable = ResultSetMetaData.columnNullableUnknown;
    public boolean autoIncrement;
    public boolean unlogged;

    public abstract String getStatementText();
}
