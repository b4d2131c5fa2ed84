package com.dorlafen.storage;

/**
 * First-in first-out queue of Waiters; head is null when it is empty. Callers synchronize.
 */
public class WaitQueue {

    Waiter head;

    private Waiter tail;

    public void offer(Waiter w) {
        if (tail == null)
            head = tail = w;
        else {
            tail.next = w;
            tail = w;
        }
    }

    /** Removes and returns the oldest waiter, or null. */
    public Waiter poll() {
        Waiter w = head;
        if (w != null) {
            head = w.next;
            if (head == null)
                tail = null;
            w.next = null;
        }
        return w;
    }
}
