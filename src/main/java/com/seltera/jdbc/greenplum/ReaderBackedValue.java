/*
 * Holds a character column value read from row data in one of two forms. Values shorter than
 * maxInlineLength keep their raw encoded bytes inline; longer ones are decoded through the
 * connection's charset converter into a CharacterStore. The inline flag picks which form each
 * getter reads. Numeric, boolean, date and time getters parse the trimmed result of getString.
 * writeTo and readFromProtocol use one matching layout of null flag, inline flag and payload.
 * releaseBuffer runs before each refill so a store another holder still references is not
 * overwritten.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.greenplumutil.CharsetConverter;
import com.seltera.greenplumutil.ReaderInputStream;
import com.seltera.greenplumutil.UtilException;
import com.seltera.jdbc.greenplum.wireprotocol.RowData;
import com.seltera.jdbc.greenplumbase.BaseConnection;
import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.CharacterStore;
import com.seltera.jdbc.greenplumbase.DateTimeValue;
import com.seltera.jdbc.greenplumbase.ErrorFactory;
import com.seltera.jdbc.greenplumbase.LimitedInputStream;
import com.seltera.jdbc.greenplumbase.LimitedReader;
import com.seltera.jdbc.greenplumbase.ValueInput;
import com.seltera.jdbc.greenplumbase.ValueOutput;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * Base class for non-binary type value.
 **/
public class ReaderBackedValue extends BaseValue implements RowReadable
{
  /**
   * Decoded characters for values held outside the inline bytes. It is also filled from the inline
   * bytes on demand when a Clob is requested.
   */
  protected CharacterStore buffer;
  /**
   * True once this value has filled buffer. releaseBuffer uses it to decide whether to release the
   * store, and ensureBuffered uses it to decode only once.
   */
  protected boolean bufferFilled;
  /**
   * When true, buffered readers from getCharacterStream are wrapped in LimitedReader so an offset
   * limit can be applied.
   */
  protected boolean wrapReaders = true;
  /**
   * The connection's buffer size, used as the store capacity in readFromProtocol, where -1 falls
   * back to 2048.
   */
  protected final int bufferSize;

  /**
   * Zero-length placeholder so an oversized charBuffer can be dropped without a null check.
   */
  private final char[] EMPTY_CHARS = new char[0];
  /**
   * Scratch array reused across getString calls on buffered values. It grows to the largest size
   * needed.
   */
  private char[] charBuffer = EMPTY_CHARS;
  /**
   * After a getString, a scratch array longer than this many chars is replaced by the empty array
   * rather than kept.
   */
  private final int MAX_CHAR_BUFFER = 65536;
  /**
   * Raw encoded bytes of an inline value. Capacity can exceed length, and only the first length
   * bytes are meaningful.
   */
  protected byte[] bytes = new byte[1];
  /**
   * Byte length from the wire. After readFrom, a negative value means NULL.
   */
  protected int length;

  /**
   * Values smaller than this size will be stored in the inline
   * byte buffer, larger ones in a character store.
   **/
  public int maxInlineLength = 16384;
  /**
   * Selects the storage the getters read: the bytes array when true, buffer when false.
   */
  private boolean inline = false;
  /**
   * Decodes inline bytes and buffered wire streams. copyFrom replaces it with the source's
   * converter so copied bytes decode the same way.
   */
  protected CharsetConverter converter;

  /**
   * Creates a new value of the given type for the connection.
   **/
  public ReaderBackedValue(GreenplumImplConnection conn, int type) {
    // The encoding comes from the protocol connection at construction and is kept until copyFrom
    // swaps it.
    super.connection = conn.baseConnection;
    super.type = type;
    this.bufferSize = conn.baseConnection.getBufferSize();
    this.converter = conn.protocolConnection.getEncoding();
  }


  /**
   *{@inheritDoc}
   **/
  public void readFrom(RowData protocol) throws SQLException
  {
    try
    {
      // Releasing first lets the previous row's store be handed back or detached before this row
      // reuses anything.
      releaseBuffer();

      this.length = protocol.readInt();
      if (this.length < 0)  // null value
      {
        super.isNull = true;
      }
      else
      {
        super.isNull = false;

        // The comparison is strict. With the default 16384, a 16383-byte value stays inline and a
        // 16384-byte value goes to the store.
        if (length < maxInlineLength)
        {
          inline = true;
          readInline(protocol, length);
        }
        else
        {
          inline = false;
          readBuffered(protocol, length);
        }

      }
    }
    catch (UtilException ce)
    {
      throw super.connection.getErrorFactory().convert(ce);
    }
  }

  private final void readInline(RowData protocol, int length) throws SQLException
  {
    // The array only grows, never shrinks, so it keeps the largest capacity seen across rows.
    if (length > bytes.length)
    {
      bytes = new byte[length];
    }
    protocol.readBytes(bytes, 0, length);
  }

  private final void readBuffered(RowData protocol, int length) throws SQLException, UtilException
  {
    // A new store is created with argument 2048; an existing one is reset and reused.
    if (buffer == null)
    {
      buffer = new CharacterStore(2048, super.connection.getErrorFactory());
    }
    else
    {
      buffer.reset();
    }
    // The flag is set before fill, so a later releaseBuffer still releases the store even if
    // filling throws.
    bufferFilled = true;
    InputStream stream = protocol.readStream(length);
    Reader reader = converter.toReader(stream);
    buffer.fill(reader);
  }

  /**
   * @return true, since the reader supports streaming results.
   **/
  @Override
  public boolean supportsStreaming() {
    return true;
  }

  /**
   * Resets this value to the unset, null state.
   **/
  @Override
  public void reset() {
    // Only the state flags and cached object are cleared. The bytes and store stay in place for
    // reuse.
    super.isNull = true;
    super.cached = false;
    super.cachedObject = null;
  }

  /**
   * Copies the data from another value into this value.
   **/
  @Override
  public void copyFrom(BaseValue value) throws SQLException
  {
    // Releases this value's own store before refilling, as readFrom does.
    super.copyFrom(value);

    releaseBuffer();

    if (!super.isNull)
    {
      // The cast requires the source to be a ReaderBackedValue; any other BaseValue here ends in
      // ClassCastException.
      ReaderBackedValue bvalue = (ReaderBackedValue) value;
      if (bvalue.inline)
      {
        inline = true;
        // The array grows to the source's full capacity but is never shrunk. Only length bytes are
        // copied.
        if (bytes.length < bvalue.bytes.length)
        {
          bytes = new byte[bvalue.bytes.length];
        }
        length = bvalue.length;
        System.arraycopy(bvalue.bytes, 0, bytes, 0, length);
      }
      else
      {
        inline = false;
        if (buffer == null)
        {
          // A store created on this path gets Integer.MAX_VALUE as its argument, unlike the 2048
          // used when reading from the wire.
          buffer = new CharacterStore(Integer.MAX_VALUE, super.connection.getErrorFactory());
        }
        else
        {
          buffer.truncate(0L);
        }
        // The source's whole character stream, requested with offset -1, is written from position
        // 0 after truncation, so no old characters remain.
        buffer.write(0L, value.getCharacterStream(-1, super.connection, super.connection.getErrorFactory(), false));
        this.bufferFilled = true;
      }
      this.converter = bvalue.converter;
    }

  }

  /**
   * Copies into a value of its own, so that reading the next row leaves the copy alone.
   **/
  @Override
  public BaseValue copy() throws SQLException
  {
    // Before copyFrom runs, the copy gets a fresh one-byte array and no store. Its grow-and-copy
    // and store creation then act on the copy's own storage, not on references super.copy may have
    // carried over.
    ReaderBackedValue value = (ReaderBackedValue) super.copy();
    value.bytes = new byte[1];
    value.buffer = null;
    value.bufferFilled = false;
    value.copyFrom(this);
    return value;
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public Reader getCharacterStream(int offset, BaseConnection c, ErrorFactory factory, boolean suspendable) throws SQLException
  {
    if (super.isNull)
    {
      return null;
    }

    // Inline values decode the bytes into a new reader on each call. The offset is not applied on
    // this path.
    if (inline)
    {
      try
      {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes, 0, length);
        return converter.toReader(stream);
      }
      catch(UtilException e)
      {
        throw factory.createException(6024);
      }
    }

    try
    {
      int o = -1;
      Reader reader = buffer.getReader();

      // The wrapper starts with limit -1. A caller's offset other than -1 replaces that limit. A
      // reader that is already a LimitedReader is not wrapped again.
      if (wrapReaders)
      {
        if (!(reader instanceof LimitedReader))
        reader = new LimitedReader(reader, o, c, factory);

        if (offset != -1)
          ((LimitedReader)reader).limit = offset;
      }
      return reader;
    }
    catch(Exception e)
    {
      // SQLExceptions pass through unchanged. Any other failure is reported as error 6024.
      if (e instanceof SQLException)
        throw (SQLException)e;
      throw factory.createException(6024);
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public InputStream getAsciiStream(int offset, BaseConnection c, ErrorFactory factory, boolean suspendable) throws SQLException
  {
    if (super.isNull)
    {
      return null;
    }

    try
    {
      InputStream result = null;
      Reader reader;
      // Both storage forms end up as a character reader, which ReaderInputStream turns back into
      // bytes before the limiting wrapper is applied.
      if (inline)
      {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes, 0, length);
        reader = converter.toReader(stream);
      }
      else
      {
        reader = buffer.getReader();
      }
      result = new ReaderInputStream(reader);
      if (result != null)
      {
        if (!(result instanceof LimitedInputStream))
          result = new LimitedInputStream(result, -1L, c, factory);

        // As with the character stream, an offset other than -1 becomes the stream's limit.
        if (offset != -1)
          ((LimitedInputStream)result).limit = offset;
      }

      return result;

    }
    catch(UtilException e)
    {
      throw factory.createException(6024);
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public String getString(int offset, ErrorFactory factory) throws SQLException
  {
    if (super.isNull)
    {
      return null;
    }

    if (inline)
    {
      return getStringInline(offset, factory);
    }

    try {
      // The size read is the store length capped by offset. For example, a store of 10 chars with
      // offset 4 yields a 4-char string, and offset -1 yields all 10.
      long furtherSize = buffer.getLength();
      if (offset != -1 && furtherSize > offset)
      {
        furtherSize = offset;
      }
      // A size that cannot index a char array is rejected before allocating.
      if (furtherSize >= Integer.MAX_VALUE)
      {
        throw factory.createException(6024);
      }
      if (charBuffer.length < (int)furtherSize)
      {
        charBuffer = new char[(int) furtherSize];
      }
      // The read can fill more than furtherSize chars when the scratch array is larger. Only the
      // first furtherSize become the string.
      buffer.read(charBuffer, 0, 1L, charBuffer.length);
      String s = new String(charBuffer, 0, (int) furtherSize);
      if (charBuffer.length > MAX_CHAR_BUFFER)
      {
        charBuffer = EMPTY_CHARS; // let GC take the buf.
      }
      return s;
    }
    catch(Exception e)
    {
      if (e instanceof SQLException)
        throw (SQLException)e;
      throw factory.createException(6024);
    }
  }

  private final String getStringInline(int offset, ErrorFactory factory) throws SQLException
  {
    String s = null;
    // Clearing the sign bit maps -1 to Integer.MAX_VALUE, which skips truncation. Any other value
    // cuts the decoded string by characters, not bytes. For example, offset 5 on "abcdefg" gives
    // "abcde".
    int offsetLength = (offset & Integer.MAX_VALUE);
    if (offsetLength == Integer.MAX_VALUE)
    {
      try
      {
        s = converter.decode(bytes, 0, length);
      }
      catch(UtilException e)
      {
        throw factory.convert(e);
      }
    }
    else
    {
      try
      {
        s = converter.decode(bytes, 0, length);
        if (offsetLength < s.length())
        {
          s = s.substring(0, offsetLength );
        }
      }
      catch(UtilException e)
      {
        throw factory.convert(e);
      }
    }
    return s;
  }

  /**
   * @return a Clob for the large object types, otherwise the string value.
   **/
  @Override
  public Object getObject() throws SQLException
  {
    // Type codes 164 and 165 return a Clob backed by the store. Every other type returns the full
    // string.
    if (super.type == 164 || super.type == 165)
    {
      if (super.isNull)
      {
        return null;
      }
      else
      {
        try
        {
          // Inline values are first decoded into the store so the Clob can read characters from
          // it.
          ensureBuffered();
          buffer.reset();
          return new com.seltera.jdbc.greenplumbase.BaseClob(buffer, super.connection, null);
        }
        catch(UtilException e)
        {
          throw new SQLException("Can't get Object");
        }
      }
    }
    else
    {
      return getString(-1, super.connection.getErrorFactory());
    }
  }

  private final void ensureBuffered() throws UtilException, SQLException
  {
    // The check skips values that already live in the store and inline values decoded by an
    // earlier call. A Clob request on an inline value therefore decodes its bytes only once.
    if (inline && !bufferFilled)
    {
      if (buffer == null)
      {
        buffer = new CharacterStore(2048, super.connection.getErrorFactory());
      }
      else
      {
        buffer.reset();
      }
      bufferFilled = true;
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes, 0, length);
      Reader bufReader = converter.toReader(stream);
      buffer.fill(bufReader);
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public Clob getClob(BaseConnection conn, ErrorFactory factory) throws SQLException
  {
    // Only type codes 164 and 165 convert to a Clob. A NULL value of those types returns null
    // rather than an error.
    if (super.type != 164 && super.type != 165)
    {
      throw unsupportedConversion(factory);
    }
    else if (super.isNull)
    {
      return null;
    }
    else
    {
      try
      {
        ensureBuffered();
        buffer.reset();
        return new com.seltera.jdbc.greenplumbase.BaseClob(buffer, conn, factory);
      }
      catch(UtilException ce)
      {
        throw factory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public void writeTo(ValueOutput protocol) throws SQLException
  {
    // Writes a null flag, then an inline flag. Inline values follow with an int length and that
    // many bytes; stored values follow with a reader over the store. readFromProtocol reads the
    // same order back.
    protocol.writeBoolean(super.isNull);
    if (!super.isNull)
    {
      if (inline)
      {
        if (!super.isNull)
        {
          protocol.writeBoolean(true);
          protocol.writeInt(length);
          protocol.writeBytes(bytes, 0, length);
        }
      }
      else
      {
        if (!super.isNull)
        {
          protocol.writeBoolean(false);
          protocol.writeReader(this.buffer.getReader());
        }
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public void readFromProtocol(ValueInput protocol)
  throws SQLException
  {
    // Mirrors writeTo: null flag, inline flag, then either a length with bytes or a reader.
    super.isNull = protocol.readBoolean();
    if (!super.isNull)
    {
      if (protocol.readBoolean())
      {

        inline = true;
        int size = protocol.readInt();
        // Unlike readInline, the array is reallocated whenever its size differs, so here its
        // capacity equals the length.
        if (bytes == null || bytes.length != size)
        {
          bytes = new byte[size];
        }
        protocol.readBytes(bytes, 0, size);
        this.length = size;
      }
      else
      {
        inline = false;
        releaseBuffer();
        Reader reader = protocol.readReader();
        if (buffer == null)
        {
          // A bufferSize of -1 falls back to a capacity of 2048.
          int bmax = bufferSize==-1 ? 2048 : bufferSize;
          buffer = new CharacterStore(bmax, super.connection.getErrorFactory());
        }
        else
        {
          buffer.reset();
        }
        bufferFilled = true;
        buffer.fill(reader);
      }
      // The cached object is cleared so getObject and friends rebuild from the new data instead of
      // returning the previous value.
      super.cached = false;
      super.cachedObject = null;
    }
  }

  /**
   * @return true, since the value can be copied
   **/
  @Override
  public boolean isCopyable()
  {
    return true;
  }

  /**
   * Sets whether returned readers are wrapped.
   **/
  @Override
  public void setWrapReaders(boolean wrap)
  {
    wrapReaders = wrap;
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public byte getByte(ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return 0;
    }
    else
    {
      try
      {
        return Byte.parseByte(getString(-1, errorFactory).trim());
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public BigDecimal getBigDecimal(ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return null;
    }
    else
    {
      try
      {
        String s = getString(-1, errorFactory);
        return new BigDecimal(s.trim());
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public boolean getBoolean(ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return false;
    }
    else
    {
      try
      {
        // Accepts true, t and 1, or false, f and 0, ignoring case and surrounding spaces. For
        // example, " T " reads as true, while "yes" raises error 6024.
        String s = getString(-1, errorFactory).trim();
        if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("1"))
        {
          return true;
        }
        else if(s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("0"))
        {
          return false;
        }
        else
        {
          throw errorFactory.createException(6024);
        }
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public byte[] getBytes(int offset, CharsetConverter encoder, ErrorFactory factory) throws SQLException
  {
    if (super.isNull)
    {
      return null;
    }
    else
    {
      try
      {
        String s = getString(-1, factory);
        CharacterStore str = null;
        // The string is re-encoded with the caller's encoder. An offset other than -1 then keeps
        // only the first offset bytes, so 10 bytes with offset 4 return the first 4.
        byte [] bBuffer = toBytes(s, encoder, factory);
        if (offset != -1 && bBuffer.length > offset)
        {
          byte [] b = new byte[offset];
          System.arraycopy(bBuffer, 0, b, 0, offset);
          bBuffer = b;
        }
        return bBuffer;
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw factory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public Date getDate(int offset, ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return null;
    }
    else
    {
      try
      {
        // Date.valueOf needs the trimmed text in yyyy-[m]m-[d]d form. Any other text throws
        // IllegalArgumentException, which becomes error 6024.
        return Date.valueOf(getString(-1, errorFactory).trim());
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public Time getTime(int offset, ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return null;
    }
    else
    {
      try
      {
        // Time.valueOf needs hh:mm:ss. Any other text becomes error 6024.
        return Time.valueOf(getString(-1, errorFactory).trim());
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public DateTimeValue getParsedType(int offset, ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return null;
    }
    else
    {
      try
      {
        return DateTimeValue.parse(getString(-1, errorFactory).trim());
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public short getShort(ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return 0;
    }
    else
    {
      try
      {
        // A value outside the short range makes parseShort throw NumberFormatException, so it
        // surfaces as error 6024 rather than wrapping.
        return Short.parseShort(getString(-1,errorFactory).trim());
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public int getInt(ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return 0;
    }
    else
    {
      try
      {
        return Integer.parseInt(getString(-1,errorFactory).trim());
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public long getLong(ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return 0;
    }
    else
    {
      try
      {
        return Long.parseLong(getString(-1,errorFactory).trim());
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public float getFloat(ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return 0;
    }
    else
    {
      try
      {
        return Float.valueOf(getString(-1,errorFactory).trim()).floatValue();
      }
      catch(Exception e) {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public double getDouble(ErrorFactory errorFactory) throws SQLException
  {
    if (super.isNull)
    {
      return 0;
    }
    else
    {
      try
      {
        String s = getString(-1,errorFactory);
        // Inline values go through the inherited parseDouble on the untrimmed string. Stored
        // values are trimmed and parsed with Double.valueOf.
        if (inline)
        {
          return parseDouble(s);
        }
        return Double.valueOf(s.trim()).doubleValue();
      }
      catch(Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException)e;
        throw errorFactory.createException(6024);
      }
    }
  }

  /**
   * Releases any resources held by the current buffer.
   **/
  protected void releaseBuffer() throws SQLException {
    if (buffer != null) {
      // The reference count is read before release. If it was above 1 while this value had filled
      // the store, the reference is dropped so the next read builds a new store. For example, a
      // count of 2 releases and drops it, while a count of 1 releases but keeps the store for
      // reuse. An unfilled store with any references is also dropped.
      int references = buffer.getReferenceCount();
      if (bufferFilled) {
        buffer.release();
        bufferFilled = false;

        if (references > 1)
          buffer = null;
      }
      else if (references > 0)
      {
        buffer = null;
      }
    }
  }
}
