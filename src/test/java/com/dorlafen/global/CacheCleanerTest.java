package com.dorlafen.global;

import static org.junit.Assert.*;

import com.dorlafen.storage.CancelableOperation;

import java.sql.SQLException;

import org.junit.Test;

public class CacheCleanerTest {

    @Test
    public void countdownTimesOutTheOperation() throws Exception {
        CancelableOperation op = new CancelableOperation("q1");
        CacheCleaner cleaner = new CacheCleaner();
        cleaner.putEntry(op, 1, 40, true);
        long end = System.currentTimeMillis() + 5000;
        while (!op.isInterrupted(1) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        try {
            op.throwIfInterrupted();
            fail("not timed out");
        } catch (SQLException e) {
            assertEquals("Query timeout for q1", e.getMessage());
        }
    }

    @Test
    public void canceledOperationIsDroppedWithoutTimeout() throws Exception {
        CancelableOperation op = new CancelableOperation("q2");
        op.cancel();
        CacheCleaner cleaner = new CacheCleaner();
        cleaner.putEntry(op, 1, 100000, true);
        Thread.sleep(100);
        try {
            op.throwIfInterrupted();
            fail("not canceled");
        } catch (SQLException e) {
            assertEquals("Operation Canceled for q2", e.getMessage());
        }
    }
}
