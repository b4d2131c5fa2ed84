/*
 * Abstract handle for a held region, exposing its start, end and an attached value. Subclasses
 * define close, and the static helpers close handles while skipping nulls.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

public abstract class Lease {
    private Object value;

    public Object getValue() {
        return this.value;
    }

    protected Lease(Object obj) {
        this.value = obj;
    }

    public abstract long getStart();

    public abstract long getEnd();

    protected abstract void close() throws SQLException;

    public static final void closeHandle(Lease lob) throws SQLException {
        if (lob != null) {
            lob.close();
        }
    }

    /**
     * If one close throws, the remaining entries stay open and non-null.
     */
    public static final void closeHandles(Lease[] objs) throws SQLException {
        if (objs != null) {
            for (int i = 0; i < objs.length; ++i) {
                if (objs[i] == null) continue;
                objs[i].close();
                objs[i] = null;
            }
        }
    }
}
