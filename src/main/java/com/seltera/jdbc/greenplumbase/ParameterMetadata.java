package com.seltera.jdbc.greenplumbase;

import com.seltera.greenplumutil.CharsetConverter;

/**
 * What is known of one statement parameter: its server type and how JDBC describes it.
 */
public class ParameterMetadata {

    public int typeOid;
    public int sqlType;
    public int precision;
    public int scale;
    public int displaySize;
    public int typeAttributes;
    public int nullable;
    public int mode;
    public int columnType;
    public String typeName;
    public String typeClass;
    public CharsetConverter encoding;
}
