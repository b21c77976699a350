/*
 * Holds a binary column value by streaming its bytes from row data into a LargeObjectStore sized
 * by the connection's lob chunk size. readFrom fills the store from the wire, and copyFrom refills
 * it from another value's binary stream. Both reuse an existing store unless it is marked shared.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.greenplumutil.LargeObjectStore;
import com.seltera.greenplumutil.UtilException;
import com.seltera.jdbc.greenplum.wireprotocol.RowData;
import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.LobReader;

import java.sql.SQLException;

/**
 * Value implementation dedicated to storing binary data that can be streamed directly into a
 * temporary local store.
 **/
public class BinaryStreamValue extends LobReader implements RowReadable
{
  /**
   * Chunk size of the local store, taken from the connection.
   **/
  int chunkSize = ((GreenplumImplConnection)this.connection.implConnection).lobChunkSize;


  /**
   * Creates a new instance.
   **/
  public BinaryStreamValue(GreenplumImplConnection conn)
  {
    // Fixes the type code at 172. The chunkSize field initializer runs only after this superclass
    // call returns, so it reads the connection the superclass has stored.
    super(conn.baseConnection, 172);
  }

  /**
   *{@inheritDoc}
   **/
  public void readFrom(RowData protocol) throws SQLException
  {
    // An open store that is marked shared is dropped rather than reset. The new row's bytes
    // therefore never overwrite data another holder is reading, and a fresh store is created
    // below.
    if (super.shared && super.store != null && !super.store.closed)
    {
      super.store = null;
    }
    super.shared = false;

    // A negative length marks SQL NULL and leaves the store untouched. Zero or more bytes are
    // streamed in starting at offset 0.
    int length = protocol.readInt();
    if (length >= 0)
    {
      try
      {
        if (super.store == null)
          super.store = new LargeObjectStore(chunkSize);
        else
          super.store.reset(2);

        super.store.writeStream(0L, protocol.readStream(length));
      }
      catch (Exception e)
      {
        throw this.connection.getErrorFactory().convert(e);
      }
    }
    super.isNull = (length < 0);
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public void copyFrom(BaseValue value) throws SQLException
  {
    super.copyFrom(value);
    // Only a source with type code 166 has its binary stream copied. For other types the store
    // stays as super.copyFrom left it.
    if (!super.isNull && value.getTypeCode() == 166)
    {
      if (super.store == null)
        super.store = new LargeObjectStore(chunkSize);
      else
      {
        try
        {
          // Truncating to zero first stops a shorter new value from leaving old trailing bytes in
          // the reused store.
          super.store.truncate(0L);
        }
        catch (UtilException ce)
        {
          throw this.connection.getErrorFactory().convert(ce);
        }
      }
      try
      {
        super.store.writeStream(0L, value.getBinaryStream(-1, this.connection, this.connection.getErrorFactory(), false));
      }
      catch(Exception e)
      {
        throw this.connection.getErrorFactory().convert(e);
      }
    }
  }
}
