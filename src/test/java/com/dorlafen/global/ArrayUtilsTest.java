package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayUtilsTest {

    @Test
    public void unsignedCompareAndEntrySearch() {
        assertTrue(ArrayUtils.compare(new byte[] {(byte) 0x80}, 0, new byte[] {0x7F}) > 0);
        // four 2-byte entries: 01 00, 02 00, 02 00, 05 00
        byte[] page = {1, 0, 2, 0, 2, 0, 5, 0};
        assertEquals(1, ArrayUtils.binarySearch(page, 0, 4, 2, new byte[] {2}));
        assertEquals(2, ArrayUtils.binarySearchLast(page, 0, 4, 2, new byte[] {2}));
        assertEquals(-4, ArrayUtils.binarySearch(page, 0, 4, 2, new byte[] {3}));
    }

    @Test
    public void resizeKeepsTypeAndCopyUntilStopsAtTerminator() {
        String[] s = ArrayUtils.resize(new String[] {"a", "b", "c"}, 1, 2, 3);
        assertArrayEquals(new String[] {"b", "c", null}, s);
        assertArrayEquals(new byte[] {'A', 'B'}, ArrayUtils.copyUntil(new byte[] {'x', 'A', 'B', 0, 'C'}, 1, 4, (byte) 0));
        assertArrayEquals(new byte[] {'k'}, ArrayUtils.trimTrailing(new byte[] {'k', ' ', ' '}, (byte) ' '));
    }

    @Test
    public void rowsSortOnColumnsWithDescendingFlag() {
        Object[] rows = {new Object[] {1, "b"}, new Object[] {2, "a"}, new Object[] {1, "a"}};
        ArrayUtils.findAll(rows, 0, 3, new int[] {0, 1}, new boolean[] {true, false}, null);
        assertEquals(2, ((Object[]) rows[0])[0]);
        assertEquals("a", ((Object[]) rows[1])[1]);
        assertTrue(ArrayUtils.compareValues(Integer.valueOf(2), Double.valueOf(1.5)) > 0);
        assertTrue(ArrayUtils.compareValues(null, "x") < 0);
    }

    @Test
    public void valueKeysCompareByContent() {
        assertEquals(ArrayUtils.wrap(new byte[] {1, 2}), ArrayUtils.toKey(new byte[] {1, 2}));
        assertEquals(0, ArrayUtils.firstMismatch(new byte[] {9, 1, 2}, 1, new byte[] {1, 2}));
        assertEquals(2, ArrayUtils.firstMismatch(new byte[] {1, 3}, 0, new byte[] {1, 2}));
        byte[] b = {1, 2, 3, 4, 0};
        com.dorlafen.util.ArrayShift.move(b, 0, 1, 4);
        assertArrayEquals(new byte[] {1, 1, 2, 3, 4}, b);
    }
    @Test
    public void slotTableSearchesFindFirstAndAfterLastDuplicate() {
        // entries at offsets 0, 2, 4, 6 (header of 2 bytes already cut off), keys 1, 3, 3, 9
        final byte[] page = {1, 0, 3, 0, 3, 0, 9, 0};
        PointerTable table = new PointerTable() {
            public int getPointer(int entry) {
                return entry * 2 + 2;
            }
        };
        assertEquals(1, ArrayUtils.search(page, -2, 4, table, new byte[] {3}));
        assertEquals(3, ArrayUtils.insertPointDuplicates(page, -2, 4, table, new byte[] {3}));
        assertEquals(-4, ArrayUtils.insertPoint(page, -2, 4, table, new byte[] {5}));
        byte[] desc = {9, 0, 3, 0, 1, 0};
        assertEquals(-3, ArrayUtils.searchDescending(desc, -2, 3, table, new byte[] {2}));
    }
    @Test
    public void parallelSortMovesValuesWithTheirKeys() {
        int[] keys = {4, 0, 2, 0};
        String[] cols = {"d", "a", "c", "b"};
        ArrayUtils.sortByKeys(keys, cols, 0, 4);
        assertArrayEquals(new int[] {0, 0, 2, 4}, keys);
        assertArrayEquals(new String[] {"a", "b", "c", "d"}, cols);
        int[][] sides = {{3, 1, 3}, null};
        ArrayUtils.compactNested(sides);
        assertArrayEquals(new int[] {1, 3}, sides[0]);
    }

    @Test
    public void rowListsSortAndSearchColumnByColumn() throws Exception {
        // QueryCompiler's set operations keep result rows (Object[]) in a row list
        ObjectArrayList rows = new ObjectArrayList();
        rows.add(new Object[] { "b", Integer.valueOf(1) });
        rows.add(new Object[] { "a", Integer.valueOf(2) });
        rows.add(new Object[] { "a", Integer.valueOf(1) });
        rows.add(new Object[] { null, Integer.valueOf(9) });
        ArrayUtils.sort(rows, 0, rows.size(), (String) null);
        assertArrayEquals(new Object[] { null, Integer.valueOf(9) }, (Object[]) rows.get(0));
        assertArrayEquals(new Object[] { "a", Integer.valueOf(1) }, (Object[]) rows.get(1));
        assertEquals(2, ArrayUtils.binarySearch(rows, 0, rows.size(),
                new Object[] { "a", Integer.valueOf(2) }, null));
        assertEquals(-4, ArrayUtils.binarySearch(rows, 0, rows.size(),
                new Object[] { "a", Integer.valueOf(3) }, null));

        // ORDER BY column 1 DESC, column 0
        ArrayUtils.sort(rows, 0, rows.size(), new int[] { 1, 0 }, new boolean[] { true, false }, null);
        assertArrayEquals(new Object[] { null, Integer.valueOf(9) }, (Object[]) rows.get(0));
        assertArrayEquals(new Object[] { "a", Integer.valueOf(2) }, (Object[]) rows.get(1));
        assertArrayEquals(new Object[] { "a", Integer.valueOf(1) }, (Object[]) rows.get(2));
    }

    @org.junit.Test
    public void comparesIntArraysByElementsThenLength() {
        org.junit.Assert.assertEquals(0, ArrayUtils.compare(new int[] {1, 2}, new int[] {1, 2}));
        org.junit.Assert.assertEquals(0, ArrayUtils.compare((int[]) null, (int[]) null));
        org.junit.Assert.assertTrue(ArrayUtils.compare(new int[] {1, 2}, new int[] {1, 3}) < 0);
        org.junit.Assert.assertTrue(ArrayUtils.compare(new int[] {1, 2, 0}, new int[] {1, 2}) > 0);
        org.junit.Assert.assertTrue(ArrayUtils.compare(null, new int[0]) < 0);
    }
}
