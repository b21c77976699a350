/*
 * Keeps a value as the raw bytes of one length-prefixed row field. It marks the value for parsing
 * again whenever new bytes arrive or it is bound to a new context. Its object form is its string
 * value.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplum.wireprotocol.RowData;
import com.seltera.jdbc.greenplumbase.BaseConnection;
import com.seltera.jdbc.greenplumbase.BufferedValue;
import com.seltera.jdbc.greenplumbase.DataContext;

import java.sql.SQLException;

public abstract class SizedValue extends BufferedValue implements RowReadable
{
    /**
     * Cleared by every read and bind, so cached parsed results are never reused for new bytes.
     */
    boolean parsed;

    public SizedValue(final BaseConnection baseConnection, final int valueType, final int valueSize) {
        super(baseConnection, valueType, valueSize);
    }

    public void readFrom(final RowData rowData) throws SQLException {
        // The buffer grows only when it is too small, so bytes may be longer than length. A length
        // of 0 gives an empty value that is not null.
        this.length = rowData.readInt();
        if (this.length > 0) {
            if (this.length > this.bytes.length) {
                this.bytes = new byte[this.length];
            }
            rowData.readBytes(this.bytes, 0, this.length);
        }
        // a negative length marks a null value
        this.isNull = (this.length < 0);
        // A new value was just read, so it must be parsed again.
        this.parsed = false;
    }

    @Override
    public void bindTo(final DataContext context) throws SQLException {
        super.bindTo(context);
        this.parsed = false;
    }

    @Override
    public Object getObject() throws SQLException {
        return this.getString(-1, this.connection.getErrorFactory());
    }
}
