package com.dorlafen.global;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EvalContextTest {

    @Test
    public void workersRunSubmittedTasksUntilReleased() throws Exception {
        EvalContext pool = new EvalContext(0, 2);
        final CountDownLatch ran = new CountDownLatch(3);
        final ThreadGroup[] group = new ThreadGroup[1];
        for (int i = 0; i < 3; i++) {
            pool.execute(new Runnable() {
                public void run() {
                    group[0] = Thread.currentThread().getThreadGroup();
                    ran.countDown();
                }
            });
        }
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertSame(pool, group[0]);
        pool.release();
        assertTrue(pool.isDone());
        try {
            pool.submit(new Runnable() {
                public void run() {
                }
            });
            fail("released pool accepted a task");
        } catch (IllegalStateException expected) {
        }
    }
}
