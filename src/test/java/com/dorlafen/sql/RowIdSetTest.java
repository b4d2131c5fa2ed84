package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlafen.global.LongList;
import com.dorlafen.global.PredicateOps;
import com.dorlafen.global.RangeList;

import org.junit.Test;

public class RowIdSetTest {

    private static PredicateOps bits(long... ids) {
        PredicateOps p = new PredicateOps(8);
        for (long id : ids)
            p.add(id);
        return p;
    }

    @Test
    public void bitmapResultAndKeepsCommonRowsInOrder() {
        BitSetResult r = BitSetResult.andOf("t", new BitSetResult("a", bits(1, 3, 5, 40)),
                new BitSetResult("b", bits(3, 5, 7, 40)));
        assertEquals(3L, r.size());
        LongList ids = new LongList();
        r.collect(ids);
        assertArrayEquals(new long[] {3, 5, 40}, ids.toArray());
    }

    @Test
    public void bitmapCursorJoinKeepsCommonRowsAndWalksBothWays() throws Exception {
        BitmapCursor a = new BitmapCursor(bits(2, 9, 33, 40), true);
        AbstractCursorBase u = BitmapCursor.unionOf(a, new BitmapCursor(bits(1, 9, 33, 40), true));
        assertEquals(3L, u.getCount());
        assertTrue(u.moveRelative(1));
        assertEquals(9L, u.getCurrent());
        assertTrue(u.moveRelative(2));
        assertEquals(40L, u.getCurrent());
        assertFalse(u.moveRelative(1));
        assertTrue(u.moveRelative(-2));
        assertEquals(33L, u.getCurrent());
        // a shared operand is copied before a change, so the join result keeps its rows
        a.addRowid(5L);
        assertEquals(5L, a.getCount());
        assertEquals(3L, u.getCount());
    }

    @Test
    public void sortedRowIdJoinKeepsRowsBothSidesHold() {
        LongList a = new LongList();
        LongList b = new LongList();
        for (long v : new long[] {7, 3, 9, 3})
            a.add(v);
        for (long v : new long[] {9, 4, 3})
            b.add(v);
        assertArrayEquals(new long[] {3, 9}, LongList.merge(a, b).toArray());
    }

    @Test
    public void rangeSetsIntersectToListWhenSmall() {
        RangeList r1 = new RangeList(2L);
        r1.addRange(1, 10);
        RangeList r2 = new RangeList(2L);
        r2.addRange(8, 20);
        Object small = LongRangeSet.intersect(new LongRangeSet(r1, 10), new LongRangeSet(r2, 13));
        assertArrayEquals(new long[] {8, 9, 10}, ((LongList) small).toArray());
        LongRangeSet s = new LongRangeSet(r2, 13);
        assertEquals(12L, s.removeAt(4));
        assertEquals(13L, s.advanceTo(4));
        s.accept(12L);
        assertEquals(13L, s.nextId());
    }

    @Test
    public void rowIdArrayFindsFirstPositionInListOrder() {
        LongList ids = new LongList();
        ids.add(30);
        ids.add(10);
        ids.add(20);
        ids.add(10);
        com.dorlafen.global.RowIdArray a = ids.toRowIdArray();
        assertEquals(1, a.indexOf(10));
        assertEquals(0, a.indexOf(30));
        assertEquals(-1, a.indexOf(11));
    }
}
