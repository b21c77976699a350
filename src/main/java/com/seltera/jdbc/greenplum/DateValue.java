/*
 * Holds a date as its text bytes and converts it to a string, a byte copy, a java.sql.Date or a
 * Timestamp. Every date and timestamp getter calls parseDate, which fills year, month and day once
 * and marks the value parsed. The getter then sets those fields on a cleared Calendar, so the time
 * of day is midnight, and takes its millisecond time. Getters without a Calendar argument reuse
 * one lazily created Calendar with the default time zone and locale, and the others write into the
 * caller's Calendar.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.greenplumutil.CharsetConverter;
import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.ErrorFactory;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

public class DateValue extends SizedValue {
    private static String footprint = "$Revision: #4 $";
    /**
     * Created on first use by getCalendar and then reused, so calls on one value share its state;
     * it is cleared before each use.
     */
    private Calendar calendar;
    int year;
    int month;
    int day;

    public DateValue(GreenplumImplConnection connection, int size) {
        super(connection.baseConnection, 157, size);
    }

    public DateValue(DateValue other) {
        super(other.connection, 157, other.bytes.length);
        this.length = other.length;

        if (this.length > 0) {
            System.arraycopy(other.bytes, 0, this.bytes, 0, other.length);
        }
        this.isNull = other.isNull;
    }

    @Override
    public BaseValue copy() throws SQLException {
        return new DateValue(this);
    }

    final Calendar getCalendar() {
        if (this.calendar == null) {
            this.calendar = newCalendar();
        }
        return this.calendar;
    }

    final Calendar newCalendar() {
        return Calendar.getInstance();
    }

    // parses "yyyy-mm-dd" once into year, month and day
    final void parseDate() {
        // Once parsed is set, the stored fields are reused as they are until that flag is cleared.
        if (this.parsed) {
            return;
        }
        int i = 0;
        this.year = 0;
        // 45 is '-'; the digits before the first dash build the year, and 48 ('0') is subtracted
        // from each byte.
        while (this.bytes[i] != 45)
            this.year = (this.year * 10 + (this.bytes[(i++)] - 48));
        i++;
        this.month = 0;
        while (this.bytes[i] != 45)
            this.month = (this.month * 10 + (this.bytes[(i++)] - 48));
        i++;
        this.day = 0;
        // The day runs to the end of the valid bytes instead of stopping at a separator.
        while ((i < this.length)) {
            this.day = (this.day * 10 + (this.bytes[(i++)] - 48));
        }
        this.parsed = true;
    }

    @Override
    public String getString(int maxLength, ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return null;
        }
        // Clearing the sign bit makes -1 mean no limit.
        maxLength &= Integer.MAX_VALUE;

        int i = maxLength < this.length ? maxLength : this.length;

        char[] chars = new char[i];

        for (int j = 0; j < i; ++j) {
            chars[j] = (char) this.bytes[j];
        }
        return new String(chars, 0, i);
    }

    @Override
    public byte[] getBytes(int maxLength, CharsetConverter converter, ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return null;
        }
        try {
            int i;
            // -1 asks for every valid byte, and a maxLength larger than length still copies only
            // length bytes.
            if ((maxLength != -1) && (this.length > maxLength))
                i = maxLength;
            else {
                i = this.length;
            }
            byte[] result = new byte[i];
            System.arraycopy(this.bytes, 0, result, 0, i);
            return result;
        } catch (Exception e) {
            if ((e instanceof SQLException)) {
                throw ((SQLException) e);
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public Date getDate(int mode, ErrorFactory errorFactory) throws SQLException {
        if (this.isNull) {
            return null;
        }
        parseDate();
        Calendar cal = getCalendar();
        cal.clear();
        // Calendar months start at 0, so a stored month of 3 becomes index 2.
        cal.set(this.year, this.month - 1, this.day);
        return new Date(cal.getTimeInMillis());
    }

    @Override
    public Date getDate(int mode, Calendar cal, ErrorFactory errorFactory)
            throws SQLException {
        if (this.isNull) {
            return null;
        }
        parseDate();
        // The caller's Calendar is cleared and set here, so its earlier field values are lost once
        // this returns.
        cal.clear();
        cal.set(this.year, this.month - 1, this.day);
        return new Date(cal.getTimeInMillis());
    }

    @Override
    public Timestamp getTimestamp(ErrorFactory errorFactory) {
        if (this.isNull) {
            return null;
        }
        parseDate();
        Calendar cal = getCalendar();
        cal.clear();
        cal.set(this.year, this.month - 1, this.day);
        return new Timestamp(cal.getTimeInMillis());
    }

    @Override
    public Timestamp getTimestamp(Calendar cal, ErrorFactory errorFactory)
            throws SQLException {
        if (this.isNull) {
            return null;
        }
        parseDate();
        cal.clear();
        cal.set(this.year, this.month - 1, this.day);
        return new Timestamp(cal.getTimeInMillis());
    }
}
