package com.dorlafen.storage;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimedSemaphoreTest {

    @Test
    public void acquireTimesOutWhenNoPermitIsReleased() {
        TimedSemaphore s = new TimedSemaphore(0, 50);
        try {
            s.acquire();
            fail("acquired without a permit");
        } catch (InterruptedException e) {
            assertEquals("Timeout Interrupted Exception: beyond 50 msecs.", e.getMessage());
        }
        // the timed-out waiter refuses the permit, so release keeps it
        s.release();
        assertEquals(1, s.availablePermits());
    }

    @Test
    public void releaseHandsThePermitToTheWaitingThread() throws Exception {
        final TimedSemaphore s = new TimedSemaphore(0);
        final boolean[] got = new boolean[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    s.acquire();
                    got[0] = true;
                } catch (InterruptedException e) {
                }
            }
        };
        t.start();
        while (s.hasNoWaiters())
            Thread.sleep(1);
        s.release();
        t.join(5000);
        assertTrue(got[0]);
        assertEquals(0, s.availablePermits());
    }
}
