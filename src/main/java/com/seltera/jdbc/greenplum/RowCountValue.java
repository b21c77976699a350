package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplum.wireprotocol.RowData;
import com.seltera.jdbc.greenplumbase.IntegerValue;

import java.sql.SQLException;

/**
 * Value type for a row count (returned with update / inserts / deletes).
 **/
public class RowCountValue extends IntegerValue implements RowReadable
{
  private static String footprint = "$Revision: #3 $";

  /**
   * Constructs a row count value.
   **/
  public RowCountValue(GreenplumImplConnection conn)
  {
    super(conn.baseConnection, 170);
  }

  /**
   *{@inheritDoc}
   **/
  public void readFrom(RowData protocol) throws SQLException
  {
    int length = protocol.readInt();
    if (length > 0)
    {
      super.value = protocol.readInt();
    }
    super.isNull = (length < 0);
  }
}
