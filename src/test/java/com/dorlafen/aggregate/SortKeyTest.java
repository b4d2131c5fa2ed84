package com.dorlafen.aggregate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.text.Collator;
import java.util.Locale;

import org.junit.Test;

public class SortKeyTest {

    private static final Collator COLLATOR = Collator.getInstance(Locale.ENGLISH);

    private static int compare(Object a, Object b) throws Exception {
        byte[] x = new SortKey(a).getSortKey("UTF-8", COLLATOR);
        byte[] y = new SortKey(b).getSortKey("UTF-8", COLLATOR);
        for (int i = 0; i < Math.min(x.length, y.length); i++)
            if (x[i] != y[i])
                return (x[i] & 0xff) - (y[i] & 0xff);
        return x.length - y.length;
    }

    @Test
    public void kindsSortNumbersDatesTextFalseTrueNull() throws Exception {
        Object[] ordered = { Integer.valueOf(7), new Timestamp(0L), "apple", Boolean.FALSE, Boolean.TRUE,
                new StringValue("zz"), null };
        for (int i = 0; i + 1 < ordered.length; i++)
            assertTrue(ordered[i] + " before " + ordered[i + 1], compare(ordered[i], ordered[i + 1]) < 0);
    }

    @Test
    public void numericTextSortsAsNumberAndNumbersByValue() throws Exception {
        assertTrue(compare(Integer.valueOf(9), Integer.valueOf(10)) < 0);
        assertTrue(compare("9", Integer.valueOf(10)) < 0);
        assertTrue(compare("10", "apple") < 0);
        // text that only looks numeric to the character filter is collated as text
        assertTrue(compare("1-2", Integer.valueOf(1000)) > 0);
    }

    @Test
    public void hyphensAndApostrophesAreDroppedAndTheWordSortsJustAfter() throws Exception {
        assertTrue(compare("coop", "co-op") < 0);
        assertTrue(compare("co-op", "coopa") < 0);
        assertTrue(compare("o'neil", "oneilb") < 0);
        byte[] nullKey = new SortKey(null).getSortKey("UTF-8", COLLATOR);
        assertArrayEquals(new byte[] { 0x50 }, nullKey);
        assertEquals(1, new SortKey(Boolean.TRUE).getSortKey("UTF-8", COLLATOR).length);
    }
}
