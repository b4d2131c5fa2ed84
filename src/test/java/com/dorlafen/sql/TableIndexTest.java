package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorlafen.global.ObjectArrayList;

import org.junit.Test;

/** Lookups over an in-memory row list: duplicate keys share a slot, rows then filter by a column. */
public class TableIndexTest {

    @Test
    public void duplicateKeysListRowsAndMatchFilters() throws Exception {
        ObjectArrayList rows = new ObjectArrayList();
        rows.add(new Object[] {"a", "x"});
        rows.add(new Object[] {"b", "y"});
        rows.add(new Object[] {"a", "z"});
        TableIndex ix = new TableIndex("T", new String[] {"K", "V"}, rows, "UTF-8");
        assertArrayEquals(new int[] {0, 2}, ix.findRows("K", "a"));
        assertEquals(0, ix.findRows("K", "q").length);
        assertEquals(1, ix.findFirstRow("K", "b"));
        assertEquals(2, ix.findRowMatching("K", "a", "V", "z"));
        assertEquals(-1, ix.findRowMatching("K", "b", "V", "z"));
    }
}
