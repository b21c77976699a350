/*
 * Lets a value fill itself from a row's wire data.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplum.wireprotocol.RowData;

import java.sql.SQLException;

public interface RowReadable
{
  void readFrom(RowData rowData)
    throws SQLException;
}
