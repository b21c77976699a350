/*
 * A mutable record of how JDBC metadata describes one server type, with the value object for its
 * column. The constructor sets type code, name, precision, display size and value; other fields
 * keep Java defaults, except searchable, which starts true.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplumbase.BaseValue;

/**
 * How JDBC describes a server type, with a new value object that reads its column.
 */
public class TypeInfo {

    public int sqlType;
    public String typeName;
    public int precision;
    public int scale;
    public int displaySize;
    public int typeAttributes;
    public boolean caseSensitive;
    public boolean searchable = true;
    public boolean signed;
    public boolean currency;
    public BaseValue columnInfo;

    TypeInfo(final int sqlType, final String typeName, final int precision, final int displaySize, final BaseValue columnInfo) {
        this.sqlType = sqlType;
        this.typeName = typeName;
        this.precision = precision;
        this.displaySize = displaySize;
        this.columnInfo = columnInfo;
    }
}
