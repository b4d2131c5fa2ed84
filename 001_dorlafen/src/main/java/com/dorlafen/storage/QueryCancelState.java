/*
 * Tracks whether an operation was canceled, timed out or deferred. The state leaves READY at most
 * once, since every transition requires READY. checkInterrupt throws for a timeout or a cancel but
 * not for a deferral.
 */
package com.dorlafen.storage;

import com.dorlafen.global.IntCollection;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class QueryCancelState
implements IntCollection {
    private int state = 1;
    private String name;
    public static final int READY = 1;
    private static final int IDLE = 1;
    private static final int STATE_DEFERRED = 2;
    private static final int STATE_TIMED_OUT = 4;
    private static final int STATE_CANCELED = 8;

    public QueryCancelState(String name) {
        this.name = name;
    }

    /**
     * Being collected while still READY marks it canceled.
     */
    protected void finalize() {
        this.cancel();
    }

    public void cancel() {
        if (this.state == 1) {
            this.state = 8;
        }
    }

    public void defer() {
        if (this.state == 1) {
            this.state = 2;
        }
    }

    public void checkInterrupt() throws SQLException {
        switch (this.state) {
            case 4: {
                throw SQLState.SQLException(new StringBuffer().append("Query timeout for ").append(this.name).toString(), 721152);
            }
            case 8: {
                throw SQLState.SQLException(new StringBuffer().append("Operation Canceled for ").append(this.name).toString(), 721408);
            }
        }
    }

    /**
     * Ignores its argument and returns true once the state has left READY.
     */
    @Override
    public synchronized boolean contains(int value) {
        boolean bl = this.state != 1;
        return bl;
    }

    public boolean remove(int value) {
        return false;
    }

    /**
     * Only the value 1 has an effect, moving a READY state to timed out; other values and later
     * calls change nothing.
     */
    @Override
    public synchronized void insert(int value) {
        if (!this.contains(value)) {
            switch (value) {
                case 1: {
                    if (this.state != 1) break;
                    this.state = 4;
                }
            }
        }
    }
}
