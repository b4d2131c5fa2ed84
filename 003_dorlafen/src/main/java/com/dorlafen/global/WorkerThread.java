/*
 * Runs tasks taken from an EvalContext one after another on a low-priority daemon thread, until
 * the context reports it is done or the thread is interrupted.
 */
package com.dorlafen.global;

class WorkerThread extends Thread
{
    private EvalContext queue;
    private Runnable current;

    WorkerThread(EvalContext queue, String name)
    {
        super(queue, name);
        this.queue = queue;
        // As a daemon thread it does not keep the JVM alive.
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);
    }

    public void run()
    {
        while ((!this.queue.isDone()) && (!Thread.currentThread().isInterrupted()))
        {
            this.current = this.queue.take();
            // A null from take is skipped, and the loop checks its exit conditions again.
            if (this.current != null)
                try
                {
                    this.current.run();
                }
                catch (Throwable e)
                {
                    // Any Throwable from a task is printed and swallowed, so one failing task does
                    // not end the loop.
                    e.printStackTrace();
                }
        }
    }
}
