package com.dorlafen.sql.dbf;

import com.dorlafen.text.DateCodec;
import com.dorlafen.util.ArrayShift;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Key bytes of a timestamp in an MDX index. A date key there is its Julian day number as a
 * double, its eight bytes stored in reverse order; a timestamp key is the same double with the
 * time of day added as a fraction of the day, so that keys of one day sort by their time.
 */
final class TimestampKey {

    private static final double MILLIS_PER_DAY = 86400000.0;

    private TimestampKey() {
    }

    static byte[] encode(Timestamp value) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        long millisOfDay = ((cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60L
                + cal.get(Calendar.SECOND)) * 1000L + cal.get(Calendar.MILLISECOND);
        // For example 2024-01-01 12:00 is day 2460311 plus 0.5.
        double day = DateCodec.toJulianDay(value) + millisOfDay / MILLIS_PER_DAY;
        byte[] bytes = ArrayShift.toBytes(day);
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }
}
