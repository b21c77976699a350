/*
 * Holds a hex- or escape-encoded binary column value, decoding it from row data into a
 * LargeObjectStore sized by the connection's lob chunk size. readFrom picks the decoder from the
 * server version and the value's first two bytes. copyFrom refills the store from another value's
 * binary stream. A store that is marked shared and still open is dropped rather than reused, so
 * another holder's data stays intact.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.greenplumutil.LargeObjectStore;
import com.seltera.greenplumutil.UtilException;
import com.seltera.jdbc.greenplum.wireprotocol.RowData;
import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.LobReader;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Base class for hex-binary based objects supporting streaming.
 **/
public class HexBinaryStreamValue extends LobReader implements RowReadable
{
  /**
   * Chunk size of the local store, taken from the connection.
   **/
  int chunkSize = ((GreenplumImplConnection)this.connection.implConnection).lobChunkSize;


  /**
   * Creates a new instance of the given type.
   **/
  public HexBinaryStreamValue(GreenplumImplConnection conn, int type)
  {
    super(conn.baseConnection, type);
  }

  /**
   *{@inheritDoc}
   **/
  public void readFrom(RowData protocol) throws SQLException
  {
    if (super.shared && super.store != null && !super.store.closed)
    {
      super.store = null;
    }
    super.shared = false;

    // A negative length means SQL NULL and skips the store. For zero or more bytes, the store is
    // created or reset before any decoding.
    int length = protocol.readInt();
    if (length >= 0)
    {
      try
      {
        if (super.store == null)
          super.store = new LargeObjectStore(chunkSize);
        else
          super.store.reset(2);

        // An empty value returns here with the store freshly created or reset and nothing written
        // to it.
        if (length == 0)
          return;

        InputStream stream;
        // servers from version 9 on may send the hex format prefixed with "\x"
        if(((GreenplumImplConnection)this.connection.implConnection).serverVersion>=9 && length > 1)
        {
          char hexChar0 = (char)protocol.readByte();
          char hexChar1 = (char)protocol.readByte();
          length -= 2;
          if (hexChar0 == '\\' && hexChar1 == 'x')
            stream = protocol.readHexStream(length);
          else
          {
            // escape format: the two bytes read start the escaped text
            stream = protocol.readEscapedStream(length, (byte)hexChar0, (byte)hexChar1);
          }
        }
        else
        {
          // Servers below version 9, and values of a single byte, go straight to escape decoding
          // of all length bytes.
          stream = protocol.readEscapedStream(length);
        }
        super.store.writeStream(0L, stream);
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
    // Only a source with type code 166 is streamed in. The store is truncated to zero first so old
    // bytes past the new value's end do not survive.
    if (!super.isNull && value.getTypeCode() == 166)
    {
      if (super.store == null)
        super.store = new LargeObjectStore(chunkSize);
      else
      {
        try
        {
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
