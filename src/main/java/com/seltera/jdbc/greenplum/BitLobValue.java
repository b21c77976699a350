/*
 * Turns a bit-string value, held in the inherited store as '0' and '1' characters, into packed
 * bytes, a byte stream or text. getBinaryStream is built on getBytes, so both share its packing
 * rule and its null handling, while getString copies characters from the store as they are.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.greenplumutil.CharsetConverter;
import com.seltera.jdbc.greenplumbase.BaseConnection;
import com.seltera.jdbc.greenplumbase.ErrorFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

public class BitLobValue extends HexBinaryStreamValue
{
  /**
   * One shared zero-length array, returned to every caller whose value is non-null but has no
   * store.
   */
  static final byte[] emptyBytes = new byte[0];

  public BitLobValue(GreenplumImplConnection connection, int size)
  {
    super(connection, size);
  }

  @Override
  public byte[] getBytes(int maxLength, CharsetConverter converter, ErrorFactory errorFactory)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    if (this.store == null) {
      return emptyBytes;
    }
    // Example: a store of "101" gives i = 3, j = 3 and k = 1; the first loop packs 1, 0, 1 into 5,
    // the while loop does not run, and the result is {5}.
    int i = (int)this.store.length();
    int j = i & 0x7;
    int k = i >> 3;
    if (j > 0) {
      k++;
    }

    byte[] result = new byte[k];
    int l = 0;
    int m = 0;
    try
    {
      if (j > 0)
      {
        int n = 0;
        for (int bit = 0; bit < j; ++bit) {
          n = (n << 1) + (this.store.charAt(bit) - 48);
        }
        result[(m++)] = (byte)n;
        l = j;
      }

      while (m < k)
      {
        int n = 0;
        for (int bit = 0; bit < 8; ++bit) {
          n = (n << 1) + (this.store.charAt(l++) - 48);
        }
        result[(m++)] = (byte)n;
      }

    }
    catch (Exception e)
    {
      // Any failure while reading the store reaches the caller as an SQLException built by the
      // error factory.
      throw errorFactory.convert(e);
    }

    return result;
  }

  @Override
  public InputStream getBinaryStream(int maxLength, BaseConnection connection, ErrorFactory errorFactory, boolean flag) throws SQLException {
    // Passing -1 asks for the whole value, and a null value gives a null stream instead of an
    // empty one.
    byte[] result = getBytes(-1, null, errorFactory);

    if (result == null) {
      return null;
    }
    return new ByteArrayInputStream(result, 0, result.length);
  }

  @Override
  public String getString(int maxLength, ErrorFactory errorFactory)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    if (this.store == null) {
      return "";
    }
    // Clearing the sign bit turns -1 into Integer.MAX_VALUE, so a negative limit returns every
    // stored character.
    int i = maxLength & 0x7FFFFFFF;
    int j = (int)this.store.length();
    int k = i < j ? i : j;

    char[] chars = new char[k];
    try {
      for (int l = 0; l < k; ++l)
        chars[l] = (char)this.store.charAt(l);
    }
    catch (Exception e)
    {
      throw errorFactory.convert(e);
    }

    return new String(chars, 0, k);
  }
}
