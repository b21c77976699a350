/*
 * Checks prepared and plain statements against the live test database. It covers whether every
 * setter's value reaches its column and reads back unchanged, and whether values convert to the
 * types the server infers for the markers. It also checks that updates and batches report their
 * row counts, that a failing batch leaves nothing behind, and that large parameters arrive whole.
 * Each test drops and recreates the tables it uses, so tests do not depend on run order. Values
 * are bound through the public setters, so the checks also cover how the driver encodes each Java
 * type.
 */
package com.seltera.jdbc.greenplum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PreparedStatementTest {

    /**
     * Returns the first column of the first row; the query must yield at least one row, because
     * the result of next is not checked.
     */
    private static int count(final Connection connection, final String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    void everyParameterTypeRoundTrips() throws Exception {
        try (Connection connection = TestDatabase.connect()) {
            // There are sixteen columns, one per setter below, with nn taking a null and st a
            // stream.
            TestDatabase.run(connection, "drop table if exists ps_types; create table ps_types (id int4, b bool, s int2, l int8,"
                + " f float4, d float8, n numeric(10,3), v varchar(20), t text, by bytea, dt date, tm time, ts timestamp,"
                + " bt bit(8), nn int4, st bytea)");
            try (PreparedStatement insert = connection.prepareStatement("insert into ps_types values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?, ?, ?, ?, ?)")) {
                insert.setInt(1, 1);
                insert.setBoolean(2, true);
                insert.setShort(3, (short) -7);
                // 1L << 40 is beyond the int range, so only a true int8 path keeps the value
                // intact.
                insert.setLong(4, 1L << 40);
                insert.setFloat(5, 2.5f);
                insert.setDouble(6, -0.125);
                insert.setBigDecimal(7, new BigDecimal("1234.567"));
                // The accented e and the euro sign take more than one byte in UTF-8, so a wrong
                // encoding would change the read-back string.
                insert.setString(8, "h\u00e9llo \u20ac");
                insert.setObject(9, "text");
                insert.setBytes(10, new byte[] { 0, 1, (byte) 200 });
                insert.setDate(11, Date.valueOf("2021-03-04"));
                insert.setTime(12, Time.valueOf("05:06:07"));
                insert.setTimestamp(13, Timestamp.valueOf("2021-03-04 05:06:07.5"));
                // A single byte is bound to a bit(8) column; 0xA5 is 1010 0101, which reads back
                // as the string "10100101".
                insert.setBytes(14, new byte[] { (byte) 0xA5 });
                // A typed null must store SQL NULL, so getInt returns 0 and wasNull is true.
                insert.setNull(15, Types.INTEGER);
                // The declared length 3 matches the stream's three bytes, so the whole stream is
                // sent.
                insert.setBinaryStream(16, new ByteArrayInputStream(new byte[] { 9, 8, 7 }), 3);
                assertEquals(1, insert.executeUpdate());
            }
            try (PreparedStatement select = connection.prepareStatement("select * from ps_types where id = ?")) {
                select.setInt(1, 1);
                try (ResultSet rows = select.executeQuery()) {
                    assertTrue(rows.next());
                    assertTrue(rows.getBoolean("b"));
                    assertEquals(-7, rows.getShort("s"));
                    assertEquals(1L << 40, rows.getLong("l"));
                    assertEquals(2.5f, rows.getFloat("f"));
                    assertEquals(-0.125, rows.getDouble("d"));
                    assertEquals(new BigDecimal("1234.567"), rows.getBigDecimal("n"));
                    assertEquals("h\u00e9llo \u20ac", rows.getString("v"));
                    assertEquals("text", rows.getString("t"));
                    assertArrayEquals(new byte[] { 0, 1, (byte) 200 }, rows.getBytes("by"));
                    assertEquals(Date.valueOf("2021-03-04"), rows.getDate("dt"));
                    assertEquals(Time.valueOf("05:06:07"), rows.getTime("tm"));
                    assertEquals(Timestamp.valueOf("2021-03-04 05:06:07.5"), rows.getTimestamp("ts"));
                    assertEquals("10100101", rows.getString("bt"));
                    assertEquals(0, rows.getInt("nn"));
                    // wasNull refers to the last getter called, so it must come straight after
                    // getInt("nn").
                    assertTrue(rows.wasNull());
                    assertArrayEquals(new byte[] { 9, 8, 7 }, rows.getBytes("st"));
                    assertFalse(rows.next());
                }
            }
        }
    }

    @Test
    void valuesConvertToTheDescribedParameterTypes() throws SQLException {
        try (Connection connection = TestDatabase.connect(); PreparedStatement statement = connection.prepareStatement(
            "select ?::bool, ?::numeric, ?::time, ?::timestamp, ?::timestamp, ?::date, ?::bit, ?::int2, ?::float8")) {
            statement.setString(1, "true");
            statement.setLong(2, -42);
            // A Timestamp bound to time keeps only the time of day with its fraction, which reads
            // back as "10:11:12.5".
            statement.setTimestamp(3, Timestamp.valueOf("2020-01-01 10:11:12.5"));
            // A Time bound to timestamp gets the date 1970-01-01, as the read-back expects.
            statement.setTime(4, Time.valueOf("10:11:12"));
            // A Date bound to timestamp reads back at midnight, and the timestamp bound to date in
            // the next line loses its 23:00 time.
            statement.setDate(5, Date.valueOf("2020-05-06"));
            statement.setTimestamp(6, Timestamp.valueOf("2020-05-06 23:00:00"));
            // true bound to bit reads back as "1".
            statement.setBoolean(7, true);
            statement.setByte(8, (byte) 5);
            // A String given to setObject for a float8 marker is converted to 2.5.
            statement.setObject(9, "2.5");
            try (ResultSet rows = statement.executeQuery()) {
                assertTrue(rows.next());
                assertTrue(rows.getBoolean(1));
                assertEquals(new BigDecimal(-42), rows.getBigDecimal(2));
                assertEquals("10:11:12.5", rows.getString(3));
                assertEquals(Timestamp.valueOf("1970-01-01 10:11:12"), rows.getTimestamp(4));
                assertEquals(Timestamp.valueOf("2020-05-06 00:00:00"), rows.getTimestamp(5));
                assertEquals(Date.valueOf("2020-05-06"), rows.getDate(6));
                assertEquals("1", rows.getString(7));
                assertEquals(5, rows.getInt(8));
                assertEquals(2.5, rows.getDouble(9));
            }
            // After clearParameters the query still runs, and every marker is expected to arrive
            // as null.
            statement.clearParameters();
            try (ResultSet rows = statement.executeQuery()) {
                assertTrue(rows.next());
                for (int i = 1; i <= 9; i++) {
                    assertEquals(null, rows.getObject(i));
                }
            }
        }
    }

    @Test
    void updatesReturnCountsAndDescribeParameters() throws SQLException {
        try (Connection connection = TestDatabase.connect()) {
            TestDatabase.run(connection, "drop table if exists ps_counts; create table ps_counts (a int4, b text)");
            // The marker inside generate_series sets how many rows are inserted: 5 here, numbered
            // 1 to 5.
            try (PreparedStatement insert = connection.prepareStatement("insert into ps_counts select g, 'x' from generate_series(1, ?) g")) {
                insert.setInt(1, 5);
                assertEquals(5, insert.executeUpdate());
                final ParameterMetaData meta = insert.getParameterMetaData();
                assertEquals(1, meta.getParameterCount());
                // The marker's type comes from the server's description of the statement and is
                // reported as Types.INTEGER.
                assertEquals(Types.INTEGER, meta.getParameterType(1));
            }
            try (Statement statement = connection.createStatement()) {
                // Rows 3, 4 and 5 match a > 2, giving 3; the delete then removes rows 1 and 2,
                // giving 2.
                assertEquals(3, statement.executeUpdate("update ps_counts set b = 'y' where a > 2"));
                assertEquals(2, statement.executeUpdate("delete from ps_counts where a < 3"));
                // A utility statement such as set runs through execute, and the update after it
                // matches no row and must report 0.
                statement.execute("set application_name = 'ps_test'");
                assertEquals(0, statement.executeUpdate("update ps_counts set b = 'z' where a < 0"));
            }
            try (PreparedStatement select = connection.prepareStatement("select a from ps_counts order by a")) {
                // With maxRows 2 only rows 3 and 4 come back, even though three rows remain.
                select.setMaxRows(2);
                try (ResultSet rows = select.executeQuery()) {
                    assertTrue(rows.next());
                    assertEquals(3, rows.getInt(1));
                    assertTrue(rows.next());
                    assertFalse(rows.next());
                }
            }
            try (Statement plain = connection.createStatement()) {
                plain.setMaxRows(2);
                try (ResultSet rows = plain.executeQuery("select a from ps_counts")) {
                    assertTrue(rows.next());
                    assertTrue(rows.next());
                    assertFalse(rows.next());
                }
            }
            // pg_prepared_statements lists the session's named prepared statements, and preparing
            // and then closing a statement must leave their count unchanged.
            final int prepared = count(connection, "select count(*) from pg_prepared_statements");
            connection.prepareStatement("select 1").close();
            assertEquals(prepared, count(connection, "select count(*) from pg_prepared_statements"));
        }
    }

    private static void fillBatch(final Connection connection) throws SQLException {
        // The primary key makes duplicate values fail, and dropping the table first lets each call
        // start from an empty table.
        TestDatabase.run(connection, "drop table if exists ps_batch; create table ps_batch (a int4 primary key, b text)");
        try (PreparedStatement insert = connection.prepareStatement("insert into ps_batch (a, b) values (?, ?)")) {
            for (int i = 1; i <= 3; i++) {
                insert.setInt(1, i);
                insert.setString(2, "row " + i);
                insert.addBatch();
            }
            // Each queued insert adds one row, so the batch reports a count of 1 per entry.
            assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
        }
        assertEquals(3, count(connection, "select count(*) from ps_batch where b like 'row %'"));
    }

    @Test
    void batchesReturnTheirCounts() throws SQLException {
        // Both connections share the one ps_batch table; the second fillBatch drops and refills
        // it, so the update below sees rows 1 to 3.
        try (Connection multiRow = TestDatabase.connect(); Connection nativeBatch = TestDatabase.connect("BatchMechanism", "Native")) {
            fillBatch(multiRow);
            fillBatch(nativeBatch);
            try (Statement statement = multiRow.createStatement()) {
                statement.addBatch("update ps_batch set b = 'u' where a < 3");
                statement.addBatch("delete from ps_batch where a = 3");
                // The update matches rows 1 and 2 and the delete matches row 3, giving 2 and 1.
                assertArrayEquals(new int[] { 2, 1 }, statement.executeBatch());
            }
        }
    }

    @Test
    void failingBatchesRollBack() throws SQLException {
        try (Connection connection = TestDatabase.connect("BatchMechanism", "Native")) {
            TestDatabase.run(connection, "drop table if exists ps_fail; create table ps_fail (a int4 primary key)");
            try (PreparedStatement insert = connection.prepareStatement("insert into ps_fail values (?)")) {
                // The third value repeats 1, so that entry violates the primary key.
                for (final int a : new int[] { 1, 2, 1, 3 }) {
                    insert.setInt(1, a);
                    insert.addBatch();
                }
                final BatchUpdateException e = assertThrows(BatchUpdateException.class, insert::executeBatch);
                // 23505 is the unique-violation state, and the counts array holds only the two
                // entries that ran before the failure.
                assertEquals("23505", e.getSQLState());
                assertEquals(2, e.getUpdateCounts().length);
            }
            try (Statement statement = connection.createStatement()) {
                statement.addBatch("insert into ps_fail values (5)");
                statement.addBatch("select 1");
                // The batch is expected to fail on its query entry, with a message saying a batch
                // statement returns rows.
                assertTrue(assertThrows(BatchUpdateException.class, statement::executeBatch).getMessage().contains("returns rows"));
            }
            // No row is expected to survive: neither the two inserts before the duplicate nor the
            // insert of 5, so both failed batches are undone as a whole.
            assertEquals(0, count(connection, "select count(*) from ps_fail"));
        }
    }

    @Test
    void largeParametersReachTheServerWhole() throws SQLException {
        // 1 << 20 bytes is one mebibyte, filled with a pattern from i * 31 so that lost or
        // misplaced chunks change the content.
        final byte[] bytes = new byte[1 << 20];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        final char[] chars = new char[100000];
        // Each é is two bytes in UTF-8, so each string is 200000 bytes on the wire while length
        // counts 100000 characters.
        Arrays.fill(chars, '\u00e9');
        try (Connection connection = TestDatabase.connect();
            PreparedStatement statement = connection.prepareStatement("select ?::bytea, ?::text, length(?::text)")) {
            statement.setBytes(1, bytes);
            statement.setString(2, new String(chars));
            statement.setString(3, new String(chars));
            try (ResultSet rows = statement.executeQuery()) {
                assertTrue(rows.next());
                assertArrayEquals(bytes, rows.getBytes(1));
                assertEquals(new String(chars), rows.getString(2));
                assertEquals(100000, rows.getInt(3));
            }
        }
    }
}
