package com.dorlafen.storage;

/**
 * One thread waiting in a TimedSemaphore's queue. A release hands it a permit through signal(),
 * which succeeds only while the waiter still waits; a waiter that timed out or was interrupted
 * refuses the signal, so the permit goes to the next one.
 */
public class Waiter {

    private boolean waiting = true;

    Waiter next;

    /** Wakes the waiter; false when it no longer waits. */
    public synchronized boolean signal() {
        boolean signalled = waiting;
        if (signalled) {
            waiting = false;
            notify();
        }
        return signalled;
    }

    /** Waits until signalled. */
    public synchronized void await() throws InterruptedException {
        try {
            while (waiting)
                wait();
        } catch (InterruptedException e) {
            if (waiting) {
                waiting = false;
                throw e;
            }
            // signalled at the same time: keep the permit, pass the interrupt on
            Thread.currentThread().interrupt();
        }
    }

    /** Waits at most msecs; true when signalled (the permit is then taken), false on timeout. */
    public synchronized boolean awaitMillis(long msecs) throws InterruptedException {
        if (!waiting)
            return true;
        long end = System.currentTimeMillis() + msecs;
        try {
            while (waiting) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    waiting = false;
                    return false;
                }
                wait(left);
            }
            return true;
        } catch (InterruptedException e) {
            if (waiting) {
                waiting = false;
                throw e;
            }
            Thread.currentThread().interrupt();
            return true;
        }
    }
}
