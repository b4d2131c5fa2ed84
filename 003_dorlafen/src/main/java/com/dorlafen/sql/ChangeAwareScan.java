package com.dorlafen.sql;

import com.dorlafen.global.ByteCursor;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Cursor that applies the changes held in a {@link WorkQueue} to its results.
 */
public class ChangeAwareScan extends CachedTableCursor implements Callback {
    private WorkQueue queue;

    public ChangeAwareScan(ScanRequest request, String transactionInfo, QualifiedName catalog,
                           int prefetch, Session session) {
        super(request, transactionInfo, catalog, prefetch, session);
    }

    /**
     * Registers this cursor with the program, which hands it a queue through handle.
     */
    public void attach(ExprUtils prog) {
        super.attach(prog);
        prog.refresh(this);
    }

    public void handle(WorkQueue c) {
        queue = c;
    }

    /**
     * While a queue is attached, its id serves as the version instead of the base one.
     */
    protected long getVersion(boolean o) throws SQLException {
        if (queue == null) return super.getVersion(o);
        else return queue.getQueueId();
    }

    protected boolean isPendingEmpty() {
        return super.isPendingEmpty() && (queue == null || queue.isEmpty());
    }

    protected ValueSource mergePending(ValueSource p, StateBuffer L, Condition t, String cols) throws SQLException {
        if (queue == null || queue.isEmpty()) return super.mergePending(p, L, t, cols);

        // Keys the queue has seen or replaced are dropped, and pending rows unknown to the owner
        // are appended. If nothing changed, the original source is passed on unchanged.
        ValueSource retval = p;
        boolean noChanges = true;
        // The minimum of the source only sets the initial size of the list.
        ObjectArrayList newPkeys = new ObjectArrayList((int) retval.getMin());
        ByteCursor K = new ByteCursor();
        retval.reset(K);
        while (retval.advance(K)) {
            Object val = retval.getValue(K);

            // Skip keys the queue has already seen.
            if (queue.isSeen(val)) {
                noChanges = false;
                continue;
            }

            // Skip these rows if they're replaced; they'll be in pending.
            if ((BytesValue) queue.index.getValue(val) != null) {
                noChanges = false;
                continue;
            }

            newPkeys.add(val);
        }

        // Break out the new rows
        for (int i = 0; i < queue.pending.size(); i++) {
            BytesValue curr = (BytesValue) queue.pending.get2(i);
            if (!getOwner().containsKey(curr.key)) {
                L.add(curr);
                // Only keep rows that may match the condition.
                if (ExprUtils.mayMatch(t, getColumns(), cols)) {
                    noChanges = false;
                    newPkeys.add(curr.data);
                }
            }
        }

        if (!noChanges) {
            retval = new ResultSource(retval.name, newPkeys, retval.type);
        }
        return super.mergePending(retval, L, t,
                cols);
    }

    protected void removeDeleted(StateBuffer L) throws SQLException {
        if (queue != null && !queue.isEmpty()) {
            boolean[] indices = null;
            for (int i = 0; i < L.getPosition(); i++) {
                // Put in the replacement value, if any.
                BytesValue replace = (BytesValue) queue.index.getValue(L.getValueAt(i));
                if (replace != null) {
                    L.putAt(i, replace.key);
                }
                // Mark deleted values for removal
                if (queue.isSeen(L.getValueAt(i))) {
                    if (indices == null) indices = new boolean[L.getPosition()];
                    indices[i] = true;
                }
            }

            if (indices != null) {
                // Go through the array and shift rows up to close any gaps,
                // and keep track of the number of non-deleted rows.
                int nC = 0;
                // Compacts in place and keeps the order; for example, deleting index 1 of [a,b,c]
                // leaves [a,c] with position 2.
                for (int i = 0; i < L.getPosition(); i++) {
                    if (!indices[i]) {
                        if (nC != i) {
                            L.putAt(nC, L.getAt(i));
                        }
                        nC++;
                    }
                }
                L.setPosition(nC);
            } // end if we have deleted at least one row
        }
        super.removeDeleted(L);
    }

    public Object findValue(byte[] row, Object v) throws SQLException {
        Object retval = v;
        if (queue == null || queue.isEmpty()) return super.findValue(row, retval);

        // A row with a queued change is looked up by the change's key instead of v.
        KeyedEntry change = (KeyedEntry) queue.index.getValue(row);
        if (change != null) retval = BytesValue.valueOf(change.key);
        return super.findValue(row, retval);

    }

    public void resetCursor() {
        super.resetCursor();
        // Releases the queue and registers again with the owner. A failed refresh is ignored, so
        // the reset still completes.
        if (queue != null) {
            queue.notifyWaiter(this);
            queue = null;
            try {
                getOwner().refresh(this);
            } catch (SQLException sqle) {
                // ignored
            }
        }
    }

    public void resetAll() {
        super.resetAll();
        // Releases the queue in the same way as resetCursor.
        if (queue != null) {
            queue.notifyWaiter(this);
            queue = null;
            try {
                getOwner().refresh(this);
            } catch (SQLException sqle) {
                // ignored
            }
        }
    }

}
