/*
 * Tracks commands and active entries for one DatabaseSession. The constructor asks the owner for a
 * handle, and the result becomes the capacity. Registered entries are kept both in an ordered list
 * and in a table keyed by their number. Access to that list and table is synchronized on
 * activeItems; enqueueAndNotify locks pendingQueue, while queuePending does not.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayRecordList;
import com.dorlafen.global.IntHashtable;
import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

public class ConnectionPool {
    private DatabaseSession owner;
    protected int capacity;
    private ArrayRecordList pendingQueue;
    protected ObjectArrayList activeItems;
    protected IntHashtable itemsByKey;

    public ConnectionPool(DatabaseSession owner) throws SQLException {
        this.pendingQueue = new ArrayRecordList();
        this.activeItems = new ObjectArrayList();
        this.itemsByKey = new IntHashtable();
        this.owner = owner;
        this.capacity = owner.acquireHandle(true, 3000);
    }

    protected int getCapacity() {
        return this.capacity;
    }

    protected void queuePending(QueuedCommand command) {
        this.pendingQueue.append(command);
    }

    protected void enqueueAndNotify(QueuedCommand command) {
        synchronized(this.pendingQueue) {
            this.pendingQueue.enqueue(command);
            if (this.pendingQueue.size() == 0) {
                this.owner.notifyAvailable(this);
            }
        }
    }

    protected boolean isActiveEmpty() {
        synchronized(this.activeItems) {
            return this.activeItems.size() == 0;
        }
    }

    protected void registerActive(KeyEntry entry) {
        synchronized(this.activeItems) {
            // Accepts only numbers from 1 to capacity that are not already keyed. For example,
            // with capacity 10, an entry numbered 0, 11 or a second 5 is silently ignored.
            if (entry.number <= this.capacity && entry.number > 0 && this.itemsByKey.get(entry.number) == null) {
                this.activeItems.append(entry);
                this.itemsByKey.put(entry.number, entry);
            }
        }
    }
}
