package com.dorlafen.text;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates as DBF files keep them: 'D' fields and NTX date keys hold the eight ASCII digits YYYYMMDD
 * (blank is eight spaces), table headers hold year, month and day as numbers, and the typed memo
 * blocks hold a Julian day number.
 */
public final class DateCodec {

    /** Julian day number of 1970-01-01, the day of millisecond 0. */
    private static final long EPOCH_JULIAN_DAY = 2440588L;

    private DateCodec() {
    }

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /** The full year of the date in the local time zone, e.g. 2024. */
    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** The month of the date, 1 for January to 12 for December. */
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /** The day of the month, 1 to 31. */
    public static int getDay(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The eight ASCII bytes YYYYMMDD of the date; a null date gives eight spaces, the blank DBF
     * date.
     */
    public static byte[] encode(Date date) {
        byte[] b = new byte[8];
        if (date == null) {
            for (int i = 0; i < 8; i++)
                b[i] = ' ';
            return b;
        }
        Calendar cal = calendar(date);
        putDigits(b, 0, cal.get(Calendar.YEAR), 4);
        putDigits(b, 4, cal.get(Calendar.MONTH) + 1, 2);
        putDigits(b, 6, cal.get(Calendar.DAY_OF_MONTH), 2);
        return b;
    }

    /** The key bytes of a date in an index file: the same YYYYMMDD form as the field. */
    public static byte[] toBytes(Date date) {
        return encode(date);
    }

    private static void putDigits(byte[] b, int off, int value, int count) {
        for (int i = off + count - 1; i >= off; i--) {
            b[i] = (byte) ('0' + value % 10);
            value /= 10;
        }
    }

    /**
     * Reads the YYYYMMDD text of a 'D' field. Blank text, all zeros, or text that is not eight
     * digits of a real date (e.g. "20240230") gives null: such fields are empty dates. flags are the
     * caller's read flags; no date reading depends on them.
     */
    public static java.sql.Date parse(String text, int flags) {
        if (text == null)
            return null;
        text = text.trim();
        if (text.length() != 8)
            return null;
        int[] parts = new int[3];
        int[][] ranges = {{0, 4}, {4, 6}, {6, 8}};
        for (int p = 0; p < 3; p++) {
            int v = 0;
            for (int i = ranges[p][0]; i < ranges[p][1]; i++) {
                char c = text.charAt(i);
                if (c < '0' || c > '9')
                    return null;
                v = v * 10 + (c - '0');
            }
            parts[p] = v;
        }
        if (parts[0] == 0 || parts[1] < 1 || parts[1] > 12 || parts[2] < 1)
            return null;
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setLenient(false);
        cal.set(parts[0], parts[1] - 1, parts[2]);
        try {
            return new java.sql.Date(cal.getTimeInMillis());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The Julian day number of the local date, as dBASE NDX date keys hold it; the inverse of
     * toDate(long). A null date gives 0.
     */
    public static long toJulianDay(Date date) {
        if (date == null)
            return 0L;
        Calendar cal = calendar(date);
        Calendar epoch = Calendar.getInstance();
        epoch.clear();
        epoch.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Local midnight of the date, counted in UTC days from the epoch, so that daylight saving
        // shifts of the local offset don't move the day.
        long local = epoch.getTimeInMillis() + epoch.get(Calendar.ZONE_OFFSET) + epoch.get(Calendar.DST_OFFSET);
        return Math.floorDiv(local, 86400000L) + EPOCH_JULIAN_DAY;
    }

    /**
     * The local date of a Julian day number, as the memo blocks store dates; 0 (no date) gives
     * null. Day 2440588 is 1970-01-01.
     */
    public static java.sql.Date toDate(long julianDay) {
        if (julianDay == 0L)
            return null;
        long days = julianDay - EPOCH_JULIAN_DAY;
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1970, Calendar.JANUARY, 1);
        // Whole days are added on the calendar so the result is local midnight in any time zone.
        cal.add(Calendar.DAY_OF_MONTH, (int) days);
        return new java.sql.Date(cal.getTimeInMillis());
    }
}
