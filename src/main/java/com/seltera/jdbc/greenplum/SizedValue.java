package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplum.wireprotocol.RowData;
import com.seltera.jdbc.greenplumbase.BaseConnection;
import com.seltera.jdbc.greenplumbase.BufferedValue;
import com.seltera.jdbc.greenplumbase.DataContext;
import com.seltera.jdbc.greenplumbase.DataValue;
import com.seltera.jdbc.greenplumbase.ErrorFactory;

import java.sql.SQLException;

/**
 * Holds a length-prefixed value in a buffer that grows to the largest value read and never
 * shrinks. The length field, not the buffer size, marks the valid bytes.
 */
public abstract class SizedValue extends BufferedValue implements RowReadable
{
    boolean needsRefresh;

    public SizedValue(final BaseConnection baseConnection, final int valueType, final int valueSize) {
        super(baseConnection, valueType, valueSize);
    }

    public void readFrom(final RowData rowData) throws SQLException {
        this.length = rowData.readInt();
        // A zero length reads no bytes and yields a non-null empty value.
        if (this.length > 0) {
            if (this.length > super.buffer.length) {
                super.buffer = new byte[this.length];
            }
            rowData.readBytes(super.buffer, 0, this.length);
        }
        // a negative length marks a null value
        ((DataValue) this).nullValue = (this.length < 0);
        // A new value was just read, so no refresh is pending.
        this.needsRefresh = false;
    }

    @Override
    public void bindTo(final DataContext context) throws SQLException {
        super.bindTo(context);
        this.needsRefresh = false;
    }

    @Override
    public Object getObject() throws SQLException {
        // The object form is the string form.
        return this.getString(-1, (ErrorFactory) null);
    }
}
