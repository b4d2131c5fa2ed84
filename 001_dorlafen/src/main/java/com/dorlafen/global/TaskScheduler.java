/*
 * Runs short timed callbacks on one shared, minimum-priority thread. schedule adds a TaskEntry to
 * pending, or resets the delay of a matching entry, and starts the thread when isActive reports
 * false. run wakes every interval milliseconds and moves due entries from pending to finished
 * under lock. It then calls onTimer on each finished entry and stops the thread after a long
 * stretch with nothing pending.
 */
package com.dorlafen.global;

/**
 * \u5b9a\u65f6\u4efb\u52a1\u8c03\u5ea6\u5668, \u5171\u4eab\u540c\u4e00\u7ebf\u7a0b\u6765\u6267\u884c\u5b9a\u65f6\u4efb\u52a1,\u4efb\u52a1\u65f6\u95f4\u95f4\u9694\u4e5f\u90fd\u5c3d\u53ef\u80fd\u63a5\u8fd1, \u56e0\u6b64\u5b9a\u65f6\u4efb\u52a1\u6700\u597d\u662f\u5feb\u901f\u4efb\u52a1, \u9700\u8981\u957f\u65f6\u95f4\u6267\u884c\u7684\u4efb\u52a1\u8bf7\u4f7f\u7528\u5355\u72ec\u7684\u7ebf\u7a0b.
 */

public class TaskScheduler extends BaseTask {
    private ObjectArrayList pending = new ObjectArrayList(5);
    private ObjectArrayList finished = new ObjectArrayList(5);
    /**
     * Tick length in milliseconds: each pass sleeps this long, and each waiting entry's delay
     * drops by this much per pass.
     */
    private int interval = 15;
    /**
     * Idle limit of 7500 ms. With 15 ms ticks, the thread stops on the 501st consecutive empty
     * pass, when idle reaches 7515.
     */
    private static int maxIdle = 500 * 15;
    /**
     * Set by schedule just before starting a thread and cleared when run begins, marking a thread
     * that has started but has not yet entered run.
     */
    private boolean running = false;

    public void schedule(IntCollection task, int objParam, int delays,
            boolean daemon) {
        TaskEntry te = new TaskEntry(task, objParam, delays);

        synchronized (lock) {
            // A matching entry is kept and only its delay is reset, so repeated schedule calls do
            // not queue duplicates.
            int i = pending.find(te);

            if (i < 0) {
                pending.add(te);
            } else {
                te = (TaskEntry) pending.get(i);
                te.delay = delays;
            }

            if (!isActive()) {
                // A thread has been started but is not active yet, so this polls every millisecond
                // until isActive turns true instead of starting a second thread.
                if (this.running) {
                    while (!isActive()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            ;
                        }
                    }
                } else {
                    this.running = true;

                    Thread thread = new Thread(this);

                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.setDaemon(daemon);
                    thread.start();
                }
            }
        }
    }

    public void run() {
        Thread thread = Thread.currentThread();
        int idle = 0;

        // Records the running thread before clearing running. The loop keeps going while
        // this.thread stays non-null.
        this.thread = thread;

        this.running = false;
        while (this.thread != null) {
            synchronized (lock) {
                thread = this.thread;
            }

            try {
                if (thread != null) {
                    Thread.sleep(this.interval);
                }
            } catch (InterruptedException e) {
                ;
            }

            try {
                int i;

                synchronized (lock) {
                    i = pending.size() - 1;
                }

                // Walking from the end means removeAt(i) only shifts entries that have already
                // been visited.
                for (; i >= 0; i--) {
                    TaskEntry te = (TaskEntry) pending.get(i);

                    // An entry is due when its task reports triggered or timed out, or when its
                    // remaining delay fits in one tick. For example, delay 40 drops to 25, then
                    // 10, and the entry fires on the third tick.
                    if (te.task.isTriggered(te.param)
                            || te.task.isTimedOut(te.param)
                            || (te.delay <= this.interval)) {
                        synchronized (lock) {
                            // If pending changed after its size was read, the entry may no longer
                            // sit at i, so it is removed by lookup instead.
                            if ((pending.size() > i)
                                    && pending.get(i) == te) {
                                finished.add(pending.removeAt(i));
                            } else if (pending.remove(te)) {
                                finished.add(te);
                            }
                        }
                    } else {
                        synchronized (lock) {
                            te.delay -= this.interval;
                        }
                    }
                }

                // run the due tasks outside the lock
                i = finished.size();

                TaskEntry te;

                // Each entry leaves finished just before its onTimer runs. If a callback throws,
                // the entries not yet reached stay in finished for a later pass.
                for (i--; i >= 0; i--) {
                    te = (TaskEntry) finished.removeAt(i);

                    te.task.onTimer(te.param);
                }

                synchronized (lock) {
                    // idle resets to zero whenever anything is pending.
                    if (pending.size() == 0) {
                        idle += this.interval;

                        if (idle > maxIdle) {
                            stopThread();
                            return ;
                        }
                    } else {
                        idle = 0;
                    }
                }
            } catch (NullPointerException npe) {
                ;
            } catch (IndexOutOfBoundsException iobe) {
                ;
            }
        }
    }
}
