package com.dorlafen.global;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time source of the sessions and tables, and the date conversions of the storage formats.
 * timestamp(skip) is a coarse clock for idle checks that are called very often: it reads the
 * system clock only on every skip-th call and otherwise returns the last time read, so it may lag
 * behind by the time of skip-1 calls.
 * <p>
 * The file formats store wall-clock time (the date and time a user sees in the local zone), so
 * toMillis and fromMillis convert between an instant and "wall-clock milliseconds": the local date
 * and time counted as if it were UTC. 1970-01-01 00:00 local is wall-clock 0 in every zone.
 */
public final class Clock {

    private static final Object lock = new Object();
    private static long lastTime = System.currentTimeMillis();
    private static int callsSinceRead;

    private Clock() {
    }

    /** The current time in milliseconds. */
    public static long timestamp() {
        long t = System.currentTimeMillis();
        synchronized (lock) {
            lastTime = t;
            callsSinceRead = 0;
        }
        return t;
    }

    /** The current time, read from the system at most on every skip-th call; skip <= 1 always reads. */
    public static long timestamp(int skip) {
        synchronized (lock) {
            if (++callsSinceRead >= skip) {
                callsSinceRead = 0;
                lastTime = System.currentTimeMillis();
            }
            return lastTime;
        }
    }

    public static long now() {
        return timestamp();
    }

    public static long currentTime() {
        return timestamp();
    }

    /** A calendar of the local time zone, set to now. */
    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    /** The date's local wall-clock time in milliseconds (see the class comment); null gives 0. */
    public static long toMillis(Date date) {
        if (date == null)
            return 0L;
        long t = date.getTime();
        return t + TimeZone.getDefault().getOffset(t);
    }

    /** The instant whose local wall-clock time is wallMillis; the inverse of toMillis. */
    public static Date fromMillis(long wallMillis) {
        TimeZone tz = TimeZone.getDefault();
        long guess = wallMillis - tz.getOffset(wallMillis);
        return new Date(wallMillis - tz.getOffset(guess));
    }

    /** Same as timestamp(skip). */
    public static long millis(int skip) {
        return timestamp(skip);
    }

    /** A date format of pattern in locale (the default locale when null). */
    public static ValueFormatter createFormat(String pattern, Locale locale) {
        return locale == null ? new ValueFormatter(pattern) : new ValueFormatter(pattern, locale);
    }

    /** A date format of pattern in the first of locales (the default locale when there is none). */
    public static ValueFormatter createFormat(String pattern, Locale[] locales) {
        return createFormat(pattern, locales == null || locales.length == 0 ? null : locales[0]);
    }

    /**
     * Parses a JDBC escape literal: "yyyy-mm-dd" gives a java.sql.Date, "hh:mm:ss" a Time and
     * "yyyy-mm-dd hh:mm:ss[.f...]" a Timestamp. Anything else gives null.
     */
    public static Date parseDateTime(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        try {
            if (s.indexOf(' ') > 0)
                return Timestamp.valueOf(s);
            if (s.indexOf('-') > 0)
                return java.sql.Date.valueOf(s);
            if (s.indexOf(':') > 0)
                return Time.valueOf(s);
        } catch (IllegalArgumentException e) {
            // not a date literal
        }
        return null;
    }

    /**
     * Moves a value between the local zone and the zone of cal, keeping its wall-clock fields: with
     * toLocal false, the local date and time of value are read as a date and time in cal's zone (as
     * JDBC getDate(int, Calendar) wants); with toLocal true, the other way round.
     */
    public static java.sql.Date convertDate(java.sql.Date value, Calendar cal, boolean toLocal) {
        return value == null ? null : new java.sql.Date(shift(value.getTime(), cal, toLocal));
    }

    public static Time convertTime(Time value, Calendar cal, boolean toLocal) {
        return value == null ? null : new Time(shift(value.getTime(), cal, toLocal));
    }

    /** As convertDate; a Timestamp keeps its nanoseconds. */
    public static Date convertTimestamp(Date value, Calendar cal, boolean toLocal) {
        if (value == null)
            return null;
        long t = shift(value.getTime(), cal, toLocal);
        if (value instanceof Timestamp) {
            Timestamp ts = new Timestamp(t);
            ts.setNanos(((Timestamp) value).getNanos());
            return ts;
        }
        return new Date(t);
    }

    private static long shift(long instant, Calendar cal, boolean toLocal) {
        TimeZone local = TimeZone.getDefault();
        TimeZone other = cal == null ? local : cal.getTimeZone();
        TimeZone from = toLocal ? other : local;
        TimeZone to = toLocal ? local : other;
        long wall = instant + from.getOffset(instant);
        long guess = wall - to.getOffset(wall);
        return wall - to.getOffset(guess);
    }
}
