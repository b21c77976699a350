/*
 * Holds an integer column value as the text bytes received from the server and converts it on
 * demand. getInt parses the digits, and the long, short, byte, BigDecimal, boolean, double and
 * float getters all derive from its result. The short and byte getters add a range check.
 * getString widens the bytes into a string, optionally cut to a maximum length.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.ErrorFactory;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Value implementation dedicated to integer values.
 **/
public class IntegerTextValue extends SizedValue
{
  private static String footprint = "$Revision: #4 $";

  /**
   * Creates a new value of the specified size
   **/
  public IntegerTextValue(GreenplumImplConnection conn, int size)
  {
    super(conn.baseConnection, 154, size);
  }

  /**
   * Copy constructor for creating an instance of the given value.
   **/
  public IntegerTextValue(IntegerTextValue source)
  {
    // The copy gets a byte array as large as the source's full capacity, but only the first length
    // bytes are meaningful and copied.
    super(source.connection, 154, source.bytes.length);
    length = source.length;
    if (length > 0)
    {
      System.arraycopy(source.bytes, 0, this.bytes, 0, source.length);
    }
    super.isNull = source.isNull;
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public BaseValue copy() throws SQLException
  {
    return new IntegerTextValue(this);
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public String getString(int maxLength, ErrorFactory factory) throws SQLException
  {
    if (super.isNull)
    {
      return null;
    }
    // Each byte is widened directly to a char, with no charset decoding.
    char[] chars = new char[length];

    for (int i = 0; i < length; i++)
    {
      chars[i] = (char)this.bytes[i];
    }

    String result = new String(chars);

    // Clearing the sign bit turns -1 into Integer.MAX_VALUE, which means no limit. For example,
    // maxLength 3 applied to "12345" gives "123".
    int limit = (maxLength & Integer.MAX_VALUE);
    if (limit != Integer.MAX_VALUE)
    {
      if (limit < result.length())
      {
        result = result.substring(0, limit);
      }
    }
    return result;
  }

  /**
   * Parses the digits, accumulating negatively so the minimum value fits.
   **/
  @Override
  public int getInt(ErrorFactory factory) throws SQLException
  {
    int i = 0, num = 0;
    boolean negative = false;
    if (super.isNull)
    {
      return 0;
    }
    // Byte 45 is the ASCII minus sign. When it is present, the digit loop starts at the second
    // byte.
    if (45 == this.bytes[0])
    {
      negative = true;
      i++;
    }
    for (; i < length; i++)
    {
      // Subtracting each digit (byte minus 48, ASCII '0') keeps num at or below zero. For "-123",
      // num goes -1, -12, -123 and is returned as is, while "123" is negated at the end to 123.
      // Working in the negative range lets -2147483648 parse without overflow, since its magnitude
      // has no positive int.
      num = num * 10 - (this.bytes[i] - 48);
    }
    return (negative ? num : -num);
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public final long getLong(ErrorFactory factory) throws SQLException
  {
    return super.isNull ? 0 : getInt(factory);
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public final short getShort(ErrorFactory factory) throws SQLException
  {
    if (super.isNull)
    {
      return 0;
    }
    int i = getInt(factory);
    // Values outside -32768 to 32767 raise an error instead of being silently wrapped by the cast.
    if (i < Short.MIN_VALUE || i > Short.MAX_VALUE)
    {
      throw factory.createExceptionWithState(6104, "22007");
    }
    return (short)i;
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public final BigDecimal getBigDecimal(ErrorFactory factory) throws SQLException
  {
    return super.isNull ? null : new BigDecimal(getInt(factory));
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public final boolean getBoolean(ErrorFactory factory) throws SQLException
  {
    // Any nonzero number reads as true, for example 5 or -1.
    return super.isNull ? false : (0!=getInt(factory));
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public final byte getByte(ErrorFactory factory) throws SQLException
  {
    if (super.isNull)
    {
      return 0;
    }
    int i = getInt(factory);
    // Same check for the byte range -128 to 127. For example, 200 raises an error rather than
    // wrapping to -56.
    if (i < Byte.MIN_VALUE || i > Byte.MAX_VALUE)
    {
      throw factory.createExceptionWithState(6104, "22007");
    }

    return (byte)i;
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public double getDouble(ErrorFactory factory) throws SQLException
  {
    return super.isNull ? 0 : getInt(factory);
  }

  /**
   *{@inheritDoc}
   **/
  @Override
  public float getFloat(ErrorFactory factory) throws SQLException
  {
    return super.isNull ? 0 : getInt(factory);
  }
}
