package com.dorlafen.global;

/**
 * A task run by its own background thread: the thread calls sweep() again and again (sweep sleeps
 * its own interval) until sweep returns false, then ends. schedule starts the thread when none is
 * running; the state is guarded by lock.
 */
public abstract class PeriodicTask implements Runnable {

    protected final Object lock = new Object();

    private Thread thread;

    private volatile boolean stopped;

    /** One pass; false ends the thread. */
    protected abstract boolean sweep();

    /** True while the task's thread is running. */
    public boolean isActive() {
        synchronized (lock) {
            return thread != null;
        }
    }

    /** Asks the task to end: a pass that tests isStopped() leaves at its next check. */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Starts the task's thread, with the given priority and daemon flag, unless it runs already. */
    protected void schedule(int priority, boolean daemon) {
        synchronized (lock) {
            if (thread != null)
                return;
            Thread t = new Thread(this, getClass().getName());
            t.setPriority(priority);
            t.setDaemon(daemon);
            thread = t;
            t.start();
        }
    }

    public void run() {
        try {
            while (sweep()) {
            }
        } finally {
            synchronized (lock) {
                if (thread == Thread.currentThread())
                    thread = null;
            }
        }
    }
}
