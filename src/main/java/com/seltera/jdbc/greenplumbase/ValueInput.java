package com.seltera.jdbc.greenplumbase;

import java.io.Reader;
import java.sql.SQLException;

/**
 * Source a value reads itself back from, in the order ValueOutput was written.
 */
public interface ValueInput {

    boolean readBoolean() throws SQLException;

    int readInt() throws SQLException;

    void readBytes(byte[] b, int off, int len) throws SQLException;

    Reader readReader() throws SQLException;
}
