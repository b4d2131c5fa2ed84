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

            store.setLength(0);
            store.writeAt(0, "a1\r\nb2\nc3".getBytes());
            com.dorlafen.global.ByteArrayBuilder line = new com.dorlafen.global.ByteArrayBuilder(8);
            byte[] scratch = new byte[3];
            assertEquals(4, store.readInto(0, line, scratch));
            assertEquals("a1", line.decode(null));
            line.reset();
            assertEquals(3, store.readInto(4, line, scratch));
            assertEquals("b2", line.decode(null));
            line.reset();
            assertEquals(2, store.readInto(7, line, scratch));
            assertEquals("c3", line.decode(null));
            assertEquals(0, store.readInto(9, line, scratch));
        } finally {
            store.close();
        }
    }
}
