package com.dorlafen.transfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorlafen.storage.LobResource;

public class PageLockManagerTest {

    /** Shared takers of one range share its file lock; the range is free once the last one leaves. */
    @Test
    public void sharedPageLocksAreCounted() throws Exception {
        PageContext file = FileFactory.createPage("LCK", null);
        try {
            LockManager locks = new LockManager();
            LobResource a = locks.lockPage(file, "t1", 0x20000401L, 257, true, 100);
            LobResource b = locks.lockPage(file, "t2", 0x20000401L, 257, true, 100);
            assertTrue(file.isRegionLocked(0x20000401L, 257, false));
            LobResource.releaseQuietly(a);
            assertTrue(file.isRegionLocked(0x20000401L, 257, false));
            LobResource.releaseQuietly(b);
            LobResource.releaseQuietly(b);
            assertFalse(file.isRegionLocked(0x20000401L, 257, false));
            LobResource x = locks.lockPage(file, "t3", 0x20000401L, 257, false, 100);
            assertTrue(file.isRegionLocked(0x20000401L, 257, true));
            LobResource.releaseQuietly(x);
        } finally {
            file.close();
        }
    }
}
