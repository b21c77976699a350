package com.seltera.jdbc.greenplumbase;

import java.io.Reader;
import java.sql.SQLException;

/**
 * Sink a value writes itself to when it is serialised.
 */
public interface ValueOutput {

    void writeBoolean(boolean b) throws SQLException;

    void writeInt(int i) throws SQLException;

    void writeBytes(byte[] b, int off, int len) throws SQLException;

    void writeReader(Reader r) throws SQLException;
}
