package com.seltera.jdbc.greenplum;

/**
 * Builds catalog queries whose arguments are bound as parameters.
 */
final class CursorSqlBuilder {

    private CursorSqlBuilder() {
    }

    /**
     * The parameters of every overload of a procedure, one row each in order: column 5 the
     * parameter's kind (JDBC procedureColumn codes), 6 its type oid and 7 its ordinal, 0 for the
     * return value. Each non-null argument adds one parameter marker, in argument order.
     */
    static String buildProcedureColumnsQuery(final GreenplumImplConnection connection, final String schemaName,
        final String procedureName, final String columnName) {
        final StringBuilder sql = new StringBuilder(1024);
        sql.append("SELECT NULL AS procedure_cat, n.nspname AS procedure_schem, p.proname AS procedure_name,"
            + " a.column_name, a.column_type, a.data_type, a.ordinal_position"
            + " FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace CROSS JOIN LATERAL ("
            + "SELECT 0 AS ordinal_position, 'returnValue'::text AS column_name, 5 AS column_type, p.prorettype::int4 AS data_type"
            + " UNION ALL SELECT s.i, COALESCE(p.proargnames[s.i], ''),"
            + " CASE COALESCE(p.proargmodes[s.i], 'i') WHEN 'i' THEN 1 WHEN 'v' THEN 1 WHEN 'b' THEN 2 ELSE 4 END,"
            + " COALESCE(p.proallargtypes[s.i], p.proargtypes[s.i - 1])::int4"
            + " FROM generate_series(1, COALESCE(array_length(p.proallargtypes, 1), p.pronargs)) AS s(i)) a WHERE true");
        if (schemaName != null) {
            sql.append(" AND n.nspname = ?");
        }
        if (procedureName != null) {
            sql.append(" AND p.proname = ?");
        }
        if (columnName != null) {
            sql.append(" AND a.column_name = ?");
        }
        return sql.append(" ORDER BY p.oid, a.ordinal_position").toString();
    }

    /**
     * The schema (null when the name has none) and the object name of a name as written in SQL:
     * a quoted part loses its quotes, any other part is lower-cased as the server folds it.
     */
    static String[] schemaAndName(final String qualifiedName) {
        String schema = null;
        final StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < qualifiedName.length(); i++) {
            final char c = qualifiedName.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            else if (c == '.' && !quoted) {
                schema = part.toString();
                part.setLength(0);
            }
            else {
                part.append(quoted ? c : Character.toLowerCase(c));
            }
        }
        return new String[] { schema, part.toString() };
    }
}
