/*
 * Keeps a list of connection event listeners and broadcasts events to them. Adding and removing
 * lock both this object and the list, while firing locks only the list.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

/**
 * Base for pooled connections that notify registered connection event listeners.
 */
public abstract class PooledConnectionBase {
    /**
     * Created in the constructor; every method here reaches it only while holding its monitor.
     */
    protected ObjectArrayList listeners = null;

    public PooledConnectionBase() {
        this.listeners = new ObjectArrayList();
    }

    /**
     * register event listener
     */
    public synchronized void addConnectionEventListener(ConnectionEventListener listener) {
        synchronized (this.listeners) {
            // A listener already in the list is not added a second time.
            if (!this.listeners.contains(listener))
                this.listeners.add(listener);
        }
    }

    public synchronized void removeConnectionEventListener(ConnectionEventListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    protected abstract void fireError(SQLException error);

    /**
     * An event without a SQLException counts as a close; with one, each listener gets
     * connectionErrorOccurred instead. Listeners are called in list order under the list lock, so
     * add and remove calls from other threads wait until dispatch ends.
     */
    protected void fireEvent(ConnectionEvent event) {
        SQLException error = event.getSQLException();
        synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                ConnectionEventListener l = (ConnectionEventListener) this.listeners.get(i);
                if (error == null)
                    l.connectionClosed(event);
                else
                    l.connectionErrorOccurred(event);
            }
        }
    }
}
