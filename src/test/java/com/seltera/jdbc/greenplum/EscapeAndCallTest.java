/*
 * Checks that JDBC escape clauses in SQL text are rewritten into server SQL. It also checks that
 * callable-statement escapes return function results and OUT parameters. Queries run against the
 * live test database, and unsupported functions and unknown escape keywords must fail with the
 * driver's own error codes.
 */
package com.seltera.jdbc.greenplum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class EscapeAndCallTest {

    @Test
    void escapesRunAsTranslated() throws SQLException {
        try (Connection connection = TestDatabase.connect(); Statement statement = connection.createStatement()) {
            // Escapes nest, as the timestamp literal inside timestampadd shows, while a brace
            // inside a quoted string or after a -- comment must be left as written.
            try (ResultSet rows = statement.executeQuery("select {fn ucase('a')},"
                + " {fn timestampadd(SQL_TSI_DAY, 1, {ts '2020-01-01 00:00:00'})}, {d '2020-02-03'},"
                + " {fn convert('5', SQL_INTEGER)} + 1, {fn locate('c', 'abcabc', 4)}, '{fn ucase(x)}' -- {oj }\n,"
                + " {fn timestampdiff(SQL_TSI_YEAR, {ts '2020-06-01 00:00:00'}, {ts '2024-01-31 00:00:00'})}")) {
                assertTrue(rows.next());
                assertEquals("A", rows.getString(1));
                assertEquals(Timestamp.valueOf("2020-01-02 00:00:00"), rows.getTimestamp(2));
                assertEquals(Date.valueOf("2020-02-03"), rows.getDate(3));
                assertEquals(6, rows.getInt(4));
                // locate starts searching at position 4 of 'abcabc', so it skips the 'c' at 3 and
                // finds the one at 6.
                assertEquals(6, rows.getInt(5));
                assertEquals("{fn ucase(x)}", rows.getString(6));
                // The expected 4 is 2024 minus 2020, even though fewer than four whole years pass
                // between the two timestamps.
                assertEquals(4, rows.getInt(7));
            }
            assertEquals("SELECT UPPER('a')", connection.nativeSQL("SELECT {fn ucase('a')}"));
            // soundex has no translation here and an unknown escape keyword is rejected; 7003 and
            // 8019 are the driver's codes for these two cases.
            assertEquals(7003, assertThrows(SQLException.class, () -> statement.executeQuery("select {fn soundex('x')}")).getErrorCode());
            assertEquals(8019, assertThrows(SQLException.class, () -> statement.executeQuery("select {nonsense 1}")).getErrorCode());
        }
    }

    @Test
    void callsReturnValuesAndOutParameters() throws SQLException {
        try (Connection connection = TestDatabase.connect()) {
            // Dropping addone(text, text) first keeps a rerun from finding the overload this test
            // creates further down.
            TestDatabase.run(connection, "create or replace function twice(x int4) returns int4 as 'select 2 * x' language sql;"
                + " create or replace function addone(a int4, out b int4) as 'select a + 1' language sql;"
                + " drop function if exists addone(text, text);"
                + " create or replace function public.bars_twice(a int) returns int as 'select 2 * a' language sql;"
                + " create or replace function \"BarsMixed\"(a int) returns int as 'select a * 3' language sql");
            // The unquoted PUBLIC.BARS_TWICE folds to lower case and finds bars_twice, while the
            // quoted "BarsMixed" keeps its case; with input 5 they give 10 and 15.
            for (final String name : new String[] { "PUBLIC.BARS_TWICE", "public.\"BarsMixed\"" }) {
                try (CallableStatement call = connection.prepareCall("{? = call " + name + "(?)}")) {
                    call.registerOutParameter(1, Types.INTEGER);
                    call.setInt(2, 5);
                    call.execute();
                    assertEquals(name.startsWith("P") ? 10 : 15, call.getInt(1));
                }
            }
            try (CallableStatement call = connection.prepareCall("{? = call twice(?)}")) {
                call.registerOutParameter(1, Types.INTEGER);
                call.setInt(2, 4);
                // execute returns false because the call's value comes back through the out
                // parameter, not as a result set.
                assertFalse(call.execute());
                assertEquals(8, call.getInt(1));
                assertFalse(call.wasNull());
                // Re-executing with a new input shows that the same call object can be rebound and
                // run again.
                call.setInt(2, 21);
                call.execute();
                assertEquals(42, call.getInt(1));
            }
            try (CallableStatement call = connection.prepareCall("{call addone(?, ?)}")) {
                call.setInt(1, 5);
                call.registerOutParameter(2, Types.INTEGER);
                call.execute();
                assertEquals(6, call.getInt(2));
                // Parameter 1 is an IN parameter, so reading it as output fails with 07009.
                assertEquals("07009", assertThrows(SQLException.class, () -> call.getInt(1)).getSQLState());
            }
            TestDatabase.run(connection, "create function addone(a text, c text, out b text) as 'select a || c' language sql");
            try (CallableStatement call = connection.prepareCall("{call addone(?, ?)}")) {
                call.setInt(1, 5);
                call.registerOutParameter(2, Types.INTEGER);
                // Once addone also exists with two text inputs, the same two-marker call text
                // matches both functions and execute fails with driver code 7002.
                assertEquals(7002, assertThrows(SQLException.class, call::execute).getErrorCode());
            }
        }
    }
}
