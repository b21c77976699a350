/*
 * Holds a text value as encoded bytes together with the connection's character codec, and turns it
 * into a string, numbers, a boolean, dates, times, bytes or streams. Most conversions first decode
 * the whole value through getString and then trim and parse the result. Most of them also turn any
 * non-SQL failure into an exception from the error factory. The stream getters and getRawBytes
 * work on the stored bytes directly. The codec is set when the value is built and is carried into
 * copies, so the bytes are always decoded with the codec they were stored under.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.greenplumutil.CharsetConverter;
import com.seltera.greenplumutil.UtilException;
import com.seltera.jdbc.greenplumbase.BaseConnection;
import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.ErrorFactory;
import com.seltera.jdbc.greenplumbase.DateTimeValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

public class TextValue extends SizedValue
{
  private static String footprint = "$Revision: #5 $";
  /**
   * Decodes the stored bytes; it is set by every constructor and by copyFrom.
   */
  CharsetConverter codec;

  public TextValue(TextValue other)
  {
    // Keeps the source's type code and buffer size, and shares its codec object.
    super(other.connection, other.type, other.bytes.length);
    this.length = other.length;

    if (this.length > 0) {
      System.arraycopy(other.bytes, 0, this.bytes, 0, other.length);
    }
    this.isNull = other.isNull;
    this.codec = other.codec;
  }

  public TextValue(GreenplumImplConnection connection, int size)
  {
    super(connection.baseConnection, 168, size);
    // The encoding is read once here, and every later conversion uses this field.
    this.codec = connection.protocolConnection.getEncoding();
  }

  public TextValue(GreenplumImplConnection connection, int type, int size)
  {
    super(connection.baseConnection, type, size);
    this.codec = connection.protocolConnection.getEncoding();
  }

  @Override
  public void copyFrom(BaseValue other)
    throws SQLException
  {
    super.copyFrom(other);
    // The cast needs other to be a TextValue; any other value fails with ClassCastException after
    // super.copyFrom has already run.
    this.codec = ((TextValue)other).codec;
  }

  @Override
  public BaseValue copy() throws SQLException {
    return new TextValue(this);
  }

  @Override
  public String getString(int maxLength, ErrorFactory errorFactory)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    // -1 masks to Integer.MAX_VALUE and takes the first branch with no cut; otherwise the cut
    // counts decoded characters, not bytes, so a limit of 5 on "abcdefg" gives "abcde".
    int i = maxLength & 0x7FFFFFFF;
    String str;
    if (i == Integer.MAX_VALUE)
      try {
        str = this.codec.decode(this.bytes, 0, this.length);
      } catch (UtilException e) {
        throw errorFactory.convert(e);
      }
    else {
      try {
        str = this.codec.decode(this.bytes, 0, this.length);
        if (i < str.length())
          str = str.substring(0, i);
      }
      catch (UtilException e)
      {
        throw errorFactory.convert(e);
      }
    }
    return str;
  }

  @Override
  public BigDecimal getBigDecimal(ErrorFactory errorFactory) throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // -1 requests the full text, and trimming lets padded text such as " 12.5 " parse.
      String s = getString(-1, errorFactory);
      return new BigDecimal(s.trim());
    } catch (Exception e) {
      // An SQLException from getString passes through unchanged, while parse failures such as
      // NumberFormatException become the exception from createException.
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public boolean getBoolean(ErrorFactory errorFactory) throws SQLException
  {
    if (this.isNull) {
      return false;
    }
    String s = getString(-1, errorFactory).trim();
    // Matching ignores case after trimming, so " T " is true and "0" is false; any other text
    // throws.
    if ((s.equalsIgnoreCase("true")) || (s.equalsIgnoreCase("t")) || (s.equalsIgnoreCase("1")))
    {
      return true;
    }
    if ((s.equalsIgnoreCase("false")) || (s.equalsIgnoreCase("f")) || (s.equalsIgnoreCase("0")))
    {
      return false;
    }
    throw errorFactory.createException(6024);
  }

  @Override
  public byte getByte(ErrorFactory errorFactory) throws SQLException
  {
    if (this.isNull) {
      return 0;
    }
    try
    {
      return Byte.parseByte(getString(-1, errorFactory).trim());
    } catch (Exception e) {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public byte[] getBytes(int maxLength, CharsetConverter converter, ErrorFactory errorFactory)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    // The cut is made after conversion and counts bytes, so maxLength 4 on a 6-byte result keeps
    // the first 4.
    byte[] result = toBytes(getString(-1, errorFactory), null, errorFactory);
    if ((maxLength != -1) && (result.length > maxLength)) {
      byte[] truncated = new byte[maxLength];
      System.arraycopy(result, 0, truncated, 0, maxLength);
      result = truncated;
    }
    return result;
  }

  @Override
  public short getShort(ErrorFactory errorFactory) throws SQLException
  {
    if (this.isNull) {
      return 0;
    }
    try
    {
      return Short.parseShort(getString(-1, errorFactory).trim());
    } catch (Exception e) {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public int getInt(ErrorFactory errorFactory) throws SQLException
  {
    if (this.isNull) {
      return 0;
    }
    try
    {
      return Integer.parseInt(getString(-1, errorFactory).trim());
    } catch (Exception e) {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public long getLong(ErrorFactory errorFactory) throws SQLException
  {
    if (this.isNull) {
      return 0L;
    }
    try
    {
      String s = getString(-1, errorFactory);
      return parseLongValue(s.trim());
    } catch (Exception e) {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public float getFloat(ErrorFactory errorFactory) throws SQLException {
    if (this.isNull) {
      return 0.0F;
    }
    try
    {
      String s = getString(-1, errorFactory);
      // Unlike getDouble, this path trims before parsing.
      return Float.valueOf(s.trim()).floatValue();
    } catch (Exception e) {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public double getDouble(ErrorFactory errorFactory) throws SQLException {
    if (this.isNull) {
      return 0.0D;
    }
    try
    {
      String s = getString(-1, errorFactory);
      // The string is handed to parseDouble untrimmed.
      return parseDouble(s);
    } catch (Exception e) {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public Date getDate(int mode, ErrorFactory errorFactory) throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // Date and time both come from getParsedType, where mode chooses the parser.
      return getParsedType(mode, errorFactory).toDate();
    } catch (Exception e) {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public Time getTime(int mode, ErrorFactory errorFactory) throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      return getParsedType(mode, errorFactory).toTime();
    } catch (Exception e) {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public DateTimeValue getParsedType(int mode, ErrorFactory errorFactory) throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    String s = getString(-1, errorFactory);
    // Any mode other than -9999 parses the untrimmed text against the connection, and its
    // exceptions are not converted here; -9999 parses the trimmed text on its own.
    if (mode != -9999) {
      return DateTimeValue.parseWithContext(s, this.connection);
    }
    try {
      return DateTimeValue.parse(s.trim());
    } catch (Exception e) {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public InputStream getAsciiStream(int maxLength, BaseConnection connection, ErrorFactory errorFactory, boolean flag) throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try {
      // ByteArrayInputStream reads the stored buffer itself rather than a copy, limited to its
      // first length bytes, and the codec converts that stream.
      ByteArrayInputStream stream = new ByteArrayInputStream(this.bytes, 0, this.length);

      return this.codec.toInputStream(stream);
    } catch (UtilException e) {
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public Reader getCharacterStream(int maxLength, BaseConnection connection, ErrorFactory errorFactory, boolean flag) throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try {
      ByteArrayInputStream stream = new ByteArrayInputStream(this.bytes, 0, this.length);

      // Wrapped the same way as in getAsciiStream, but the codec returns a Reader of decoded
      // characters.
      return this.codec.toReader(stream);
    } catch (UtilException e) {
      throw errorFactory.createException(6024);
    }
  }

  @Override
  public Object getRawBytes(int targetType, int scale, int maxLength, BaseConnection connection, ErrorFactory errorFactory) throws SQLException
  {
    // For target type -999, a non-null value returns a copy of exactly its valid bytes; nulls and
    // other targets go to the superclass.
    if (targetType == -999 && !this.isNull) {
      byte[] raw = new byte[this.length];
      System.arraycopy(this.bytes, 0, raw, 0, this.length);
      return raw;
    }
    return super.getRawBytes(targetType, scale, maxLength, connection, errorFactory);
  }
}
