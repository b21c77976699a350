/*
 * Holds a bit string as ASCII '0' and '1' bytes in the inherited buffer, of which only the first
 * length entries are valid. It returns that string as packed bytes, as text, or as a single-bit
 * boolean or int. Each getter checks isNull first and returns its type's null-like result.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.greenplumutil.CharsetConverter;
import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.ErrorFactory;

import java.sql.SQLException;

public class BitStringValue extends SizedValue
{
  private static String footprint = "$Revision: #7 $";

  public BitStringValue(GreenplumImplConnection connection, int size)
  {
    super(connection.baseConnection, 151, size);
  }

  /**
   * Allocates a buffer as large as the source's and copies only its first length bytes, so the
   * copy does not share the source's array.
   */
  public BitStringValue(BitStringValue other) {
    super(other.connection, 151, other.bytes.length);
    this.length = other.length;

    if (this.length > 0) {
      System.arraycopy(other.bytes, 0, this.bytes, 0, other.length);
    }
    this.isNull = other.isNull;
  }

  @Override
  public BaseValue copy() throws SQLException {
    return new BitStringValue(this);
  }

  @Override
  public byte[] getBytes(int maxLength, CharsetConverter converter, ErrorFactory errorFactory) throws SQLException
  {
    if (this.isNull) {
      return null;
    }

    // packs the '0'/'1' characters into bytes; leftover high bits go into the first byte
    int i = this.length & 0x7;
    // Example: ten bits "1011001110" give i = 2 and j = 2; "10" packs into 2 and "11001110" into
    // 0xCE, so the result is {0x02, 0xCE}.
    int j = this.length >> 3;
    if (i > 0) {
      j++;
    }

    byte[] result = new byte[j];
    int k = 0;
    int m = 0;

    if (i > 0)
    {
      int n = 0;
      for (int bit = 0; bit < i; ++bit) {
        n = (n << 1) + (this.bytes[bit] - 48);
      }
      result[(m++)] = (byte)n;
      k = i;
    }

    while (m < j)
    {
      int n = 0;
      for (int bit = 0; bit < 8; ++bit) {
        n = (n << 1) + (this.bytes[(k++)] - 48);
      }
      result[(m++)] = (byte)n;
    }

    return result;
  }

  @Override
  public String getString(int maxLength, ErrorFactory errorFactory)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    // A limit of -1 masks to Integer.MAX_VALUE, so only a smaller non-negative limit shortens the
    // text.
    int i = maxLength & 0x7FFFFFFF;
    int j = i < this.length ? i : this.length;

    char[] chars = new char[j];
    for (int k = 0; k < j; ++k) {
      chars[k] = (char)this.bytes[k];
    }
    return new String(chars, 0, j);
  }

  @Override
  public boolean getBoolean(ErrorFactory errorFactory)
    throws SQLException
  {
    if (this.isNull) {
      return false;
    }
    // Only a one-bit string converts, and any other length, zero included, is rejected; any
    // character other than '0' counts as true.
    if (this.length != 1) {
      throw unsupportedConversion(errorFactory);
    }
    return this.bytes[0] != 48;
  }

  @Override
  public int getInt(ErrorFactory errorFactory)
    throws SQLException
  {
    if (this.isNull) {
      return 0;
    }
    if (this.length != 1) {
      throw unsupportedConversion(errorFactory);
    }
    return this.bytes[0] == 48 ? 0 : 1;
  }
}
