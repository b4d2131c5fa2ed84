package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BatchBufferTest {

    @Test
    public void pendingFlagsMoveFoundValuesToFrontKeepingTheRestInOrder() {
        BatchBuffer b = new BatchBuffer();
        b.values = new Object[] {"a", "b", "c", "d"};
        b.valid = new boolean[4];
        b.positions = new int[] {0, 1, 2, 3};
        b.keyValues = new Object[] {"c", "d"};
        b.flags = new boolean[] {true, false};
        b.pendingIndexes = new int[] {0, 1};
        b.pendingRows = new int[] {1};
        b.flushPending();
        assertArrayEquals(new Object[] {"c", "d", "a", "b"}, b.values);
        assertArrayEquals(new int[] {2, 3, 0, 1}, b.positions);
        assertArrayEquals(new boolean[] {true, false, false, false}, b.valid);
        assertNull(b.pendingIndexes);
        assertEquals(1, b.pendingRows.length);
    }
}
