package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorlafen.storage.LobResource;

public class ObjectLatchTest {

    @Test
    public void aRowLatchIsHeldForItsOwnerOverItsSpan() throws Exception {
        Object owner = new Object();
        ObjectLatch latch = new ObjectLatch(owner, 72057594037927936L + 5, 1L, true);
        assertSame(owner, latch.getOwner());
        assertEquals(72057594037927941L, latch.getPosition());
        assertEquals(1L, latch.getLength());
        assertTrue(latch.isExclusive());
        LobResource.release(latch); // frees nothing, does not throw
        LobResource.release(null);
    }
}
