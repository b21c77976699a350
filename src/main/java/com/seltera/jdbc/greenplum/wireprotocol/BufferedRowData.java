package com.seltera.jdbc.greenplum.wireprotocol;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Holds whole backend messages copied from another RowData; it never reads the stream.
 */
public class BufferedRowData extends RowData {

    public BufferedRowData(final ProtocolConnection connection) {
        super(connection, null);
    }

    public void clear() {
        position = 0;
        limit = 0;
    }

    public void append(final byte[] message) {
        if (limit + message.length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(limit + message.length, bytes.length * 2));
        }
        System.arraycopy(message, 0, bytes, limit, message.length);
        limit += message.length;
    }

    /**
     * Reached by fill and the other reads when the buffered messages are used up.
     */
    @Override
    int receive(final byte[] b, final int off, final int len) throws SQLException {
        throw connection.exceptions.createException(1019, new String[] { "end of buffered data" });
    }
}
