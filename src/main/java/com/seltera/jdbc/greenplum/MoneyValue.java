/*
 * Reads a money column from a row. A negative length marks SQL NULL, only a positive length fills
 * fixedValue through readFixedValue, and a zero length reads nothing.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplumbase.FixedValue;
import com.seltera.jdbc.greenplum.wireprotocol.RowData;

import java.sql.SQLException;

public class MoneyValue extends FixedValue
  implements RowReadable
{
  private static String footprint = "$Revision: #3 $";

  public MoneyValue(GreenplumImplConnection connection)
  {
    super(connection.baseConnection, 171);
  }

  public void readFrom(RowData row)
    throws SQLException
  {
    int length = row.readLength();

    if (length > 0) {
      this.fixedValue = row.readFixedValue();
    }
    this.isNull = (length < 0);
  }
}
