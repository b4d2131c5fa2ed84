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

    public ChangeAwareScan(ConnectionContext ref, String name, QualifiedName catalog,
                           int options, Session session) {
        super(ref, name, catalog, options, session);
    }

    /**
     * Registers this cursor with the table, which hands it a queue through handle.
     */
    public void setHandle(AbstractTable table) {
        super.setHandle(table);
        table.registerCursor(this);
    }

    public void handle(WorkQueue workQueue) {
        queue = workQueue;
    }

    /**
     * While a queue is attached, its id serves as the version instead of the base one.
     */
    protected long getVersion(boolean cacheData) throws SQLException {
        if (queue == null) return super.getRowCount(cacheData);
        else return queue.getQueueId();
    }

    /** The rows counted as when the queue was made (its id), while one is attached. */
    public long getRowCount(boolean cacheData) throws SQLException {
        return getVersion(cacheData);
    }

    protected boolean isPendingEmpty() {
        return super.isPendingEmpty() && (queue == null || queue.isEmpty());
    }

    protected ValueSource mergePending(ValueSource rowValues, StateBuffer searchBuf, Condition where, String cols) throws SQLException {
        if (queue == null || queue.isEmpty()) return super.mergePending(rowValues, searchBuf, where, cols);

        // Keys the queue has seen or replaced are dropped, and pending rows unknown to the owner
        // are appended. If nothing changed, the original source is passed on unchanged.
        ValueSource retval = rowValues;
        boolean noChanges = true;
        // The minimum of the source only sets the initial size of the list.
        ObjectArrayList newPkeys = new ObjectArrayList((int) retval.getMin());
        ByteCursor holder = new ByteCursor();
        retval.reset(holder);
        while (retval.advance(holder)) {
            Object val = retval.getValue(holder);

            // Skip keys the queue has already seen.
            if (queue.isSeen(val)) {
                noChanges = false;
                continue;
            }

            // Skip these rows if they're replaced; they'll be in pending.
            if ((RowEntry) queue.index.getValue(val) != null) {
                noChanges = false;
                continue;
            }

            newPkeys.add(val);
        }

        // Break out the new rows
        for (int i = 0; i < queue.pending.size(); i++) {
            RowEntry curr = (RowEntry) queue.pending.get2(i);
            if (getHandler().isBeyondEnd(curr.getRecordId(), getDescriptor())) {
                searchBuf.putAt(0, curr);
                // Only keep rows that may match the condition.
                if (AbstractTable.matches(where, getTableDesc(), cols)) {
                    noChanges = false;
                    newPkeys.add(Encoder.encodeLong(curr.getRecordId()));
                }
            }
        }

        if (!noChanges) {
            retval = new ResultSource(retval.name, newPkeys, retval.type);
        }
        return super.mergePending(retval, searchBuf, where,
                cols);
    }

    protected void removeDeleted(StateBuffer buf) throws SQLException {
        if (queue != null && !queue.isEmpty()) {
            boolean[] indices = null;
            for (int i = 0; i < buf.getPosition(); i++) {
                // Put in the replacement value, if any.
                RowEntry replace = (RowEntry) queue.index.getValue(buf.getValueAt(i));
                if (replace != null) {
                    buf.putAt(i, Encoder.encodeLong(replace.getRecordId()));
                }
                // Mark deleted values for removal
                if (queue.isSeen(buf.getValueAt(i))) {
                    if (indices == null) indices = new boolean[buf.getPosition()];
                    indices[i] = true;
                }
            }

            if (indices != null) {
                // Go through the array and shift rows up to close any gaps,
                // and keep track of the number of non-deleted rows.
                int kept = 0;
                // Compacts in place and keeps the order; for example, deleting index 1 of [a,b,c]
                // leaves [a,c] with position 2.
                for (int i = 0; i < buf.getPosition(); i++) {
                    if (!indices[i]) {
                        if (kept != i) {
                            buf.putAt(kept, buf.getAt(i));
                        }
                        kept++;
                    }
                }
                buf.setPosition(kept);
            } // end if we have deleted at least one row
        }
        super.removeDeleted(buf);
    }

    public Object findValue(byte[] row, Object cacheable) throws SQLException {
        Object retval = cacheable;
        if (queue == null || queue.isEmpty()) return super.findValue(row, retval);

        // A row with a queued change is looked up by the change's key instead of cacheable.
        RowEntry change = (RowEntry) queue.index.getValue(row);
        if (change != null) retval = Encoder.encodeLong(change.getRecordId());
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
                openHandle().registerCursor(this);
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
                openHandle().registerCursor(this);
            } catch (SQLException sqle) {
                // ignored
            }
        }
    }

}
