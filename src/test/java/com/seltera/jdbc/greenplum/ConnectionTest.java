/*
 * Exercises the driver's connection lifecycle against a live test database and against a scripted
 * loopback server. The live tests open, query and close a connection and check the SQLStates of
 * failed connects. The scripted server speaks just enough of the PostgreSQL frontend/backend
 * protocol to ask for a chosen authentication method, capture the client's password message,
 * accept the login and then record the client's closing message. This lets the password replies be
 * checked byte for byte.
 */
package com.seltera.jdbc.greenplum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
        // After close, any further use must fail with SQLState 08003, the standard state for a
        // connection that does not exist.
        assertEquals("08003", assertThrows(SQLException.class, connection::createStatement).getSQLState());
    }

    @Test
    void unknownDatabaseFailsWithServerState() {
        final Properties properties = new Properties();
        properties.setProperty("user", System.getProperty("gp.user", "postgres"));
        final SQLException e = assertThrows(SQLException.class,
            () -> DriverManager.getConnection(TestDatabase.url("no_such_database_here"), properties));
        // 3D000 is the server's invalid-catalog state, and the message must name the missing
        // database.
        assertEquals("3D000", e.getSQLState());
        assertTrue(e.getMessage().contains("no_such_database_here"));
    }

    @Test
    void unreachablePortAndBadUrlFail() throws SQLException {
        final Properties properties = new Properties();
        // Port 1 is assumed to have no listener, so the socket connect fails and surfaces as
        // 08001.
        assertEquals("08001", assertThrows(SQLException.class,
            () -> DriverManager.getConnection("jdbc:seltera:greenplum://" + TestDatabase.HOST + ":1/test", properties)).getSQLState());
        // A non-numeric port fails while the URL is parsed and also reports 08001, thrown straight
        // from connect without going through DriverManager.
        assertEquals("08001", assertThrows(SQLException.class,
            () -> new GreenplumDriver().connect("jdbc:seltera:greenplum://host:port/test", properties)).getSQLState());
        // A URL for another subprotocol yields null rather than an exception, as the Driver
        // contract requires so that DriverManager can try other drivers.
        assertNull(new GreenplumDriver().connect("jdbc:other://localhost/test", properties));
    }

    /** Answers the startup with the given authentication request and returns the client's reply. */
    private static String authenticate(final int method) throws Exception {
        // Port 0 picks a free ephemeral port, and a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    final DataInputStream in = new DataInputStream(socket.getInputStream());
                    final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // The startup message's length counts its own four bytes, so the body is the
                    // length minus 4; its content is read and discarded.
                    in.readFully(new byte[in.readInt() - 4]);
                    out.writeByte('R');
                    // An authentication request is 8 bytes (length plus method), and the MD5
                    // request adds a 4-byte salt, giving 12.
                    out.writeInt(method == 5 ? 12 : 8);
                    out.writeInt(method);
                    if (method == 5) {
                        out.write(new byte[] { 1, 2, 3, 4 });
                    }
                    out.flush();
                    final byte type = in.readByte();
                    final byte[] body = new byte[in.readInt() - 4];
                    in.readFully(body);
                    // Sends authentication-ok followed by ready-for-query with idle status, so the
                    // login completes and the driver can go on to close.
                    out.write(new byte[] { 'R', 0, 0, 0, 8, 0, 0, 0, 0, 'Z', 0, 0, 0, 5, 'I' });
                    out.flush();
                    // The reply is the message type, the body without its trailing zero byte, and
                    // the first byte the client sends on close; for method 3 that is 'p', "pw",
                    // 'X'.
                    return (char) type + new String(body, 0, body.length - 1, StandardCharsets.US_ASCII) + (char) in.readByte();
                }
                catch (final Exception e) {
                    return e.toString();
                }
            });
            final Properties properties = new Properties();
            properties.setProperty("user", "gp");
            properties.setProperty("password", "pw");
            try {
                DriverManager.getConnection("jdbc:seltera:greenplum://localhost:" + server.getLocalPort() + "/db", properties).close();
            }
            finally {
                // Closing the listener in finally unblocks accept if the driver failed before
                // connecting, so the async task ends instead of waiting forever.
                server.close();
            }
            // The five-second timeout bounds the wait if the scripted server never finishes.
            return reply.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void answersPasswordRequests() throws Exception {
        // Method 3 asks for the cleartext password, so the captured body is the password itself.
        assertEquals("ppwX", authenticate(3));
        // Method 5 asks for an MD5 digest salted with the bytes 1, 2, 3, 4, and the expected body
        // is the driver's hashed answer for user gp and password pw.
        assertEquals("pmd5aaa2619f86192062e42450e61e65a81dX", authenticate(5));
        // For method 10 the driver must refuse the login with 28000 rather than answer it;
        // getConnection throws, so authenticate never reaches reply.get.
        assertEquals("28000", assertThrows(SQLException.class, () -> authenticate(10)).getSQLState());
    }
}
