package com.dorlafen.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class RandomAccessStoreTest {

    @Test
    public void positionalIoAndRegionLocks() throws Exception {
        File f = File.createTempFile("ras", ".dat");
        f.deleteOnExit();
        RandomAccessStore store = new RandomAccessStore(f.getPath(), f, 3, 4096);
        try {
            store.writeAt(8, new byte[] {1, 2, 3});
            assertEquals(11, store.length());
            byte[] b = new byte[4];
            assertEquals(3, store.read(8, b));
            assertArrayEquals(new byte[] {1, 2, 3, 0}, b);
            assertEquals(-1, store.read(11, b));

            Object owner = new Object();
            LobResource lock = store.lockRegion(owner, 100, 5, false, 0);
            assertSame(owner, lock.getHandle());
            assertTrue(store.isRegionLocked(102, 1, false));
            assertFalse(store.isRegionLocked(105, 1, false));
            LobResource.releaseQuietly(lock);
            assertFalse(store.isRegionLocked(102, 1, false));

            store.setLength(9);
            assertEquals(9, store.length());
        } finally {
            store.close();
        }
    }
}
