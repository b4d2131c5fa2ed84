package com.dorlafen.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitmapTest {

    /** A sorted page list stays sorted through indexOf/insert, and search finds insertion points. */
    @Test
    public void sortedInsertSearchAndGrowingSet() {
        Bitmap pages = new Bitmap();
        int[] in = {40, 10, 30, 20, 30};
        for (int i = 0; i < in.length; i++) {
            int ix = pages.indexOf(in[i]);
            if (ix < 0)
                pages.insert(-1 - ix, in[i]);
        }
        assertArrayEquals(new int[] {10, 20, 30, 40}, pages.toArray());
        assertEquals(2, pages.search(30, 0, 4));
        assertEquals(-3, pages.search(25, 1, 3));
        assertEquals(-5, pages.search(50, 0, 4));

        Bitmap slots = new Bitmap(2);
        slots.set(3, 7);
        assertArrayEquals(new int[] {0, 0, 0, 7}, slots.toArray());
        slots.setSize(2);
        slots.set(5);
        slots.set(5);
        assertEquals(4, slots.cardinality());
        assertEquals(5, slots.bit(2));
    }
}
