package com.dorlafen.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.Test;

public class ValueConverterTest {

    @Test
    public void textAndBytesConvertToNumbers() throws Exception {
        assertEquals(42, ValueConverter.toInt(" 42 ", null));
        assertEquals(12L, ValueConverter.toLong("12.9".getBytes("UTF-8"), "UTF-8"));
        assertEquals(new BigDecimal("1.24"), ValueConverter.toBigDecimal("1.235", 2, null));
        assertEquals(1, ValueConverter.toInt(Boolean.TRUE, null));
        assertEquals(0, ValueConverter.toInt(null, null));
    }

    @Test
    public void badTextRaisesInvalidCast() throws Exception {
        try {
            ValueConverter.toDouble("abc", null, null);
            fail();
        } catch (SQLException e) {
            assertEquals("22018", e.getSQLState());
        }
    }

    @Test
    public void aNumberBeyondTheIntRangeIsNoInt() throws Exception {
        try {
            ValueConverter.toInt(Long.valueOf(3000000000L), null);
            fail();
        } catch (SQLException e) {
            assertEquals("22018", e.getSQLState());
        }
    }

    @Test
    public void booleansAndEquality() throws SQLException {
        assertTrue(ValueConverter.toBoolean("Yes", null));
        assertFalse(ValueConverter.toBoolean("0", null));
        assertTrue(ValueConverter.valuesEqual(Integer.valueOf(1), new BigDecimal("1.0"), false));
        assertTrue(ValueConverter.valuesEqual("abc", "ABC".toCharArray(), true));
        assertFalse(ValueConverter.valuesEqual("abc", "ABC", false));
    }

    @Test
    public void datesFromTextAndLiterals() throws SQLException {
        Timestamp t = ValueConverter.toTimestamp("2020-02-03 04:05:06", null);
        assertEquals(Timestamp.valueOf("2020-02-03 04:05:06"), t);
        assertEquals(java.sql.Date.valueOf("2020-02-03"), ValueConverter.toDate("2020-02-03", null));
        assertEquals(Integer.valueOf(7), ValueConverter.convert("7"));
        assertEquals(Long.valueOf(5000000000L), ValueConverter.convert("5000000000"));
        assertEquals(Double.valueOf(1.5), ValueConverter.convert(java.sql.Types.DOUBLE, "1.5", 0, null));
    }
}
