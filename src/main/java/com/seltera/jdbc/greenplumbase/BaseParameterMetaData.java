/*
 * Answers ParameterMetaData questions from a ParameterSet. get() checks the 1-based index against
 * set.size() and fetches the entry at index - 1. When that entry is null, each method returns a
 * fixed fallback instead of failing. unwrap succeeds only for a type this object already is.
 */
package com.seltera.jdbc.greenplumbase;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Parameter metadata of a statement, read from the ParameterMetadata entries of its ParameterSet.
 * A parameter without an entry is described as an input of unknown type.
 */
public class BaseParameterMetaData implements ParameterMetaData {
    private final ParameterSet set;
    private final ErrorFactory errors;

    public BaseParameterMetaData(ParameterSet set, ErrorFactory ef) {
        this.set = set;
        this.errors = ef;
    }

    private ParameterMetadata get(int param) throws SQLException {
        if (param < 1 || param > set.size()) {
            // Index 0 or size() + 1 raises error 8009 with the number as text.
            throw errors.createException(8009, new String[] { String.valueOf(param) });
        }
        return set.getMetadata(param - 1);
    }

    @Override
    public int getParameterCount() throws SQLException {
        return set.size();
    }

    @Override
    public int isNullable(int param) throws SQLException {
        ParameterMetadata m = get(param);
        // Without an entry, the fallbacks are unknown nullability, precision and scale 0,
        // Types.OTHER, "unknown", java.lang.Object and an input mode.
        return m == null ? ParameterMetaData.parameterNullableUnknown : m.nullable;
    }

    @Override
    public boolean isSigned(int param) throws SQLException {
        ParameterMetadata m = get(param);
        if (m == null) {
            return false;
        }
        // Only the numeric JDBC types count as signed, so VARCHAR or a missing entry gives false.
        switch (m.sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getPrecision(int param) throws SQLException {
        ParameterMetadata m = get(param);
        return m == null ? 0 : m.precision;
    }

    @Override
    public int getScale(int param) throws SQLException {
        ParameterMetadata m = get(param);
        return m == null ? 0 : m.scale;
    }

    @Override
    public int getParameterType(int param) throws SQLException {
        ParameterMetadata m = get(param);
        return m == null ? Types.OTHER : m.sqlType;
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException {
        ParameterMetadata m = get(param);
        return m == null ? "unknown" : m.typeName;
    }

    @Override
    public String getParameterClassName(int param) throws SQLException {
        ParameterMetadata m = get(param);
        return m == null ? "java.lang.Object" : m.typeClass;
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        ParameterMetadata m = get(param);
        return m == null ? ParameterMetaData.parameterModeIn : m.mode;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Any other interface raises error 8014 that names the requested class.
        throw errors.createException(8014, new String[] { "Unwrapping to " + iface.getName() });
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
