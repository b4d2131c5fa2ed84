package com.dorlafen.global;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;

public class ClockTest {

    @Test
    public void wallClockMillisAndZoneShifts() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            Timestamp local = Timestamp.valueOf("1970-01-02 00:00:00");
            assertEquals(86400000L, Clock.toMillis(local));
            assertEquals(local.getTime(), Clock.fromMillis(86400000L).getTime());

            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            Timestamp t = Timestamp.valueOf("2020-05-06 07:08:09.123456789");
            Timestamp inUtc = (Timestamp) Clock.convertTimestamp(t, utc, false);
            assertEquals(t.getTime() + 8 * 3600000L, inUtc.getTime());
            assertEquals(123456789, inUtc.getNanos());
            assertEquals(t, Clock.convertTimestamp(inUtc, utc, true));

            assertEquals(java.sql.Date.valueOf("2020-05-06"), Clock.parseDateTime(" 2020-05-06 "));
            assertEquals(java.sql.Time.valueOf("07:08:09"), Clock.parseDateTime("07:08:09"));
            assertNull(Clock.parseDateTime("May 6"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
