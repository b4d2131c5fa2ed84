package com.dorlafen.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

/** The field text rules the DBF table reads and writes through. */
public class DbfFieldTextTest {

    private static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void dateFieldRoundTripAndBlankOrBadDates() {
        java.sql.Date d = DateCodec.parse("20240229", 0);
        assertEquals("2024-02-29", d.toString());
        assertArrayEquals(ascii("20240229"), DateCodec.encode(d));
        assertArrayEquals(ascii("        "), DateCodec.encode(null));
        assertNull(DateCodec.parse("        ", 0));
        assertNull(DateCodec.parse("00000000", 0));
        assertNull(DateCodec.parse("20230229", 0));
        assertNull(DateCodec.parse("2024A229", 0));
    }

    @Test
    public void julianDayOfMemoDates() {
        assertEquals("1970-01-01", DateCodec.toDate(2440588L).toString());
        assertEquals("2000-01-01", DateCodec.toDate(2451545L).toString());
        assertNull(DateCodec.toDate(0L));
    }

    @Test
    public void numbersAreRightAlignedAndOverflowGivesNull() {
        assertArrayEquals(ascii("   12.50"), ArrayShifter.formatNumber(new BigDecimal("12.50"), 8, true));
        assertArrayEquals(ascii("-3"), ArrayShifter.formatNumber(new BigDecimal("-3"), 8, false));
        assertNull(ArrayShifter.formatNumber(new BigDecimal("123456.789"), 8, true));
        byte[] row = ascii("x   12.50 ");
        assertEquals("12.50", StringDecoder.decode(row, 1, 9, "ISO8859_1"));
        assertEquals("", StringDecoder.decode(ascii("    "), 0, 4, "ISO8859_1"));
        assertEquals(" 12", StringDecoder.decodeRaw(ascii(" 12"), 0, 3, "ISO8859_1"));
    }

    @Test
    public void trimmingPadBytesAndBlankFields() {
        byte[] row = ascii("AB  ####");
        assertArrayEquals(ascii("AB"), ArrayShifter.trimToString(row, 0, 4, (byte) ' ', 32));
        assertTrue(ArrayShifter.isBlank(row, 2, 2, (byte) ' '));
        assertEquals(0, ArrayShifter.trimToString(row, 2, 2, (byte) ' ', ArrayShifter.TRIM_TRAILING).length);
        assertArrayEquals(ascii("AB  "), ArrayShifter.trimToString(row, 0, 4, (byte) ' ', 0));
    }
}
