/*
 * Overlays pending row changes on the rows the base table returns. New rows live in addedRows
 * under negative temporary ids from nextTempRowId; entries for non-negative ids live in
 * removedRows. applyUpdate and applyDelete keep these lists and the optional rowMatcher in step,
 * while getRow, checkRow, seekRow, moveCursor and filterIterator consult the lists before or after
 * calling the base code. Cursors buffer rows in a ScanState whose keys[0] holds 0 for before-first
 * and nextTempId for after-last. When owner.mode is 1, rowIndex redirects temporary ids recorded
 * by removeRow to other keys.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.connection.QualifiedName;

import java.sql.SQLException;

/**
 * Table that merges in-memory added and changed rows with the stored rows.
 */
public class IndexedTable extends TableBase {
    /**
     * Entries with negative ids, kept in insertion order. moveCursor and seekRow walk this order
     * by index.
     */
    private RowList addedRows = new RowList();
    private RowList removedRows = new RowList();
    /**
     * Maps a temporary id to the key recorded by removeRow. Integer.MIN_VALUE from get means no
     * mapping, and only mode-1 owners write or read it.
     */
    private com.dorlafen.global.IntMap rowIndex = new com.dorlafen.global.IntMap(16);
    // Temporary ids of new rows count down from -1
    private int nextTempId = -1;

    IndexedTable(Transaction db, String t, QualifiedName tn, int m, com.dorlafen.storage.OpenOptions u) {
        super(db, t, tn, m, u);
    }

    /**
     * Files the entry by the sign of its id, then mirrors the change in rowMatcher according to
     * the operation code. 66 adds by position; -66 and 62 remove by bytes; 65 adds with both
     * position and bytes. Other codes touch only the lists.
     */
    public void applyUpdate(int o, RowEntry r) throws SQLException {
        if (r.rowId < 0) {
            addedRows.put(r, r.rowId);
        } else {
            removedRows.put(r, r.rowId);
        }

        if (rowMatcher != null) {
            switch (o) {
                case 66:
                    rowMatcher.add(r.rowId, r.position, tableDef.descriptor, tableDef.columnIndex);

                    break;
                case -66:
                case 62:
                    rowMatcher.remove(r.rowId, r.bytes, tableDef.descriptor, tableDef.columnIndex);

                    break;
                case 65:
                    rowMatcher.add(r.rowId, r.position, r.bytes, tableDef.descriptor, tableDef.columnIndex);
            }
        }
    }

    /**
     * Undoes the rowMatcher effect applyUpdate had for the same operation code. It removes what 66
     * added and adds back what -66, 62 and 65 removed. Nothing happens when no entry exists for
     * rl.key.
     */
    public void applyDelete(RowEvent rl) throws SQLException {
        RowEntry r;

        if (rl.key < 0) {
            r = (RowEntry) addedRows.get(rl.key);
        } else {
            r = (RowEntry) removedRows.get(rl.key);
        }

        if (r != null) {
            if (rowMatcher != null) {
                switch (rl.type) {
                    case 66:
                        rowMatcher.remove(r.rowId, r.position, tableDef.descriptor, tableDef.columnIndex);

                        break;
                    case -66:
                    case 62:
                        rowMatcher.add(r.rowId, r.bytes, tableDef.descriptor, tableDef.columnIndex);

                        break;
                    case 65:
                        rowMatcher.add(r.rowId, r.bytes, r.position, tableDef.descriptor, tableDef.columnIndex);
                }
            }
        }
    }

    /**
     * Negative ids are looked up in addedRows and the rest in removedRows. For example, if -3 is
     * absent but rowIndex maps -3 to 17, the call recurses with 17. If 17 has no entry either, the
     * caller's pending row comes back unchanged.
     */
    public Object[] getRow(int rowId, Object[] pending) throws SQLException {
        RowEntry map = (RowEntry) (rowId < 0 ? addedRows : removedRows)
                .findById(rowId);

        if (map == null) {
            int mappedId;

            if (rowId >= 0) {
                return pending;
            } else if (owner.mode == 1 && (mappedId = rowIndex.get(rowId)) != Integer.MIN_VALUE) {
                return getRow(mappedId, pending);
            } else if (map == null) {
                // Reached only for a negative id that has no entry and no redirect; it fails with
                // error code 393216.
                throw SQLState.SQLException(new StringBuffer().append("Failed to go Record ").append(rowId)
                        .append(" of table ").append(getName()).toString(),
                        393216);
            }
        }

        return com.dorlafen.global.ArrayUtil.toRow(map.bytes);
    }

    /**
     * Only addedRows is added to the base count, because removedRows entries carry ids that the
     * base already counts.
     */
    public int countRows(boolean committed) throws SQLException {
        return countBase(committed) + addedRows.size();
    }

    /**
     * Only rows found in addedRows are handled. The entry goes back into rowMatcher, and in mode 1
     * its temporary id is mapped to entry.key so that getRow, moveCursor and seekRow can still
     * follow it.
     */
    protected void removeRow(int row, RowEvent entry) throws SQLException {
        RowEntry r = (RowEntry) addedRows.findByKey(row);

        if (r != null) {
            if (rowMatcher != null) {
                rowMatcher.add(r.rowId, r.bytes, tableDef.descriptor, tableDef.columnIndex);
            }

            if (owner.mode == 1) {
                rowIndex.put(row, entry.key);
            }
        }
    }

    /**
     * clearChanges and resetChanges do the same two steps here.
     */
    public void clearChanges() {
        super.clearChanges();
        flushChanges();
    }

    public void resetChanges() {
        super.clearChanges();
        flushChanges();
    }

    /**
     * Every key is passed to releaseRow before its list is cleared, and rowMatcher is emptied
     * afterwards. nextTempId and rowIndex are not touched, so temporary ids keep counting down
     * after a flush.
     */
    private void flushChanges() {
        for (int i = 0; i < addedRows.size(); i++) {
            releaseRow(addedRows.getAt(i).getKey());
        }

        addedRows.clear();

        for (int i = 0; i < removedRows.size(); i++) {
            releaseRow(removedRows.getAt(i).getKey());
        }

        removedRows.clear();

        if (rowMatcher != null) {
            rowMatcher.clear();
        }
    }

    /**
     * Each entry that the row filter does not match is added to rowMatcher and written through the
     * encoder. The index i passed to writeRow is the position within its own list, so both loops
     * start again at 0.
     */
    protected void fillPending(TypedEncoder enc) throws SQLException {
        for (int i = 0; i < addedRows.size(); i++) {
            RowEntry row = (RowEntry) addedRows.getAt(i);

            if (!getRowFilter().matchesKey(row.bytes)) {
                rowMatcher.add(row.rowId, row.bytes);
                enc.writeRow(com.dorlafen.eval.ColumnMetrics.resolve(enc.getType(),
                        tableDef.descriptor, tableDef.columnIndex), i,
                        tableDef.descriptor, tableDef.columnIndex);
            }
        }

        for (int i = 0; i < removedRows.size(); i++) {
            RowEntry row = (RowEntry) removedRows.getAt(i);

            if (!getRowFilter().matchesKey(row.bytes)) {
                rowMatcher.add(row.rowId, row.bytes);
                enc.writeRow(com.dorlafen.eval.ColumnMetrics.resolve(enc.getType(),
                        tableDef.descriptor, tableDef.columnIndex), i,
                        tableDef.descriptor, tableDef.columnIndex);
            }
        }
    }

    /**
     * Only a positive id that has a removedRows entry is rechecked. The id drops to 0 when the
     * filter matches the row, when a selector exists and rejects it, or when the encoder bytes for
     * the resolved value column differ from data. Any id that ends as 0, including one passed in
     * as 0, is replaced by a fresh id from rowMatcher.add. Negative ids and ids without an entry
     * return unchanged.
     */
    public int checkRow(int rowId, byte[] data, Object key, RowGuard lock, CachedKeyCodec enc, int mode, String handle) throws SQLException {
        Object toSpan = null;

        if (rowId > 0) {
            RowEntry row = (RowEntry) removedRows.findById(rowId);

            if (row != null) {
                if (getRowFilter().matchesKey(row.bytes)) {
                    rowId = 0;
                } else {
                    // The row lock and the selector evaluation share one monitor on lock; the byte
                    // comparison below runs after it is released.
                    synchronized (lock) {
                        lock.lockRow(row.rowId, row.bytes);

                        if (enc.selector != null
                                && !com.dorlafen.eval.ColumnMetrics.isSelected(enc.selector, mode, handle)) {
                            rowId = 0;
                        } else {
                            toSpan = com.dorlafen.eval.ColumnMetrics.resolve(enc.valueColumn, mode,
                                    handle);
                        }
                    }

                    if (rowId > 0 && !com.dorlafen.global.ArrayUtils.equals(enc.readBytes(toSpan, mode, handle), data)) {
                        rowId = 0;
                    }
                }
            }
        }

        if (rowId == 0) {
            TypedEncoder e = createEncoder(enc);

            rowId = rowMatcher.add(e, key, tableDef, tableDef.columnIndex);
        }

        return rowId;
    }

    /**
     * Puts the entry into slot 0 of the scan state; filterIterator calls this right before each
     * isSelected test.
     */
    protected static void bindRow(ScanState data, RowEntry row) {
        data.keys[0] = row.rowId;

        data.setRowBytes(0, row.bytes);
    }

    /**
     * Gives the stored-row count without the addedRows term that countRows here adds; cursor
     * arithmetic relies on this.
     */
    protected int countBase(boolean committed) throws SQLException {
        return super.countRows(committed);
    }

    protected boolean hasNoChanges() {
        return removedRows.size() == 0 && addedRows.size() == 0;
    }

    /**
     * With no pending changes, the base iterator is used as is. Otherwise the first condition
     * opens a filtered iterator, each further condition in u is merged in, and merging stops early
     * once the set is empty. The result is finally restricted to the first condition's keyValue.
     */
    protected RowSelection buildIterator(QueryContext dest, Object[] empty, int[] u, int e) throws SQLException {
        if (hasNoChanges()) {
            return super.buildIterator(dest, empty, u, e);
        }

        CallEntry col = (CallEntry) empty[u[0]];

        CacheEntry map = openIterator(dest, col, e);

        int keyPosition = col.keyPosition;

        for (int i = 1; i < u.length && map.size() != 0; i++) {
            map = mergeIterator(keyPosition, dest, map, (CallEntry) empty[u[i]], e);
        }

        return map.restrictTo(col.keyValue);
    }

    /**
     * When r1 has at most 8 rows, each of them is tested directly against r2 by seeking it. For
     * example, 5 ids cost 5 single-row seeks and avoid opening a second index. Larger sets are
     * combined with a freshly opened, filtered r2 iterator.
     */
    private final CacheEntry mergeIterator(int position, QueryContext dest, CacheEntry r1, CallEntry r2, int types) throws SQLException {
        return r1.size() <= 8 ? new ValueEntry(null, collectRows((ObjectRowSet) dest, r1, r2, types),
                r1.order) : IndexMetadata.combine(null, position, r1,
                openIterator(dest, r2, types));
    }

    /**
     * Each row id is loaded with a one-row seekRow. It is kept only if the load succeeds, the row
     * filter does not match it, and the condition selects it.
     */
    private com.dorlafen.global.IntList collectRows(ObjectRowSet s, CacheEntry map, com.dorlafen.eval.ColumnSource c, int type) throws SQLException {
        com.dorlafen.global.IntList o = new com.dorlafen.global.IntList(map.size());

        map.rewind();

        while (map.hasNext()) {
            int rowId = map.getRowId();

            if (seekRow(rowId, s, 1)) {
                if (!getRowFilter().matchesKey(s.rows[0])) {
                    if (com.dorlafen.eval.ColumnMetrics.isSelected(c, type, tableName)) {
                        o.add(rowId);
                    }
                }
            }
        }

        return o;
    }

    protected CacheEntry openIterator(QueryContext dest, CallEntry col, int types) throws SQLException {
        CacheEntry s =
                super.openIterator(dest, col, types);

        return filterIterator(s, (ScanState) dest, col, types, tableName);
    }

    /**
     * Rebuilds the candidate id list so it reflects pending changes. i collects the result ids, x
     * holds positions in i to drop, and y holds changed stored ids that now qualify but were
     * missing.
     */
    protected CacheEntry filterIterator(CacheEntry map, ScanState target, CallEntry col, int types, String handle) throws SQLException {
        if ((removedRows.size() == 0)
                && addedRows.size() == 0) {
            return map;
        }

        // position 0 and count 1 make slot 0 the single current row that bindRow fills for each
        // test.
        target.position = 0;
        target.count = 1;

        com.dorlafen.global.IntList i = new com.dorlafen.global.IntList();
        com.dorlafen.global.IntList x = new com.dorlafen.global.IntList();
        com.dorlafen.global.IntList y = new com.dorlafen.global.IntList();

        // m maps a row id to its position in the base result; a negative get means the id is
        // absent. The bitset path fills i as a side effect.
        if (removedRows.size() > 0) {
            com.dorlafen.global.IntMap m;

            if (map instanceof ValueEntry) {
                m = ((ValueEntry) map).toMap();
            } else {
                map.copyRowIds(i);

                m = i.toBitSet();
            }

            // A changed stored row is dropped when the filter matches it or when it no longer
            // satisfies the condition. It is added when it now qualifies and was absent.
            for (int j = 0; j < removedRows.size(); j++) {
                RowEntry row = (RowEntry) removedRows.getAt(j);
                int pos = m.get(row.rowId);

                if (getRowFilter().matchesKey(row.bytes)) {
                    if (pos >= 0) {
                        x.add(pos);
                    }
                } else {
                    bindRow(target,
                            row);

                    if (com.dorlafen.eval.ColumnMetrics.isSelected(col, types, handle)) {
                        if (pos < 0) {
                            y.add(row.rowId);
                        }
                    } else if (pos >= 0) {
                        x.add(pos);
                    }
                }
            }

            // Returns the base iterator itself when the changes alter nothing.
            if (x.size() == 0 && y.size() == 0 && addedRows.size() == 0) {
                return map;
            }

            if (i.size() == 0) {
                map.copyRowIds(i);
            }

            // Positions are removed from the highest down, so earlier removals never shift the
            // later ones. For example, x=[5,2] sorts to [2,5], and index 5 is removed before index
            // 2.
            if (x.size() > 0) {
                x.sort();

                for (int j = x.size() - 1; j >= 0; j--) {
                    i.removeAt(x.get(j));
                }
            }

            if (y.size() > 0) {
                i.addAll(y);
            }
        } else {
            map.copyRowIds(i);
        }

        // New rows that pass the filter and the condition are appended after all stored ids.
        if (addedRows.size() > 0) {
            for (int q = 0; q < addedRows.size(); q++) {
                RowEntry row = (RowEntry) addedRows.getAt(q);

                if (getRowFilter().matchesKey(row.bytes)) {
                    continue;
                }

                ScanState data = (ScanState) target;

                bindRow(data, row);

                if (com.dorlafen.eval.ColumnMetrics.isSelected(col, types, handle)) {
                    i.add(row.rowId);
                }
            }
        }

        return new ValueEntry(map.entries, i, map.order);
    }

    /**
     * Hands out -1, -2, -3 and so on. After each call nextTempId is the next unused id, so it lies
     * below every id issued so far.
     */
    public int nextTempRowId() {
        return nextTempId--;
    }

    protected int getCurrentRow(ObjectRowSet data) throws SQLException {
        return ((ScanState) data).keys[data.position];
    }

    /**
     * keys[0] = 0 is the before-first marker; seekRow(0) produces the same state.
     */
    protected void resetPosition(ObjectRowSet data) throws SQLException {
        ScanState s = ((ScanState) data);

        s.keys[0] = 0;
        s.position = 0;
        s.count = 0;
    }

    /**
     * keys[0] = nextTempId is the after-last marker; moveCursor and seekRow both recognise it.
     */
    protected void markEnd(ObjectRowSet data) throws SQLException {
        ScanState s = ((ScanState) data);

        s.keys[0] = nextTempId;
        s.position = 0;
        s.count = 0;
    }

    protected boolean moveCursor(ObjectRowSet data, int rel) throws SQLException {
        ScanState up = (ScanState) data;

        if (rel == 1 && getCurrentRow(up) >= 0
                && (getCurrentRow(up) + 1) == countBase(false)) {
            countBase(true);
        }

        // A move that stays inside the buffered window [0, count) only changes position; anything
        // else re-anchors on a key and seeks.
        int newPos = up.position + rel;

        if (newPos >= 0 && newPos < up.count) {
            up.position = newPos;

            int rowId = up.keys[up.position];

            return true;
        } else {
            int rowId = 0;

            // Moving forward, newPos becomes an offset from the last buffered key. For example,
            // with count 4, position 3 and rel 1, newPos 4 becomes 1 and the target is keys[3]+1.
            if (newPos > 0) {
                if (up.count > 0) {
                    newPos -= up.count - 1;
                    rowId = up.keys[up.count - 1];
                } else {
                    rowId = up.keys[0];
                }

                if (rowId == nextTempId) {
                    markEnd(up);

                    return false;
                }

                if (rowId >= 0) {
                    rowId += newPos;

                    if (!isValidIndex(rowId)) {
                        markEnd(up);

                        return false;
                    } else if (rowId > countBase(false)) {
                        // Stored ids beyond the base count continue into addedRows. For example,
                        // with a base count of 10, id 12 maps to addedRows index 1.
                        rowId = ((RowEntry) addedRows
                                .getAt(rowId - countBase(false) - 1)).rowId;
                    }
                } else {
                    // For a temporary id, the step is taken by index within addedRows; running
                    // past its end puts the cursor after-last.
                    int i = addedRows.indexOf(rowId);

                    if (i >= 0) {
                        newPos += i;

                        if (newPos >= addedRows.size()) {
                            markEnd(up);

                            return false;
                        } else {
                            rowId = ((RowEntry) addedRows.getAt(newPos))
                                    .rowId;
                        }
                    } else if (owner.mode != 1
                            || ((rowId = rowIndex.get(rowId - newPos)) == Integer.MIN_VALUE)) {
                        markEnd(up);

                        return false;
                    }
                }
            } else {
                // Moving backward re-anchors on keys[0].
                rowId = up.keys[0];

                if (rowId < 0) {
                    int i = addedRows.indexOf(rowId);

                    if (i >= 0) {
                        newPos += i;

                        if (newPos >= 0) {
                            rowId = ((RowEntry) addedRows.getAt(newPos))
                                    .rowId;
                        } else {
                            // Stepping back before the first added row continues at the stored
                            // rows. With a base count of 10 and rel -1 from index 0, rowId becomes
                            // 11 and the step below turns it into 10.
                            rowId = countBase(false) + 1;
                        }
                    } else if (owner.mode != 1
                            || ((rowId = rowIndex.get(rowId
                            + newPos)) == Integer.MIN_VALUE)) {
                        rowId = countBase(false) + 1;
                    }
                }

                // A stored id that reaches 0 or below leaves the cursor before-first.
                if (rowId > 0) {
                    rowId += newPos;

                    if (rowId <= 0) {
                        resetPosition(up);

                        return false;
                    }
                }
            }

            // up.mode is the batch size seekRow uses to refill the buffer from the new id.
            return seekRow(rowId, up, up.mode);
        }
    }

    /**
     * Buffered rows that have a removedRows entry get that entry's bytes in place of the base
     * bytes.
     */
    protected void refreshKeys(ScanState sk) throws SQLException {
        if (removedRows.size() > 0) {
            for (int i = 0; i < sk.count; i++) {
                RowEntry k = (RowEntry) removedRows
                        .findById(sk.keys[i]);

                if (k != null) {
                    sk.setRowBytes(i, k.bytes);
                }
            }
        }
    }

    /**
     * mode here is the number of rows to buffer. Returns true when at least one row was loaded.
     */
    protected boolean seekRow(int pos, ObjectRowSet land, int mode) throws SQLException {
        if (pos == 0) {
            resetPosition(land);

            return false;
        }

        // Any id at or below nextTempId has not been issued yet, so it means after-last.
        if (!isValidIndex(pos) || (pos <= nextTempId)) {
            markEnd(land);

            return false;
        }

        ScanState data = (ScanState) land;

        if (pos > 0) {

            // copy from base
            super.seekRow(pos, data, mode);

            if (data.count > 0) {
                refreshKeys(data);
            }
            // When the base returns fewer rows than requested, added rows fill the rest from index
            // 0. For example, with mode 10, 7 base rows and 5 added rows, 3 are appended.
            if (mode > data.count) {
                int len = mode - data.count;

                if (len > addedRows.size()) {
                    len = addedRows.size();
                }

                int i = len;

                for (int j = 0; j < i; j++) {
                    RowEntry row = (RowEntry) addedRows.getAt(j);

                    data.keys[data.count] = row.rowId;

                    data.setRowBytes(data.count, row.bytes);

                    data.count++;
                }
            }
        } else {
            // Added rows are buffered starting at the entry for pos, capped at the rows left in
            // the list.
            int i = addedRows.indexOf(pos);

            if (i >= 0) {
                data.position = 0;
                data.count = 0;

                data.setRowBytes(0, mode);

                if (mode > addedRows.size() - i) {
                    mode = addedRows.size() - i;
                }

                for (int j = 0; j < mode; j++) {
                    RowEntry row = (RowEntry) addedRows.getAt(i + j);

                    data.keys[data.count] = row.rowId;

                    data.setRowBytes(data.count, row.bytes);

                    data.count++;
                }
            } else if (owner.mode != 1) {
                markEnd(land);

                return false;
            } else if ((pos = rowIndex.get(pos)) != Integer.MIN_VALUE) {
                return seekRow(pos, data, mode);
            } else {
                markEnd(land);

                return false;
            }
        }

        return (data.count > 0);
    }
}
