/*
 * Reads query results back through the JDBC getters against the live test database. It covers
 * every supported column type with and without nulls, values that depend on session settings and
 * the default time zone, conversions that must fail, scrolling, column metadata and statements
 * that yield several results. COLUMNS lists sixteen typed columns, so a union with sixteen nulls
 * adds a second row of nulls of the same types. Expected values are written as Java literals, so
 * each getter's conversion is checked exactly.
 */
package com.seltera.jdbc.greenplum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ResultSetTest {

    /**
     * Each expression is cast so its column type is fixed, and repeat builds a 20000-character
     * text value for the length, Clob and stream reads.
     */
    private static final String COLUMNS = "select true as b, 12::int2 as s, 300::int4 as i, 9000000000::int8 as l,"
        + " 12.345::numeric(6,3) as n, 1.5::float8 as d, repeat('x', 20000) as t, 'vc'::varchar(10) as v,"
        + " date '2020-02-03' as dt, time '12:34:56' as tm, timestamp '2020-02-03 12:34:56.789' as ts,"
        + " 12.34::money as m, B'1010'::bit(4) as bt, B'10110'::varbit as vb, '\\x0102ff'::bytea as by,"
        + " '123e4567-e89b-12d3-a456-426614174000'::uuid as u";

    @Test
    void readsEveryColumnTypeAndNulls() throws Exception {
        try (Connection connection = TestDatabase.connect(); Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery(COLUMNS + " union all select null, null, null, null, null, null, null,"
                + " null, null, null, null, null, null, null, null, null")) {
            assertTrue(rows.next());
            assertTrue(rows.getBoolean("b"));
            // getObject maps bool to Boolean.
            assertEquals(Boolean.TRUE, rows.getObject("b"));
            assertEquals(12, rows.getShort("s"));
            assertEquals(300, rows.getInt("i"));
            assertEquals("300", rows.getString("i"));
            assertEquals(9000000000L, rows.getLong("l"));
            assertEquals(new BigDecimal("12.345"), rows.getBigDecimal("n"));
            assertEquals(1.5, rows.getDouble("d"));
            assertEquals(20000, rows.getString("t").length());
            // The same text column can be read as a String, as a Clob or as a character stream.
            assertEquals(20000, rows.getClob("t").length());
            final Reader reader = rows.getCharacterStream("t");
            assertEquals('x', reader.read());
            assertEquals("vc", rows.getObject("v"));
            assertEquals(Date.valueOf("2020-02-03"), rows.getDate("dt"));
            assertEquals(Time.valueOf("12:34:56"), rows.getTime("tm"));
            assertEquals(Timestamp.valueOf("2020-02-03 12:34:56.789"), rows.getTimestamp("ts"));
            // Money is compared with compareTo because the returned BigDecimal may carry a
            // different scale than 12.34, and equals would then fail.
            assertEquals(0, new BigDecimal("12.34").compareTo(rows.getBigDecimal("m")));
            assertEquals("1010", rows.getString("bt"));
            // Read as bytes, bit(4) '1010' gives one byte holding 10, the binary value 1010.
            assertArrayEquals(new byte[] { 10 }, rows.getBytes("bt"));
            assertEquals("10110", rows.getString("vb"));
            assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, rows.getBytes("by"));
            // As a string, bytea shows the server's hex text, and as bytes or as an object it
            // gives the decoded bytes.
            assertEquals("\\x0102ff", rows.getString("by"));
            assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, (byte[]) rows.getObject("by"));
            // getObject returns uuid in its string form.
            assertEquals("123e4567-e89b-12d3-a456-426614174000", rows.getObject("u"));
            assertFalse(rows.wasNull());
            assertTrue(rows.next());
            // In the null row every column reads as null through both getString and getObject, and
            // wasNull is set after each read.
            for (int i = 1; i <= 16; i++) {
                assertNull(rows.getString(i));
                assertTrue(rows.wasNull());
                assertNull(rows.getObject(i));
            }
            // Primitive getters on null give false and 0, and wasNull tells the null apart from a
            // real zero.
            assertFalse(rows.getBoolean("b"));
            assertEquals(0, rows.getInt("i"));
            assertTrue(rows.wasNull());
            assertNull(rows.getBytes("by"));
            assertFalse(rows.next());
        }
    }

    @Test
    void readsShortEmptyAndZonedValuesInAnyZone() throws SQLException {
        // The JVM default zone is moved to Asia/Tokyo so that date or time math done in the wrong
        // zone shows up, and finally restores it for the tests that follow.
        final TimeZone jvmZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try (Connection connection = TestDatabase.connect(); Statement statement = connection.createStatement()) {
            try (ResultSet rows = statement.executeQuery(
                "select v, x from (values (B'110011'::varbit, 'a'::xml), (B'1', ''), (B'10', 'b')) t(v, x)")) {
                assertTrue(rows.next());
                assertEquals("110011", rows.getString(1));
                assertTrue(rows.next());
                assertEquals("1", rows.getString(1));
                assertEquals("", rows.getString(2));
                assertTrue(rows.next());
                assertEquals("10", rows.getString(1));
                assertEquals("b", rows.getString(2));
            }
            // With bytea_output set to escape, the server sends escaped text instead of hex, and
            // the driver must still decode it.
            statement.execute("set bytea_output = escape");
            try (ResultSet rows = statement.executeQuery("select '\\x5c00ff41'::bytea, 'a\\\\'::bytea")) {
                assertTrue(rows.next());
                // The hex literal 5c00ff41 holds a backslash, a zero byte, 0xff and 'A', and in
                // the second literal the doubled backslash stores one backslash.
                assertArrayEquals(new byte[] { '\\', 0, (byte) 0xff, 'A' }, rows.getBytes(1));
                assertArrayEquals(new byte[] { 'a', '\\' }, rows.getBytes(2));
            }
            // The session zone now differs from the JVM's Asia/Tokyo, so the expectations show
            // which zone each type is read in.
            statement.execute("set timezone = 'America/New_York'");
            try (ResultSet rows = statement.executeQuery("select '10:11:12.5'::time, '10:11:12+02'::timetz,"
                + " '2024-02-29 10:11:12'::timestamp, '2024-02-29 13:45:06+00'::timestamptz")) {
                assertTrue(rows.next());
                // The .5 seconds fraction appears as 500 extra milliseconds.
                assertEquals(Time.valueOf("10:11:12").getTime() + 500, rows.getTime(1).getTime());
                // 10:11:12 at +02 is 08:11:12 UTC, placed on 1970-01-01.
                assertEquals(Instant.parse("1970-01-01T08:11:12Z"), Instant.ofEpochMilli(rows.getTime(2).getTime()));
                // A plain timestamp read as a date or as a time keeps its written fields, and
                // 2024-02-29 also checks a leap day.
                assertEquals(Date.valueOf("2024-02-29"), rows.getDate(3));
                assertEquals(Time.valueOf("10:11:12"), rows.getTime(3));
                // A timestamptz at +00 must give the same instant whatever the session and JVM
                // zones are.
                assertEquals(Instant.parse("2024-02-29T13:45:06Z"), rows.getTimestamp(4).toInstant());
            }
        }
        finally {
            TimeZone.setDefault(jvmZone);
        }
    }

    @Test
    void preparedQueriesReadBinaryColumns() throws SQLException {
        try (Connection connection = TestDatabase.connect();
            PreparedStatement statement = connection.prepareStatement("select 300::int4 as i, '\\x0102'::bytea as by, null::int4");
            ResultSet rows = statement.executeQuery()) {
            assertTrue(rows.next());
            assertEquals(300, rows.getInt(1));
            assertEquals(300L, rows.getLong(1));
            assertArrayEquals(new byte[] { 1, 2 }, rows.getBytes(2));
            assertArrayEquals(new byte[] { 1, 2 }, (byte[]) rows.getObject(2));
            // The typed null in the third column reads as 0 with wasNull set.
            assertEquals(0, rows.getInt(3));
            assertTrue(rows.wasNull());
        }
    }

    @Test
    void conversionsOutOfRangeAndBadLookupsFail() throws SQLException {
        try (Connection connection = TestDatabase.connect(); Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery("select 300 as i, 9000000000::int8 as l, 'abc'::text as t, 'abc'::varchar as v")) {
            // Before next there is no current row, so getInt fails with 24000.
            assertEquals("24000", assertThrows(SQLException.class, () -> rows.getInt(1)).getSQLState());
            assertTrue(rows.next());
            // 300 does not fit a byte and 9000000000 does not fit an int, and both are expected to
            // fail with 22007.
            assertEquals("22007", assertThrows(SQLException.class, () -> rows.getByte("i")).getSQLState());
            assertEquals("22007", assertThrows(SQLException.class, () -> rows.getInt("l")).getSQLState());
            final SQLException notNumber = assertThrows(SQLException.class, () -> rows.getInt("t"));
            // Text that is not a number, and text read as a date, both fail with driver code 6024.
            assertEquals(6024, notNumber.getErrorCode());
            assertEquals(6024, assertThrows(SQLException.class, () -> rows.getDate("v")).getErrorCode());
            // An unknown label gives 42703, and index 5 of a four-column row gives 22023.
            assertEquals("42703", assertThrows(SQLException.class, () -> rows.getString("nope")).getSQLState());
            assertEquals("22023", assertThrows(SQLException.class, () -> rows.getString(5)).getSQLState());
            // The result set is forward-only by default, so previous fails with 24000.
            assertEquals("24000", assertThrows(SQLException.class, rows::previous).getSQLState());
        }
    }

    @Test
    void scrollInsensitiveResultSetsGoBack() throws SQLException {
        try (Connection connection = TestDatabase.connect();
            Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet rows = statement.executeQuery("select g, repeat('t', g) from generate_series(1, 3) g")) {
            while (rows.next()) {
                // getRow numbers rows from 1, so it matches g.
                assertEquals(rows.getRow(), rows.getInt(1));
            }
            rows.beforeFirst();
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
            assertEquals("t", rows.getString(2));
            assertTrue(rows.last());
            assertEquals("ttt", rows.getString(2));
            assertTrue(rows.absolute(2));
            // absolute(2) and then previous lands on row 1, and relative(2) from there reaches row
            // 3.
            assertTrue(rows.previous());
            assertEquals(1, rows.getRow());
            assertTrue(rows.relative(2));
            assertEquals(3, rows.getInt(1));
            assertFalse(rows.next());
            // Stepping past row 3 leaves the cursor after the last row.
            assertTrue(rows.isAfterLast());
            // maxRows set on the statement caps later results, so last reaches row 2 of the five
            // generated.
            statement.setMaxRows(2);
            try (ResultSet limited = statement.executeQuery("select generate_series(1, 5)")) {
                assertTrue(limited.last());
                assertEquals(2, limited.getRow());
            }
        }
    }

    @Test
    void describesColumns() throws SQLException {
        try (Connection connection = TestDatabase.connect(); Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery("select 1::int4 as a, 2.50::numeric(5,2) as \"Price\", 12.5::money as m")) {
            final ResultSetMetaData meta = rows.getMetaData();
            assertEquals(3, meta.getColumnCount());
            assertEquals("a", meta.getColumnName(1));
            assertEquals(Types.INTEGER, meta.getColumnType(1));
            assertEquals("int4", meta.getColumnTypeName(1));
            assertEquals("java.lang.Integer", meta.getColumnClassName(1));
            assertTrue(meta.isSigned(1));
            // The quoted alias keeps its case as the column label.
            assertEquals("Price", meta.getColumnLabel(2));
            // numeric(5,2) reports precision 5 and scale 2.
            assertEquals(5, meta.getPrecision(2));
            assertEquals(2, meta.getScale(2));
            assertTrue(meta.isCurrency(3));
            // findColumn matches labels regardless of case, so "PRICE" finds "Price" at index 2.
            assertEquals(2, rows.findColumn("PRICE"));
        }
    }

    @Test
    void severalStatementsGiveSeveralResults() throws SQLException {
        try (Connection connection = TestDatabase.connect(); Statement statement = connection.createStatement()) {
            // execute reports true because the first of the four statements is a query.
            assertTrue(statement.execute("select 1; create temp table multi (a int); insert into multi values (1), (2); select 2"));
            try (ResultSet rows = statement.getResultSet()) {
                assertTrue(rows.next());
                assertEquals(1, rows.getInt(1));
            }
            assertFalse(statement.getMoreResults());
            // The create table gives an update count of 0 and the insert gives 2, and the last
            // select is a result set again.
            assertEquals(0, statement.getUpdateCount());
            assertFalse(statement.getMoreResults());
            assertEquals(2, statement.getUpdateCount());
            assertTrue(statement.getMoreResults());
            final ResultSet rows = statement.getResultSet();
            assertTrue(rows.next());
            assertEquals(2, rows.getInt(1));
            assertFalse(statement.getMoreResults());
            // After the last result, getMoreResults is false and getUpdateCount is -1, meaning no
            // results are left.
            assertEquals(-1, statement.getUpdateCount());
            assertTrue(statement.execute("select 1; select 10 / (2 - g) from generate_series(1, 3) g"));
            assertTrue(statement.getMoreResults());
            final ResultSet failing = statement.getResultSet();
            assertTrue(failing.next());
            // For g = 1 the first row is 10 / 1 = 10; g = 2 divides by zero, and the 22012 error
            // is expected when advancing to that row, not on execute.
            assertEquals("22012", assertThrows(SQLException.class, failing::next).getSQLState());
        }
    }
}
