package com.seltera.jdbc.greenplum.wireprotocol;

import com.seltera.greenplumutil.CharEncoderPool;
import com.seltera.greenplumutil.CharsetConverter;
import com.seltera.jdbc.greenplum.GreenplumImplConnection;
import com.seltera.jdbc.greenplumbase.ErrorFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * One socket to the server with its message writer, input buffer and codec. The connection
 * runs the startup on its own channel; a cancel request uses a second one without startup.
 */
public class ProtocolConnection {

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    Socket socket;
    int bufferSizeKb = 64;
    ErrorFactory exceptions;
    /** A BEGIN (Bind and Execute of statement "B") rides in front of the next message and its reply is not read yet. */
    public boolean beginPending;
    CharEncoderPool encoderPool = new CharEncoderPool();
    MessageWriter writer;
    RowData inputBuffer;
    GreenplumImplConnection connection;
    ResponseReader activeReader;
    int transactionErrorMode;
    CharsetConverter charsetConverter = new CharsetConverter(StandardCharsets.UTF_8);

    public ProtocolConnection(final GreenplumImplConnection conn) throws SQLException {
        this.connection = conn;
        this.exceptions = conn.errors;
        this.transactionErrorMode = conn.transactionErrorMode;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(conn.host, conn.port), CONNECT_TIMEOUT_MILLIS);
            socket.setTcpNoDelay(true);
            inputBuffer = new RowData(this, socket.getInputStream());
        }
        catch (final IOException e) {
            shutdown();
            throw exceptions.createException(8001, new String[] { conn.host + ":" + conn.port, String.valueOf(e.getMessage()) });
        }
        writer = new MessageWriter(this);
    }

    public CharsetConverter getEncoding() {
        return charsetConverter;
    }

    public void shutdown() throws SQLException {
        try {
            socket.close();
        }
        catch (final IOException e) {
            throw exceptions.convert(e);
        }
    }
}
