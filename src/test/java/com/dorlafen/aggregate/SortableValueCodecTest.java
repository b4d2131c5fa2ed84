package com.dorlafen.aggregate;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import org.junit.Test;

public class SortableValueCodecTest {

    private static int cmp(byte[] a, byte[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0)
                return d;
        }
        return a.length - b.length;
    }

    private static byte[] slot(int type, Object v, int len) throws Exception {
        byte[] b = new byte[len];
        SortableValueCodec.write(type, v, b, 0, len, "UTF-8");
        return b;
    }

    @Test
    public void slotsSortAsTheirValuesWithNullFirst() throws Exception {
        assertTrue(cmp(slot(Types.INTEGER, null, 9), slot(Types.INTEGER, -5, 9)) < 0);
        assertTrue(cmp(slot(Types.INTEGER, -5, 9), slot(Types.INTEGER, 3, 9)) < 0);
        assertTrue(cmp(slot(Types.DOUBLE, -2.5, 9), slot(Types.DOUBLE, -1.0, 9)) < 0);
        assertTrue(cmp(slot(Types.DOUBLE, -1.0, 9), slot(Types.DOUBLE, 0.25, 9)) < 0);
        assertTrue(cmp(slot(Types.VARCHAR, "abc", 6), slot(Types.VARCHAR, "abd", 6)) < 0);
        assertTrue(cmp(SortableValueCodec.encode(Types.DOUBLE, 10, null), SortableValueCodec.encode(Types.DOUBLE, 9.5, null)) > 0);
    }

    @Test
    public void valuesReadBackInTheirType() throws Exception {
        assertEquals(Integer.valueOf(-7), SortableValueCodec.read(Types.INTEGER, slot(Types.INTEGER, "-7", 9), 0, 9, null));
        assertEquals(Long.valueOf(1L << 40), SortableValueCodec.read(Types.BIGINT, slot(Types.BIGINT, 1L << 40, 9), 0, 9, null));
        assertEquals(new BigDecimal("2.5"), SortableValueCodec.read(Types.DECIMAL, slot(Types.DECIMAL, new BigDecimal("2.5"), 9), 0, 9, null));
        Timestamp t = new Timestamp(1234567890123L);
        assertEquals(t, SortableValueCodec.read(Types.TIMESTAMP, slot(Types.TIMESTAMP, t, 9), 0, 9, null));
        assertEquals("h\u00e9", SortableValueCodec.read(Types.VARCHAR, slot(Types.VARCHAR, "h\u00e9", 8), 0, 8, "UTF-8"));
        assertNull(SortableValueCodec.read(Types.VARCHAR, slot(Types.VARCHAR, null, 8), 0, 8, null));
        assertEquals("abc", SortableValueCodec.read(Types.CHAR, slot(Types.CHAR, "abcdef", 4), 0, 4, null));
    }

    @Test(expected = java.sql.SQLException.class)
    public void aNumberThatDoesNotFitIsRefused() throws Exception {
        slot(Types.INTEGER, 5, 4);
    }
}
