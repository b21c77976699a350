package com.seltera.jdbc.greenplum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectionTest {

    @Test
    void connectsQueriesAndCloses() throws SQLException {
        final Connection connection = TestDatabase.connect();
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery("select 1, 'a'")) {
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
            assertEquals("a", rows.getString(2));
            assertFalse(rows.next());
        }
        connection.close();
        assertTrue(connection.isClosed());
        assertEquals("08003", assertThrows(SQLException.class, connection::createStatement).getSQLState());
    }

    @Test
    void unknownDatabaseFailsWithServerState() {
        final Properties properties = new Properties();
        properties.setProperty("user", System.getProperty("gp.user", "postgres"));
        final SQLException e = assertThrows(SQLException.class,
            () -> DriverManager.getConnection(TestDatabase.url("no_such_database_here"), properties));
        assertEquals("3D000", e.getSQLState());
        assertTrue(e.getMessage().contains("no_such_database_here"));
    }

    @Test
    void unreachablePortAndBadUrlFail() throws SQLException {
        final Properties properties = new Properties();
        assertEquals("08001", assertThrows(SQLException.class,
            () -> DriverManager.getConnection("jdbc:seltera:greenplum://" + TestDatabase.HOST + ":1/test", properties)).getSQLState());
        assertEquals("08001", assertThrows(SQLException.class,
            () -> new GreenplumDriver().connect("jdbc:seltera:greenplum://host:port/test", properties)).getSQLState());
        assertNull(new GreenplumDriver().connect("jdbc:other://localhost/test", properties));
    }
}
