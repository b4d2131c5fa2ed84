package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlafen.global.LongList;
import com.dorlafen.global.RangeList;

import java.sql.SQLException;

import org.junit.Test;

/** Row-id cursors over ranges (IntScopeCursor) and over plain lists (SortableValues). */
public class RowIdCursorTest {

    private static RangeList ranges(long... lowHigh) {
        RangeList l = new RangeList(4L);
        for (int i = 0; i < lowHigh.length; i += 2)
            l.addRange(lowHigh[i], lowHigh[i + 1]);
        return l;
    }

    private static long[] walk(AbstractCursorBase c) throws SQLException {
        LongList out = new LongList();
        c.reset();
        while (c.moveRelative(1))
            out.add(c.getCurrent());
        return out.toArray();
    }

    @Test
    public void rangesWalkInAscendingOrder() throws SQLException {
        AbstractCursorBase c = IntScopeCursor.fromRange(ranges(20, 21, 10, 14));
        assertTrue(c instanceof IntScopeCursor);
        assertEquals(7L, c.getCount());
        assertArrayEquals(new long[] {10, 11, 12, 13, 14, 20, 21}, walk(c));
        assertFalse(c.moveRelative(1)); // parked after the last
        assertTrue(c.moveRelative(-1));
        assertEquals(21L, c.getCurrent());
    }

    @Test
    public void fewIdsBecomeAList() throws SQLException {
        AbstractCursorBase c = IntScopeCursor.fromRange(ranges(8, 9, 3, 3));
        assertTrue(c instanceof SortableValues);
        assertArrayEquals(new long[] {3, 8, 9}, walk(c));
    }

    @Test
    public void aSharedListIsCopiedBeforeTheFirstChange() throws SQLException {
        LongList ids = new LongList();
        ids.add(30);
        ids.add(10);
        SortableValues s = new SortableValues(ids, true, 0);
        s.addLong(20);
        assertEquals(2L, ids.size());
        assertArrayEquals(new long[] {30, 10, 20}, walk(s));
        Object[] sorted = s.fetchRow();
        assertArrayEquals(new long[] {10, 20, 30}, (long[]) sorted[0]);
        assertArrayEquals(new int[] {1, 2, 0}, (int[]) sorted[1]);
    }
}
