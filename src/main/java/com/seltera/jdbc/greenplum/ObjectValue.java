/*
 * Reads one column from a row as an object. A negative length marks SQL NULL, while any length of
 * zero or more fills objectValue through readObjectValue.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplumbase.BaseObjectValue;
import com.seltera.jdbc.greenplum.wireprotocol.RowData;

import java.sql.SQLException;

public class ObjectValue extends BaseObjectValue implements RowReadable {
    private static String footprint = "$Revision: #3 $";

    public ObjectValue(GreenplumImplConnection connection) {
        super(connection.baseConnection, 174);
    }

    public void readFrom(RowData row) throws SQLException {
        int length = row.readLength();
        if (length >= 0)
            this.objectValue = row.readObjectValue();
        this.isNull = (length < 0);
    }
}
