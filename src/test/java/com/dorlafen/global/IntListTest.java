package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntListTest {

    @Test
    public void growsPastCapacityAndKeepsOrder() {
        IntList l = new IntList(1);
        for (int i = 0; i < 20; i++)
            l.add(i * 3);
        assertEquals(20, l.size());
        assertEquals(57, l.get(19));
        l.insert(0, -1);
        assertEquals(-1, l.removeAt(0));
        assertTrue(l.removeValue(3));
        assertFalse(l.removeValue(4));
        assertEquals(1, l.indexOf(6));
    }

    @Test
    public void sortedSearchAndDuplicates() {
        IntList l = new IntList(new int[] {5, 1, 5, 3, 1});
        l.removeDuplicates();
        assertArrayEquals(new int[] {5, 1, 3}, l.toArray());
        l.sort();
        assertEquals(2, l.binarySearch(5));
        assertEquals(-2, l.binarySearch(2));
        assertArrayEquals(new int[] {1}, IntList.intersect(l, new IntList(new int[] {1, 9})).toArray());
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void readingPastSizeFails() {
        IntList l = new IntList(8);
        l.add(1);
        l.get(1);
    }

    @Test
    public void longListSetSizeZeroFillsAndTruncates() {
        LongList l = new LongList(2L);
        l.add(7L);
        l.setSize(3);
        assertEquals(0L, l.get(2));
        l.setSize(1);
        assertEquals(1, l.size());
        assertEquals(7L, l.getElements()[0]);
    }
    @Test
    public void removeTakesAValueAndReportsWhereItWas() {
        IntList l = new IntList(new int[] {7, -2147483548, 9});
        assertEquals(1, l.remove(-2147483548));
        assertEquals(-1, l.remove(-2147483548));
        assertArrayEquals(new int[] {7, 9}, l.toArray());
    }
}
