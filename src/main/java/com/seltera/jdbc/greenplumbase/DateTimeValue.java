/*
 * Parses server date and time text into fields and converts them to java.sql Date, Time and
 * Timestamp. parse fills the fields from one regular expression and checks their ranges; from
 * builds a value from a java.util.Date in the JVM zone. Text with an offset is first turned into a
 * UTC instant, which local() then re-expresses in the target calendar's zone before a Date or Time
 * is built. Without an offset the fields are read in the calendar's zone, or in the JVM default
 * when the calendar is null. Every conversion works on a clone of the calendar, so the caller's
 * calendar is never changed.
 */
package com.seltera.jdbc.greenplumbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date and/or time of day; the month is 0-based. A time without a date lies on 1970-01-01.
 * An offset in the text (timestamptz, timetz) fixes the instant, whatever the calendar's zone.
 */
public class DateTimeValue {

    /**
     * Groups: 1-3 are year, month and day; 4-7 are hour, minute, second and up to nine fraction
     * digits; 8 is the whole offset; 9 is its sign; 10-12 are its hours, minutes and seconds. The
     * time needs a space or 'T' before it unless it starts the text, as in "10:15:00".
     */
    private static final Pattern FORMAT = Pattern.compile("(?:(\\d{4,})-(\\d{1,2})-(\\d{1,2}))?"
        + "(?:(?:^|[ T])(\\d{1,2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?)?"
        + "(Z|([+-])(\\d{1,2})(?::?(\\d{2}))?(?::?(\\d{2}))?)?");

    public int year = 1970;
    public int month;
    public int day = 1;
    public int hour;
    public int minute;
    public int second;
    public int nanos;
    /**
     * Null means the text had no offset; otherwise it holds seconds east of UTC.
     */
    private Integer offsetSeconds;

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
        // All three parts are optional in the pattern, so this rejects text that has neither a
        // date nor a time, such as an empty string or "+02".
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
                // Right-pads the fraction to nine digits: ".5" becomes 500000000 ns and ".123456"
                // becomes 123456000.
                v.nanos = Integer.parseInt((m.group(7) + "00000000").substring(0, 9));
            }
        }
        if (m.group(8) != null) {
            // "Z" gives 0. "-05:30" gives -(5 * 3600 + 30 * 60) = -19800, and "+0530" parses the
            // same way thanks to the optional colon.
            v.offsetSeconds = m.group(9) == null ? 0 : (m.group(9).equals("-") ? -1 : 1)
                * (Integer.parseInt(m.group(10)) * 3600 + parseOrZero(m.group(11)) * 60 + parseOrZero(m.group(12)));
        }
        // Hour 24 and second 60 pass, and a day up to 31 is accepted for any month.
        if (v.month > 11 || v.month < 0 || v.day < 1 || v.day > 31 || v.hour > 24 || v.minute > 59 || v.second > 60) {
            throw new IllegalArgumentException("Date or time out of range: " + s);
        }
        return v;
    }

    private static int parseOrZero(final String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    public static DateTimeValue parseWithContext(final String s, final BaseConnection context) throws SQLException {
        try {
            return parse(s);
        }
        catch (IllegalArgumentException e) {
            throw (context == null ? new ErrorFactory() : context.getErrorFactory()).createException(6024);
        }
    }

    /**
     * Reads the fields in the JVM zone. A Timestamp keeps its full nanoseconds, while any other
     * Date gives milliseconds times 1,000,000.
     */
    public static DateTimeValue from(final java.util.Date d) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return fields(cal, d instanceof Timestamp ? ((Timestamp) d).getNanos() : cal.get(Calendar.MILLISECOND) * 1000000);
    }

    private static DateTimeValue fields(final Calendar cal, final int nanos) {
        final DateTimeValue v = new DateTimeValue();
        v.year = cal.get(Calendar.YEAR);
        v.month = cal.get(Calendar.MONTH);
        v.day = cal.get(Calendar.DAY_OF_MONTH);
        v.hour = cal.get(Calendar.HOUR_OF_DAY);
        v.minute = cal.get(Calendar.MINUTE);
        v.second = cal.get(Calendar.SECOND);
        v.nanos = nanos;
        return v;
    }

    private long instant() {
        // Reads the fields as UTC, then subtracts the offset: "12:00+02" is 12:00 UTC minus 7200
        // s, which is 10:00 UTC. Milliseconds are left at 0; nanos are applied by the callers.
        return millis(Calendar.getInstance(TimeZone.getTimeZone("UTC")), year, month, day, hour, minute, second, 0)
            - offsetSeconds * 1000L;
    }

    /**
     * This value in the fields of the calendar's zone (the JVM's without one) when the text carried an offset.
     */
    private DateTimeValue local(final Calendar cal) {
        if (offsetSeconds == null) {
            return this;
        }
        final Calendar c = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
        c.setTimeInMillis(instant());
        return fields(c, nanos);
    }

    public Timestamp toTimestamp() {
        return toTimestamp(null);
    }

    public Timestamp toTimestamp(final Calendar cal) {
        // With an offset the calendar is ignored and the parsed instant is used; in both cases
        // setNanos then sets the fraction.
        final Timestamp t = new Timestamp(offsetSeconds == null ? millis(cal, year, month, day, hour, minute, second, 0) : instant());
        t.setNanos(nanos);
        return t;
    }

    public Date toDate() {
        return toDate(null);
    }

    public Date toDate(final Calendar cal) {
        final DateTimeValue v = local(cal);
        return new Date(millis(cal, v.year, v.month, v.day, 0, 0, 0, 0));
    }

    public Time toTime() {
        return toTime(null);
    }

    public Time toTime(final Calendar cal) {
        final DateTimeValue v = local(cal);
        // Puts the time on 1970-01-01 and keeps only milliseconds of the fraction, so 123456789 ns
        // becomes 123 ms.
        return new Time(millis(cal, 1970, 0, 1, v.hour, v.minute, v.second, v.nanos / 1000000));
    }

    private static long millis(final Calendar cal, final int y, final int mo, final int d, final int h, final int mi, final int s, final int ms) {
        // clear() zeroes every field, including the milliseconds and any old offset fields, before
        // the new ones are set, so nothing from the clone's current time leaks into the result.
        final Calendar c = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
        c.clear();
        c.set(y, mo, d, h, mi, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }
}
