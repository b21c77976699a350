package com.seltera.jdbc.greenplum;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Where the tests find their server: system properties gp.host, gp.port, gp.database, gp.user
 * and gp.password, by default a PostgreSQL server on localhost:5432 with a database test.
 */
final class TestDatabase {

    static final String HOST = System.getProperty("gp.host", "localhost");
    static final String PORT = System.getProperty("gp.port", "5432");
    static final String DATABASE = System.getProperty("gp.database", "test");

    private TestDatabase() {
    }

    static String url(final String database) {
        return "jdbc:seltera:greenplum://" + HOST + ":" + PORT + "/" + database;
    }

    /** Opens a connection; settings are given as name, value pairs. */
    static Connection connect(final String... settings) throws SQLException {
        final Properties properties = new Properties();
        properties.setProperty("user", System.getProperty("gp.user", "postgres"));
        if (System.getProperty("gp.password") != null) {
            properties.setProperty("password", System.getProperty("gp.password"));
        }
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return DriverManager.getConnection(url(DATABASE), properties);
    }

    static void run(final Connection connection, final String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
