/*
 * Integration tests that run the driver against a live server through TestDatabase connections.
 * They check result-set metadata with ExtendedMetadata on, statement cancellation, notices turned
 * into warnings, SQL states on errors, manual commit and rollback as seen from a second
 * connection, and the two TransactionErrorMode settings. Each test that writes drops and recreates
 * its own table first, so no test depends on data left by another. The rows and cancelled helpers
 * are shared across tests.
 */
package com.seltera.jdbc.greenplum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

class SessionTest {

    /**
     * Joins column a of every row, in ascending order, into one string with no separator. For
     * example, rows 2 and 3 give "23", and an empty table gives "". The table name is pasted into
     * the SQL as given.
     */
    private static String rows(final Connection connection, final String table) throws SQLException {
        final StringBuilder found = new StringBuilder();
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery("select a from " + table + " order by a")) {
            while (rows.next()) {
                found.append(rows.getInt(1));
            }
        }
        return found.toString();
    }

    @Test
    void extendedMetadataDescribesTableColumns() throws Exception {
        try (Connection connection = TestDatabase.connect()) {
            // Runs the script stubs/pg_attrdef_adsrc.sql, read as UTF-8 from a path relative to
            // the working directory, on a plain connection before the table is created.
            TestDatabase.run(connection, new String(Files.readAllBytes(Paths.get("stubs", "pg_attrdef_adsrc.sql")), StandardCharsets.UTF_8));
            TestDatabase.run(connection, "drop table if exists meta_t; create table meta_t (id serial primary key, name text not null, note text)");
        }
        // A second connection with ExtendedMetadata set to true; every metadata assertion below is
        // made on this one.
        try (Connection connection = TestDatabase.connect("ExtendedMetadata", "true"); Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery("select id, name, note, 1 as one from meta_t")) {
            final ResultSetMetaData meta = rows.getMetaData();
            assertEquals("public", meta.getSchemaName(1));
            assertEquals("meta_t", meta.getTableName(2));
            // The serial column id counts as auto-increment, the plain text column does not.
            assertTrue(meta.isAutoIncrement(1));
            assertFalse(meta.isAutoIncrement(2));
            assertEquals(ResultSetMetaData.columnNoNulls, meta.isNullable(2));
            assertEquals(ResultSetMetaData.columnNullable, meta.isNullable(3));
            // The computed column "1 as one" has no source table, so its table name is empty.
            assertEquals("", meta.getTableName(4));
            // The table was just created, so the query returns no rows.
            assertFalse(rows.next());
        }
    }

    /**
     * Starts a thread that cancels the statement after 500 ms while the query runs on the calling
     * thread. It asserts that reading the first row throws, that the whole call took under five
     * seconds, well short of the 10 s sleep, and that the same connection still answers select 1.
     * It returns the exception so callers can check its SQL state.
     */
    private static SQLException cancelled(final Statement statement, final Callable<ResultSet> query) throws Exception {
        final Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(500);
                statement.cancel();
            }
            catch (final Exception e) {
                // A Runnable cannot throw checked exceptions, so failures from sleep or cancel are
                // wrapped; this ends only the canceller thread.
                throw new IllegalStateException(e);
            }
        });
        final long start = System.nanoTime();
        canceller.start();
        final SQLException e = assertThrows(SQLException.class, () -> query.call().next());
        // Joined before the timing check so the cancel has fully finished.
        canceller.join();
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        try (Statement next = statement.getConnection().createStatement(); ResultSet rows = next.executeQuery("select 1")) {
            assertTrue(rows.next());
        }
        return e;
    }

    @Test
    void cancelStopsARunningStatement() throws Exception {
        try (Connection connection = TestDatabase.connect(); PreparedStatement statement = connection.prepareStatement("select pg_sleep(10)")) {
            // A prepared statement reports the server's query-cancelled state 57014.
            assertEquals("57014", cancelled(statement, statement::executeQuery).getSQLState());
        }
        // the server sends a plain query's RowDescription only with the error, after the cancel flag is set
        try (Connection connection = TestDatabase.connect(); Statement statement = connection.createStatement()) {
            assertEquals("HY008", cancelled(statement, () -> statement.executeQuery("select pg_sleep(10)")).getSQLState());
        }
    }

    @Test
    void noticesBecomeWarningsAndErrorsKeepTheirState() throws SQLException {
        try (Connection connection = TestDatabase.connect(); Statement statement = connection.createStatement()) {
            // The DO block raises one notice, which must appear as the statement's only warning.
            statement.execute("do $$ begin raise notice 'hello'; end $$");
            final SQLWarning warning = statement.getWarnings();
            assertTrue(warning.getMessage().contains("hello"));
            assertNull(warning.getNextWarning());
            // A query on a missing table fails with the server's state 42P01, and the message
            // names the table.
            final SQLException e = assertThrows(SQLException.class, () -> statement.executeQuery("select * from no_such_table_here"));
            assertEquals("42P01", e.getSQLState());
            assertTrue(e.getMessage().contains("no_such_table_here"));
            // Running another statement clears the earlier warning.
            statement.execute("select 1");
            assertNull(statement.getWarnings());
            // The temporary function raises a notice for each row. The query below makes three
            // calls, and the statement must still return rows and then run a further query
            // normally.
            TestDatabase.run(connection, "create or replace function pg_temp.noisy(i int) returns int as"
                + " $$ begin raise notice 'row %', i; return i; end $$ language plpgsql");
            try (ResultSet rows = statement.executeQuery("select pg_temp.noisy(g) from generate_series(1, 3) g")) {
                assertTrue(rows.next());
            }
            try (ResultSet rows = statement.executeQuery("select 2")) {
                assertTrue(rows.next());
                assertEquals(2, rows.getInt(1));
            }
        }
    }

    @Test
    void transactionsCommitAndRollBack() throws SQLException {
        try (Connection connection = TestDatabase.connect(); Connection other = TestDatabase.connect()) {
            TestDatabase.run(connection, "drop table if exists tx_t; create table tx_t (a int4)");
            // From here on, inserts stay invisible to the other connection until they are
            // committed.
            connection.setAutoCommit(false);
            TestDatabase.run(connection, "insert into tx_t values (1)");
            assertEquals("", rows(other, "tx_t"));
            // Rollback discards row 1, so after the commit the other connection sees only row 2.
            connection.rollback();
            TestDatabase.run(connection, "insert into tx_t values (2)");
            connection.commit();
            assertEquals("2", rows(other, "tx_t"));
            TestDatabase.run(connection, "insert into tx_t values (3)");
            // Turning autocommit back on commits the pending insert of 3, giving "23".
            connection.setAutoCommit(true);
            assertEquals("23", rows(other, "tx_t"));
        }
    }

    @Test
    void errorModesRecoverTheTransaction() throws SQLException {
        // The same scenario runs once under each TransactionErrorMode.
        for (final String mode : new String[] { "1", "2" }) {
            try (Connection connection = TestDatabase.connect("TransactionErrorMode", mode)) {
                TestDatabase.run(connection, "drop table if exists tx_mode; create table tx_mode (a int4)");
                connection.setAutoCommit(false);
                TestDatabase.run(connection, "insert into tx_mode values (1)");
                TestDatabase.run(connection, "insert into tx_mode values (2)");
                // Inserting 'x' into the int4 column fails. The chained next exception carries
                // error code 7005 in mode 1 and 7006 in mode 2.
                final SQLException e = assertThrows(SQLException.class, () -> TestDatabase.run(connection, "insert into tx_mode values ('x')"));
                assertEquals(mode.equals("1") ? 7005 : 7006, e.getNextException().getErrorCode());
                TestDatabase.run(connection, "insert into tx_mode values (3)");
                connection.commit();
                // In mode 1 rows 1 and 2 are lost and only row 3 commits. In mode 2 they survive,
                // so all three commit as "123".
                assertEquals(mode.equals("1") ? "3" : "123", rows(connection, "tx_mode"));
            }
        }
    }
}
