package com.seltera.jdbc.greenplumbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date and/or time of day without a time zone; the month is 0-based. A time without a date
 * lies on 1970-01-01.
 */
public class DateTimeValue {

    private static final Pattern FORMAT = Pattern.compile("(?:(\\d{4,})-(\\d{1,2})-(\\d{1,2}))?"
        + "(?:(?:^|[ T])(\\d{1,2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?)?"
        + "(?:Z|[+-]\\d{1,2}(?::?\\d{2}){0,2})?");

    public int year = 1970;
    public int month;
    public int day = 1;
    public int hour;
    public int minute;
    public int second;
    public int nanos;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public int getNanos() {
        return nanos;
    }

    public static DateTimeValue parse(final String s) {
        final Matcher m = FORMAT.matcher(s.trim());
        if (!m.matches() || m.group(1) == null && m.group(4) == null) {
            throw new IllegalArgumentException("Not a date or time: " + s);
        }
        final DateTimeValue v = new DateTimeValue();
        if (m.group(1) != null) {
            v.year = Integer.parseInt(m.group(1));
            v.month = Integer.parseInt(m.group(2)) - 1;
            v.day = Integer.parseInt(m.group(3));
        }
        if (m.group(4) != null) {
            v.hour = Integer.parseInt(m.group(4));
            v.minute = Integer.parseInt(m.group(5));
            v.second = Integer.parseInt(m.group(6));
            if (m.group(7) != null) {
                v.nanos = Integer.parseInt((m.group(7) + "00000000").substring(0, 9));
            }
        }
        if (v.month > 11 || v.month < 0 || v.day < 1 || v.day > 31 || v.hour > 24 || v.minute > 59 || v.second > 60) {
            throw new IllegalArgumentException("Date or time out of range: " + s);
        }
        return v;
    }

    public static DateTimeValue parseWithContext(final String s, final BaseConnection context) throws SQLException {
        try {
            return parse(s);
        }
        catch (IllegalArgumentException e) {
            throw (context == null ? new ErrorFactory() : context.getErrorFactory()).createException(6024);
        }
    }

    public static DateTimeValue from(final java.util.Date d) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        final DateTimeValue v = new DateTimeValue();
        v.year = cal.get(Calendar.YEAR);
        v.month = cal.get(Calendar.MONTH);
        v.day = cal.get(Calendar.DAY_OF_MONTH);
        v.hour = cal.get(Calendar.HOUR_OF_DAY);
        v.minute = cal.get(Calendar.MINUTE);
        v.second = cal.get(Calendar.SECOND);
        v.nanos = d instanceof Timestamp ? ((Timestamp) d).getNanos() : cal.get(Calendar.MILLISECOND) * 1000000;
        return v;
    }

    public Timestamp toTimestamp() {
        return toTimestamp(null);
    }

    public Timestamp toTimestamp(final Calendar cal) {
        final Timestamp t = new Timestamp(millis(cal, year, month, day, hour, minute, second, 0));
        t.setNanos(nanos);
        return t;
    }

    public Date toDate() {
        return toDate(null);
    }

    public Date toDate(final Calendar cal) {
        return new Date(millis(cal, year, month, day, 0, 0, 0, 0));
    }

    public Time toTime() {
        return toTime(null);
    }

    public Time toTime(final Calendar cal) {
        return new Time(millis(cal, 1970, 0, 1, hour, minute, second, nanos / 1000000));
    }

    private static long millis(final Calendar cal, final int y, final int mo, final int d, final int h, final int mi, final int s, final int ms) {
        final Calendar c = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
        c.clear();
        c.set(y, mo, d, h, mi, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }
}
