package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlafen.global.RangeList;

import java.sql.SQLException;

import org.junit.Test;

/** Row-id conditions narrowed to ranges of row ids (ScopeRowidList.calculate and build). */
public class ScopeRowidListTest {

    private static long[][] ranges(RangeList l) {
        long[][] out = new long[l.size()][];
        for (int i = 0; i < l.size(); i++)
            out[i] = l.rangeAt(i).clone();
        return out;
    }

    private static long[][] single(int type, long v) throws SQLException {
        return ranges(ScopeRowidList.calculateSingle(1, 10L, type, v));
    }

    @Test
    public void comparisonsMoveOneEdge() throws SQLException {
        assertArrayEquals(new long[][] {{4, 10}}, single(1031, 3)); // > 3
        assertArrayEquals(new long[][] {{3, 10}}, single(1033, 3)); // >= 3
        assertArrayEquals(new long[][] {{1, 2}}, single(1032, 3));  // < 3
        assertArrayEquals(new long[][] {{1, 3}}, single(1034, 3));  // <= 3
        assertArrayEquals(new long[][] {{7, 7}}, single(1036, 7));  // = 7
    }

    @Test
    public void notEqualCutsTheValueOut() throws SQLException {
        assertArrayEquals(new long[][] {{1, 4}, {6, 10}}, single(1035, 5));
        assertArrayEquals(new long[][] {{2, 10}}, single(1035, 1));
        assertArrayEquals(new long[][] {{1, 9}}, single(1035, 10));
        assertArrayEquals(new long[][] {{1, 10}}, single(1035, 11));
    }

    @Test
    public void betweenClipsAndInListsEachValue() throws SQLException {
        assertArrayEquals(new long[][] {{3, 10}},
                ranges(ScopeRowidList.calculatePair(1, 10L, 1078, 3, 20)));
        assertArrayEquals(new long[][] {{2, 2}, {9, 9}, {40, 40}},
                ranges(ScopeRowidList.calculate(1, 10L, 1081, new long[] {2, 9, 40})));
    }

    @Test(expected = SQLException.class)
    public void otherOperatorsAreRefused() throws SQLException {
        single(1, 3);
    }

    @Test
    public void fewRowsAreListedManyStayRanges() throws SQLException {
        RangeList few = ScopeRowidList.calculateSingle(1, 10L, 1031, 7); // 8..10
        ValueSource s = ScopeRowidList.build("T", few);
        assertTrue(s instanceof RowSet);
        assertEquals(3L, s.size());
        RangeList many = ScopeRowidList.calculateSingle(1, 10L, 1035, 5); // 9 ids
        ValueSource r = ScopeRowidList.build("T", many);
        assertTrue(r instanceof ScopeRowidList);
        assertEquals(9L, r.size());
        // an empty range ('> 10' on 1..10) lists nothing
        assertEquals(0L, ScopeRowidList.build("T",
                ScopeRowidList.calculateSingle(1, 10L, 1031, 10)).size());
    }
    private static ScopeRowidList scope(long from, long to) throws SQLException {
        return (ScopeRowidList) ScopeRowidList.build("T",
                ScopeRowidList.calculatePair(0, Long.MAX_VALUE, 1078, from, to));
    }

    @Test
    public void mergingIntersectsTheRanges() throws SQLException {
        ValueSource wide = ScopeRowidList.merge("T", scope(1, 10), scope(5, 20));
        assertTrue(wide instanceof ScopeRowidList);
        assertEquals(6L, wide.size()); // 5..10
        ValueSource few = ScopeRowidList.merge("T", scope(1, 10), scope(8, 20));
        assertTrue(few instanceof RowSet);
        assertEquals(3L, few.size()); // 8, 9, 10
        assertEquals(0L, ScopeRowidList.merge("T", scope(1, 10), scope(30, 40)).size());
    }
}
