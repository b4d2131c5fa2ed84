/*
 * Holds a column's values as encoded longs in a LongList and combines such lists with other
 * cursors. Each mutator first copies the list when the inherited shared flag is set, so these
 * methods do not change a shared list in place. fetchRow and applyRow work as a pair: fetchRow
 * builds a sorted copy that keeps each value's original position, and applyRow looks a value up in
 * that copy.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ByteCodec;

import java.sql.SQLException;

public class SortableValues
        extends AbstractRowSource {

    protected transient LongList values;

    public SortableValues(LongList list, boolean hasCardCol, int columnType) {
        super(hasCardCol, columnType);
        values = list;
    }

    public SortableValues(SortableValues cursor) {
        super(false, cursor.columnType);
        // Locks the source so that its synchronized adders cannot change the size while the values
        // are copied one by one.
        synchronized (cursor) {
            values = new LongList(cursor.size());
            for (long i = 0; i < cursor.size(); i += 1) {
                values.add(cursor.getValue(i));
            }
        }
    }

    public SortableValues(ObjectRowSource cursor) {
        super(false, cursor.columnType);
        synchronized (cursor) {
            values = new LongList(cursor.size());
            for (int i = 0; i < cursor.size(); i += 1) {
                values.add(cursor.getValue(i));
            }
        }
    }

    public long size() {
        return values.size();
    }

    public synchronized void addLong(long value) {
        // Copy the shared list before the first change.
        if (shared) {
            values = new LongList(values);
            // Clearing shared after the copy lets later calls add straight to the private list.
            shared = false;
        }
        values.add(value);
    }

    public synchronized void addInt(int value) {
        if (shared) {
            values = new LongList(values);
            shared = false;
        }
        values.addInt(value);
    }

    public synchronized void setAt(int position, Object value) {
        if (shared) {
            values = new LongList(values);
            shared = false;
        }
        // The object is encoded to a long before it is stored, the same form addFromCursor uses.
        values.set(position, Encoder.encode(value));
    }

    protected long getValue(long itor) {
        return values.get(itor);
    }

    protected byte[] getBytes(long itor) {
        return ByteCodec.longToBytes(getValue(itor));
    }

    //---------------------------------------------------------------------
    // Operator methods
    //---------------------------------------------------------------------

    protected static final AbstractCursorBase union(SortableValues r, SortableValues s) {
        // The result has no card column and takes r's column type.
        return new SortableValues(LongList.merge(r.values, s.values), false, r.columnType);
    }

    protected static final AbstractCursorBase intersectBlock(SortableValues r, IntScopeCursor s) {
        LongList selected = LongRangeSet.retainContained(r.values, s.scope);

        return (selected instanceof LongList)
                ? (AbstractCursorBase) new SortableValues(
                selected, false, 0)
                : (AbstractCursorBase) new IntScopeCursor(
                (LongRangeSet) (Object) selected, false, 0);
    }

    protected static final AbstractCursorBase intersectOperand(SortableValues r, BitmapCursor s) {
        return new SortableValues(
                LongList.merge(r.values, s.bits.toLongList()), false, 0);
    }

    protected static final AbstractCursorBase intersectBlockWith(IntScopeCursor r, SortableValues s) {
        return new SortableValues(
                LongRangeSet.retainMatching(r.scope, s.values), false, r.columnType);
    }

    protected void setListener(AbstractValueCodec listener) {
        // Appends the listener's length as a value; the listener itself is not kept.
        addLong(listener.getLength());
    }

    protected void addFromCursor(DatabaseMetaBase uRC)
            throws SQLException {
        addLong(Encoder.encode(uRC.getCurrentValue()));
    }

    protected Object[] fetchRow()
            throws SQLException {
        // Works on a copy, so sorting does not reorder the stored values.
        long[] longs = new long[values.size()];

        System.arraycopy(values.toArray(), 0, longs, 0, longs.length);
        // ints starts as the identity 0..n-1, so after sorting it maps each sorted slot to its
        // original position; for values 30, 10, 20 the result is longs 10, 20, 30 and ints 1, 2,
        // 0.
        int[] ints = new int[longs.length];
        for (int i = 0; i < ints.length; i += 1) {
            ints[i] = i;
        }
        // Sorts the values and carries their original positions along.
        ArrayUtils.sortWithIndex(longs, ints, 0, longs.length);
        return new Object[]{longs, ints};
    }

    protected int applyRow(Object[] row, DatabaseMetaBase uRC)
            throws SQLException {
        long[] list = (long[]) row[0];
        int[] index = (int[]) row[1];
        // Searches the whole sorted array: a hit at i returns the original position index[i], so
        // looking up 20 above gives 2, while a miss returns the negative search result unchanged.
        int i = ArrayUtils.binarySearch(list, 0, (long) list.length, uRC.longValue());

        return (i >= 0)
                ? index[i]
                : i;
    }
}
