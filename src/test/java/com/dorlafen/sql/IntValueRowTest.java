package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** IntValueRow: int values per row over the row buffer base (RowBase = BaseRowBuffer's slots). */
public class IntValueRowTest {

    @Test
    public void slotsStartUninitializedAndCopyBetweenCurrentRows() {
        IntValueRow a = new IntValueRow(3, new int[] {4}, -1);
        assertArrayEquals(new int[] {-1, -1, -1}, a.values);
        IntValueRow b = new IntValueRow(3, new int[] {4}, 0);
        b.values[2] = 42;
        b.setCount(2);
        a.setCount(1);
        a.copyFrom(b);
        assertArrayEquals(new int[] {-1, 42, -1}, a.values);
    }

    @Test
    public void rowEntriesAreKeptAsGiven() {
        IntValueRow r = new IntValueRow(2, null, 0);
        r.setLong(1, 7L);
        assertEquals(Long.valueOf(7L), r.getValueAt(1));
        Object entry = new Object();
        r.setEntry(0, entry);
        assertEquals(entry, r.peek());
        assertEquals(0, r.getCapacity());
    }
}
