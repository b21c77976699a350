/*
 * Reads a boolean column from a row. A negative length marks SQL NULL, a positive length reads one
 * byte that is true only for 't', and a zero length reads nothing and leaves booleanValue as it
 * was.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplumbase.BaseBooleanValue;
import com.seltera.jdbc.greenplum.wireprotocol.RowData;

import java.sql.SQLException;

public class BooleanValue extends BaseBooleanValue
  implements RowReadable
{
  private static String footprint = "$Revision: #3 $";

  public BooleanValue(GreenplumImplConnection connection)
  {
    super(connection.baseConnection, 152);
  }

  public void readFrom(RowData row)
    throws SQLException
  {
    int length = row.readLength();
    // 116 is 't'
    if (length > 0)
      this.booleanValue = (row.readByte() == 116);
    this.isNull = (length < 0);
  }
}
