package com.dorlafen.global;

import java.util.LinkedList;

/**
 * A pool of WorkerThreads that run submitted tasks in the background (stream loaders, polled
 * jobs, cache writers). Its threads belong to this group. A task is queued and a worker is started
 * when none is idle and the limit allows; release() ends the pool and drops the queued tasks.
 */
public class EvalContext extends ThreadGroup {

    private static int poolCount;

    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();

    private final int maxThreads;

    private int threads;

    private int idle;

    private boolean done;

    /**
     * @param minThreads workers started at once
     * @param maxThreads most workers at a time; 0 or less means no limit
     */
    public EvalContext(int minThreads, int maxThreads) {
        super(nextName());
        this.maxThreads = maxThreads;
        synchronized (this) {
            for (int i = 0; i < minThreads; i++)
                startWorker();
        }
    }

    private static synchronized String nextName() {
        return "EvalContext-" + (++poolCount);
    }

    private void startWorker() {
        threads++;
        new WorkerThread(this, getName() + "-worker-" + threads).start();
    }

    public synchronized void submit(Runnable task) {
        if (done)
            throw new IllegalStateException(getName() + " is released");
        tasks.addLast(task);
        if (idle == 0 && (maxThreads <= 0 || threads < maxThreads))
            startWorker();
        notify();
    }

    public void execute(Runnable task) {
        submit(task);
    }

    /** The next task, waiting for one; null once the pool is released or the wait interrupted. */
    public synchronized Runnable take() {
        while (tasks.isEmpty() && !done) {
            idle++;
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } finally {
                idle--;
            }
        }
        return tasks.isEmpty() ? null : tasks.removeFirst();
    }

    public synchronized boolean isDone() {
        return done;
    }

    /** Ends the pool: queued tasks are dropped and the workers stop once their task is done. */
    public synchronized void release() {
        done = true;
        tasks.clear();
        notifyAll();
    }
}
