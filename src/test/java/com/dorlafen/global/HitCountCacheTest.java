package com.dorlafen.global;

import static org.junit.Assert.*;

import org.junit.Test;

public class HitCountCacheTest {

    @Test
    public void fullCacheEvictsRarelyHitEntries() {
        HitCountCache c = new HitCountCache(16, 100);
        for (long k = 0; k <= 100; k++)
            c.put(k, "v" + k);
        // hit key 7 often enough that the total weight reaches the capacity
        for (int i = 0; i < 150; i++)
            assertEquals("v7", c.get(7L));
        c.put(1000L, "new");   // size 101 > 100: entries hit no more than weight/capacity go
        assertEquals("v7", c.get(7L));
        assertNull(c.get(8L));
        assertEquals("new", c.get(1000L));
    }

    @Test
    public void fullCacheWithFewHitsIsCleared() {
        HitCountCache c = new HitCountCache(16, 100);
        for (long k = 0; k <= 100; k++)
            c.put(k, "v" + k);
        c.put(1000L, "new");
        assertEquals(1, c.size());
        assertEquals("new", c.remove(1000L));
    }
}
