/*
 * Layers uncommitted row changes over a cached table result. Stored rows with pending edits go
 * into updatedRows, and new rows with negative row numbers go into insertedRows; both lists are
 * consulted whenever the cursor reads, counts, searches or moves. Row numbers come from the
 * delegate's indexOfKey, and their sign picks the list. When tempIndexes exists, notifyRowChanged
 * and applyChange keep it in step. clearPending, called by reset and refresh, re-caches every
 * pending key and empties both lists. In owner mode 1, keys of evicted inserted rows are
 * redirected through overflowCache.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.d.ObjectValue;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.g.ColumnMetrics;
import com.dorlafen.g.ColumnSource;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.BaseCache;
import com.dorlafen.global.IntList;
import com.dorlafen.global.KeyPositionMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public class TableCursor extends CachedResultSet {
    // Rows with negative row numbers, not yet stored in the table.
    private RowList insertedRows;
    // Stored rows with pending changes.
    private RowList updatedRows;
    // Maps keys of evicted inserted rows to the keys that replaced them.
    private BaseCache overflowCache;
    /**
     * The next negative row number to hand out. moveToKey treats any row number at or below it as
     * past the end of the inserted rows.
     */
    private int nextTempRowId;

    TableCursor(Transaction transaction, String sourceText, QualifiedName qualifiedName, int flags, OpenOptions options) {
        super(transaction, sourceText, qualifiedName, flags, options);
        this.insertedRows = new RowList();
        this.updatedRows = new RowList();
        this.overflowCache = new BaseCache();
        this.nextTempRowId = -1;
    }


    /**
     * The row number's sign routes the record: negative numbers are new rows and others are edits
     * to stored rows. That same number is then used as the index position.
     */
    public void notifyRowChanged(int dirtyKind, RowRecord rec) throws SQLException {
        int key = this.indexOfRow(rec.key);
        if (key < 0) {
            this.insertedRows.insert(rec, key);
        } else {
            this.updatedRows.insert(rec, key);
        }

        if (this.tempIndexes != null) {
            // Index maintenance depends on the change kind: -66 and 62 add an entry, 65 updates it
            // using rec.value and rec.slot, and 66 removes it. Any other kind leaves the index
            // untouched.
            switch(dirtyKind) {
            case -66:
            case 62:
                this.tempIndexes.insertEntry(key, rec.slot, this.tableDef.columnList, this.tableDef.fetchMode);
                break;
            case 65:
                this.tempIndexes.updateEntry(key, rec.value, rec.slot, this.tableDef.columnList, this.tableDef.fetchMode);
                break;
            case 66:
                this.tempIndexes.removeEntry(key, rec.value, this.tableDef.columnList, this.tableDef.fetchMode);
            }
        }

    }

    public void applyChange(ChangeEvent change) throws SQLException {
        int index = this.indexOfRow(change.key);
        RowRecord rec;
        if (index < 0) {
            rec = (RowRecord)this.insertedRows.get(index);
        } else {
            rec = (RowRecord)this.updatedRows.get(index);
        }

        // Reverts the index entries made for the change.
        if (rec != null && this.tempIndexes != null) {
            // Each branch is the inverse of notifyRowChanged: added entries are removed, updates
            // are applied with slot and value swapped, and removed entries are re-added from
            // rec.value.
            switch(change.kind) {
            case -66:
            case 62:
                this.tempIndexes.removeEntry(index, rec.slot, this.tableDef.columnList, this.tableDef.fetchMode);
                break;
            case 65:
                this.tempIndexes.updateEntry(index, rec.slot, rec.value, this.tableDef.columnList, this.tableDef.fetchMode);
                break;
            case 66:
                this.tempIndexes.insertEntry(index, rec.value, this.tableDef.columnList, this.tableDef.fetchMode);
            }
        }

    }

    public Object lookupValue(byte[] key, Object defaultValue) throws SQLException {
        int rowNumber = this.indexOfRow(key);
        // A stored row with no pending edit falls back to defaultValue. A missing inserted row is
        // retried in mode 1 under the key overflowCache maps it to, and otherwise raises an
        // SQLException.
        RowRecord rec = (RowRecord)(rowNumber < 0 ? this.insertedRows : this.updatedRows).lookup(rowNumber);
        if (rec == null) {
            if (rowNumber >= 0) {
                return defaultValue;
            }

            if (this.owner.mode == 1) {
                byte[] k = (byte[])this.overflowCache.get(key);
                if (k != null) {
                    // The recursive call follows a chain of replacements one hop per call.
                    return this.lookupValue(k, defaultValue);
                }
            }

            if (rec == null) {
                throw SQLState.SQLException("Failed to go Record " + ValueConverter.formatKey(key, null) + " of table " + this.getTableName(), 393216);
            }
        }

        return RowRecord.valueOf(rec.slot);
    }

    /**
     * Adds the superclass's stored-row count to every pending inserted row; for example, 40 stored
     * and 3 inserted gives 43.
     */
    public int fetchCount(boolean forward) throws SQLException {
        return this.countStoredRows(forward) + this.insertedRows.size();
    }

    /**
     * Only inserted rows are affected. Their index entry is dropped, and in mode 1 the evicted key
     * is mapped to change.key so that later lookups and moves can follow it.
     */
    protected void evictRow(byte[] key, ChangeEvent change) throws SQLException {
        int index = this.indexOfRow(key);
        RowRecord rec = (RowRecord)this.insertedRows.find(index);
        if (rec != null) {
            if (this.tempIndexes != null) {
                this.tempIndexes.removeEntry(index, rec.slot, this.tableDef.columnList, this.tableDef.fetchMode);
            }

            if (this.owner.mode == 1) {
                this.overflowCache.put(key, change.key);
            }

        }
    }

    public void reset() {
        super.reset();
        this.clearPending();
    }

    /**
     * Performs the same steps as reset: the superclass reset followed by clearPending.
     */
    public void refresh() {
        super.reset();
        this.clearPending();
    }

    /**
     * Hands each pending key to cacheKey before clearing the lists, then empties the temporary
     * index, whose entries refer to those rows.
     */
    private void clearPending() {
        for(int i = 0; i < this.insertedRows.size(); ++i) {
            this.cacheKey(((RowRecord)this.insertedRows.at(i)).key);
        }

        this.insertedRows.clear();

        for(int i = 0; i < this.updatedRows.size(); ++i) {
            this.cacheKey(((RowRecord)this.updatedRows.at(i)).key);
        }

        this.updatedRows.clear();
        if (this.tempIndexes != null) {
            this.tempIndexes.clear();
        }

    }

    /**
     * Skips rows whose slot the delegate still reports as pending. For each remaining row,
     * inserted rows first and then updated ones, it removes the temporary index entry and writes
     * the values through the filter at the row's number.
     */
    protected void saveChanges(BaseFilter filter) throws SQLException {
        RowRecord rowRec;
        for(int i = 0; i < this.insertedRows.size(); ++i) {
            rowRec = (RowRecord)this.insertedRows.at(i);
            if (!this.getDelegate().isPending(rowRec.slot)) {
                this.tempIndexes.removeEntryAt(this.indexOfRow(rowRec.key), rowRec.slot);
                filter.write(ColumnMetrics.fetch(filter.getTarget(), this.tableDef.columnList, this.tableDef.fetchMode), this.indexOfRow(rowRec.key), this.tableDef.columnList, this.tableDef.fetchMode);
            }
        }

        for(int i = 0; i < this.updatedRows.size(); ++i) {
            rowRec = (RowRecord)this.updatedRows.at(i);
            if (!this.getDelegate().isPending(rowRec.slot)) {
                this.tempIndexes.removeEntryAt(this.indexOfRow(rowRec.key), rowRec.slot);
                filter.write(ColumnMetrics.fetch(filter.getTarget(), this.tableDef.columnList, this.tableDef.fetchMode), this.indexOfRow(rowRec.key), this.tableDef.columnList, this.tableDef.fetchMode);
            }
        }

    }

    /**
     * A stored row with no pending edit is returned unchanged. An edited row is dropped if its
     * slot is pending, if the codec's key filter rejects it, or if its key bytes differ from
     * expected. Once dropped, the temporary index is searched instead, and a lookup result of 0
     * leaves null.
     */
    public byte[] findMatchingRow(byte[] row, byte[] expected, Object spec, SyncToken token, CachedKeyCodec codec, int flags, String readRow) throws SQLException {
        Object keyValue = null;
        if (row != null) {
            RowRecord rec = (RowRecord)this.updatedRows.lookup(this.indexOfRow(row));
            if (rec != null) {
                if (this.getDelegate().isPending(rec.slot)) {
                    row = null;
                } else {
                    // The token stays locked while its slot is set and the filter and key value
                    // are read, so those reads use the slot just placed in it.
                    synchronized(token) {
                        token.setSlot(rec.key, rec.slot);
                        if (codec.keyFilter != null && !ColumnMetrics.matches(codec.keyFilter, flags, readRow)) {
                            row = null;
                        } else {
                            keyValue = ColumnMetrics.fetch(codec.descriptor, flags, readRow);
                        }
                    }

                    if (row != null && !ArrayUtils.equals(codec.readBytes(keyValue, flags, readRow), expected)) {
                        row = null;
                    }
                }
            }
        }

        if (row == null) {
            BaseFilter filter = this.getTempIndex(codec);
            int index = this.tempIndexes.lookup(filter, spec, this.tableDef, this.tableDef.fetchMode);
            if (index != 0) {
                row = this.keyAt(index);
            }
        }

        return row;
    }

    /**
     * Puts one record's key and slot at position 0 of the row set. mergeChanges calls this before
     * each predicate check, after narrowing the buffer to a one-row window.
     */
    protected static void loadRowInto(ByteRowSet rowSet, RowRecord row) {
        rowSet.slots[0] = row.key;
        rowSet.setSlot(0, row.slot);
    }

    protected int countStoredRows(boolean forward) throws SQLException {
        return super.fetchCount(forward);
    }

    protected boolean isEmpty() {
        return this.updatedRows.size() == 0 && this.insertedRows.size() == 0;
    }

    protected ValueRow openCursorWithArgs(RowSource column, Object[] params, int[] flagIndexes, int forward) throws SQLException {
        // With no pending changes, the superclass handles the query. Otherwise the first predicate
        // opens a merged cursor and each further predicate narrows it, stopping early once the
        // result is empty.
        if (this.isEmpty()) {
            return super.openCursorWithArgs(column, params, flagIndexes, forward);
        } else {
            CallEntry predicate = (CallEntry)params[flagIndexes[0]];
            BaseRowidList cs = this.openCursor(column, predicate, forward);
            int temp = predicate.keyPosition;

            for(int i = 1; i < flagIndexes.length && cs.size() != 0; ++i) {
                cs = this.combineStep(temp, column, cs, (CallEntry)params[flagIndexes[i]], forward);
            }

            return cs.resolve(predicate.keyValues);
        }
    }

    private final BaseRowidList combineStep(int keyColumnIndex, RowSource withCopy, BaseRowidList snapshotFirst, CallEntry snapshotSecond, int forWrite) throws SQLException {
        BaseRowidList basecursor;
        // Above 8 rows, the second predicate opens its own merged cursor and the two are merged on
        // the key column. At 8 or fewer, each row is re-positioned and tested directly, which
        // avoids opening a second cursor.
        if (snapshotFirst.size() > 8) {
            BaseRowidList snd = this.openCursor(withCopy, snapshotSecond, forWrite);
            basecursor = RowidMerger.merge((String)null, keyColumnIndex, snapshotFirst, snd);
        } else {
            ObjectValue rows = this.collectMatches((ByteRowSet)withCopy, snapshotFirst, snapshotSecond, forWrite);
            basecursor = new MaterializedRowSet((String)null, rows, snapshotFirst.orderBy);
        }

        return basecursor;
    }

    /**
     * Keeps rows from the first list that can be positioned on, whose slot is not pending, and
     * that satisfy the second predicate. The list it returns is sized to the input.
     */
    private ObjectValue collectMatches(ByteRowSet buffer, BaseRowidList snapshotFirst, ColumnSource snapshotSecond, int source) throws SQLException {
        ObjectValue result = new ObjectValue(snapshotFirst.size());
        snapshotFirst.rewind();

        while(snapshotFirst.hasNext()) {
            byte[] key = snapshotFirst.current();
            if (this.moveToKey(key, buffer, 1) && !this.getDelegate().isPending(buffer.readSlot(0)) && ColumnMetrics.matches(snapshotSecond, source, this.tableName)) {
                result.add(snapshotFirst.current());
            }
        }

        return result;
    }

    protected BaseRowidList openCursor(RowSource buffer, CallEntry cc, int src) throws SQLException {
        return this.mergeChanges(super.openCursor(buffer, cc, src), (ByteRowSet)buffer, cc, src, this.tableName);
    }

    /**
     * Builds a cursor's end state from the snapshot and the pending changes. Edited rows that are
     * pending or no longer match are removed, and edited rows that now match but were absent are
     * prepended. Matching inserted rows that are not pending are appended.
     */
    protected BaseRowidList mergeChanges(BaseRowidList snapshot, ByteRowSet buffer, CallEntry cc, int src, String data) throws SQLException {
        if (this.updatedRows.size() == 0 && this.insertedRows.size() == 0) {
            return snapshot;
        } else {
            // Sets the buffer to a one-row window so that loadRowInto can place each pending
            // record at position 0.
            buffer.position = 0;
            buffer.size = 1;
            ObjectValue endStateBuffer = new ObjectValue(16);
            IntList removed = new IntList();
            ObjectValue ins = new ObjectValue(16);
            if (this.updatedRows.size() > 0) {
                KeyPositionMap snapshotTable;
                // A materialized snapshot already has a key-to-position map. Otherwise the
                // snapshot is copied into endStateBuffer to build one, and that copy is reused
                // below.
                if (snapshot instanceof MaterializedRowSet) {
                    snapshotTable = ((MaterializedRowSet)snapshot).getMap();
                } else {
                    snapshot.fillInto(endStateBuffer);
                    snapshotTable = endStateBuffer.asMap();
                }

                for(int i = 0; i < this.updatedRows.size(); ++i) {
                    RowRecord row = (RowRecord)this.updatedRows.at(i);
                    // A negative position means the key is not in the snapshot.
                    int snapshotIdx = snapshotTable.get(row.key);
                    if (this.getDelegate().isPending(row.slot)) {
                        if (snapshotIdx >= 0) {
                            removed.add(snapshotIdx);
                        }
                    } else {
                        loadRowInto(buffer, row);
                        if (ColumnMetrics.matches(cc, src, data)) {
                            if (snapshotIdx < 0) {
                                ins.add(row.key);
                            }
                        } else if (snapshotIdx >= 0) {
                            removed.add(snapshotIdx);
                        }
                    }
                }

                // With nothing removed, nothing newly matching and no inserted rows, the original
                // snapshot is returned unchanged.
                if (removed.size() != 0 || ins.size() != 0 || this.insertedRows.size() != 0) {
                    if (endStateBuffer.size() == 0) {
                        snapshot.fillInto(endStateBuffer);
                    }

                    if (removed.size() > 0) {
                        // Sorting is needed for the descending removal; for example, positions {7,
                        // 2, 5} are removed in the order 7, 5, 2.
                        removed.sort();

                        // Removes from the highest position down so earlier positions stay valid.
                        for(int i = removed.size() - 1; i >= 0; --i) {
                            endStateBuffer.removeAt(removed.get(i));
                        }
                    }

                    if (ins.size() > 0) {
                        endStateBuffer.insertAll(0, ins);
                    }
                } else {
                    return snapshot;
                }
            } else {
                // With no edited rows, the snapshot is copied so that inserted rows can be
                // appended to it.
                snapshot.fillInto(endStateBuffer);
            }

            if (this.insertedRows.size() > 0) {
                for(int i = 0; i < this.insertedRows.size(); ++i) {
                    RowRecord row = (RowRecord)this.insertedRows.at(i);
                    if (!this.getDelegate().isPending(row.slot)) {
                        loadRowInto(buffer, row);
                        if (ColumnMetrics.matches(cc, src, data)) {
                            endStateBuffer.add(row.key);
                        }
                    }
                }
            }

            // The result keeps the snapshot's source text and ordering.
            return new MaterializedRowSet(snapshot.sourceText, endStateBuffer, snapshot.orderBy);
        }
    }

    public byte[] allocateTempRow() throws SQLException {
        // Returns the key for the current temporary number and then steps it down, so the first
        // call uses -1 and the next uses -2.
        return this.keyAt(this.nextTempRowId--);
    }

    private int indexOfRow(byte[] key) throws SQLException {
        return this.getDelegate().indexOfKey(key);
    }

    private byte[] keyAt(int index) throws SQLException {
        return this.getDelegate().keyAt(index);
    }

    protected int getColumnIndex(ColumnRef ref) throws SQLException {
        // The ref must be a ColumnIndexMap; otherwise the cast throws ClassCastException.
        return ((ColumnIndexMap)ref).positions[ref.index];
    }

    protected void rewindTo(ByteRowSet buffer) throws SQLException {
        // Parks the buffer before the first row, with the start marker in slot 0 and an empty
        // window.
        buffer.slots[0] = this.getStartBytes();
        buffer.position = 0;
        buffer.size = 0;
    }

    protected void resetRow(ByteRowSet buffer) throws SQLException {
        // Parks the buffer past the last row using the key of the next unallocated temporary
        // number, which moveToKey treats as the end.
        buffer.slots[0] = this.keyAt(this.nextTempRowId);
        buffer.position = 0;
        buffer.size = 0;
    }

    /**
     * Moves within the loaded window when the target lies inside it; for example, position 2, size
     * 5 and delta 1 lands on 3. Otherwise it walks forward from the last loaded key or backward
     * from the first, crossing between stored and inserted rows. It then loads a window at the
     * target key.
     */
    protected boolean moveRelative(ByteRowSet buffer, int delta) throws SQLException {
        int targetPos = buffer.position + delta;
        byte[] targetKey;
        int cs;
        int tgtIndex;
        if (targetPos >= 0 && targetPos < buffer.size) {
            buffer.position = targetPos;
            targetKey = buffer.slots[buffer.position];
            return true;
        } else {
            if (targetPos > 0) {
                if (buffer.size > 0) {
                    // Turns targetPos into the steps remaining past the last loaded row; for
                    // example, size 5, position 4 and delta 3 give 7 - 4 = 3 steps from slot 4.
                    targetPos -= buffer.size - 1;
                    targetKey = buffer.slots[buffer.size - 1];
                } else {
                    targetKey = buffer.slots[0];
                }

                cs = this.indexOfRow(targetKey);
                // An anchor that is already the end marker has nothing beyond it.
                if (cs == this.nextTempRowId) {
                    this.resetRow(buffer);
                    return false;
                }

                if (cs >= 0) {
                    // From a stored anchor, steps through stored rows until the steps run out or
                    // the end marker is reached.
                    while(targetPos > 0) {
                        targetKey = this.getRowBytes(targetKey, 1);
                        if (targetKey == this.getEndBytes()) {
                            break;
                        }

                        --targetPos;
                    }

                    // Past the stored rows, continue into the inserted ones.
                    if (targetKey == this.getEndBytes()) {
                        // Steps left at the end marker index insertedRows from 1, so one remaining
                        // step lands on the first inserted row. More steps than the list holds
                        // park the cursor at the end.
                        if (targetPos <= this.insertedRows.size()) {
                            targetKey = ((RowRecord)this.insertedRows.at(targetPos - 1)).key;
                        } else {
                            this.resetRow(buffer);
                            return false;
                        }
                    }
                } else {
                    // For an inserted anchor, the move becomes an offset within insertedRows, and
                    // running past the list parks the cursor at the end.
                    tgtIndex = this.insertedRows.indexOf(cs);
                    if (tgtIndex >= 0) {
                        targetPos += tgtIndex;
                        if (targetPos < this.insertedRows.size()) {
                            targetKey = ((RowRecord)this.insertedRows.at(targetPos)).key;
                        } else {
                            this.resetRow(buffer);
                            return false;
                        }
                    } else {
                        // An anchor missing from insertedRows is traced, in mode 1, through
                        // overflowCache from the key at row number tgtIndex - targetPos. Without a
                        // hit, the cursor parks at the end.
                        boolean b = true;
                        if (this.owner.mode == 1) {
                            tgtIndex = this.indexOfRow(targetKey);
                            byte[] tgtKey = this.keyAt(tgtIndex - targetPos);
                            targetKey = (byte[])this.overflowCache.get(tgtKey);
                            if (targetKey != null) {
                                b = false;
                            }
                        }

                        if (b) {
                            this.resetRow(buffer);
                            return false;
                        }
                    }
                }
            } else {
                // A backward move anchors on the first loaded row with targetPos zero or negative.
                targetKey = buffer.slots[0];
                cs = this.indexOfRow(targetKey);
                if (cs < 0) {
                    tgtIndex = this.insertedRows.indexOf(cs);
                    if (tgtIndex >= 0) {
                        // A target still at or above 0 is an inserted row. Below 0, the move
                        // continues from the last stored row, and the increment counts the step
                        // onto that row.
                        targetPos += tgtIndex;
                        if (targetPos >= 0) {
                            targetKey = ((RowRecord)this.insertedRows.at(targetPos)).key;
                        } else {
                            targetKey = this.getRowBytes(this.getEndBytes(), -1);
                            if (targetKey == this.getStartBytes()) {
                                this.rewindTo(buffer);
                                return false;
                            }

                            ++targetPos;
                        }
                    } else {
                        boolean b = true;
                        if (this.owner.mode == 1) {
                            tgtIndex = this.indexOfRow(targetKey);
                            byte[] tgtKey = this.keyAt(tgtIndex - targetPos);
                            targetKey = (byte[])this.overflowCache.get(tgtKey);
                            if (targetKey != null) {
                                b = false;
                            }
                        }

                        if (b) {
                            targetKey = this.getRowBytes(this.getEndBytes(), -1);
                        }

                        if (targetKey == this.getStartBytes()) {
                            this.rewindTo(buffer);
                            return false;
                        }

                        ++targetPos;
                    }
                }

                tgtIndex = this.indexOfRow(targetKey);
                // From a stored key, getRowBytes covers the remaining non-positive offset, and
                // reaching the start marker parks the buffer before the first row.
                if (tgtIndex >= 0) {
                    targetKey = this.getRowBytes(targetKey, targetPos);
                    if (targetKey == this.getStartBytes()) {
                        this.rewindTo(buffer);
                        return false;
                    }
                }
            }

            // Loads a window of buffer.requested rows starting at the target key.
            return this.moveToKey(targetKey, buffer, buffer.requested);
        }
    }

    /**
     * Replaces the slot of each loaded row that has a pending edit, so edited values take the
     * place of stored ones.
     */
    protected void refreshRowValues(ByteRowSet buffer) throws SQLException {
        if (this.updatedRows.size() > 0) {
            for(int i = 0; i < buffer.size; ++i) {
                RowRecord rec = (RowRecord)this.updatedRows.lookup(this.indexOfRow(buffer.slots[i]));
                if (rec != null) {
                    buffer.setSlot(i, rec.slot);
                }
            }

        }
    }

    /**
     * The start marker and any row number at or below nextTempRowId park the buffer. Stored keys
     * load through the superclass, get pending edits applied, and have the rest of the window
     * filled from the start of insertedRows. Inserted keys load up to fetchCount consecutive
     * inserted rows.
     */
    protected boolean moveToKey(byte[] key, ByteRowSet buffer, int fetchCount) throws SQLException {
        int cs = this.indexOfRow(key);
        if (key == this.getStartBytes()) {
            this.rewindTo(buffer);
            return false;
        } else if (cs <= this.nextTempRowId) {
            this.resetRow(buffer);
            return false;
        } else {
            if (cs >= 0) {
                super.moveToKey(key, buffer, fetchCount);
                if (buffer.size > 0) {
                    this.refreshRowValues(buffer);
                }

                // Fills the rest of the buffer with inserted rows.
                if (fetchCount > buffer.size) {
                    int limit = fetchCount - buffer.size;
                    // For example, fetchCount 10 with 6 stored rows loaded and 3 inserted rows
                    // adds all 3, giving size 9.
                    if (limit > this.insertedRows.size()) {
                        limit = this.insertedRows.size();
                    }

                    for(int i = 0; i < limit; ++i) {
                        RowRecord crec = (RowRecord)this.insertedRows.at(i);
                        buffer.slots[buffer.size] = ArrayUtils.copyOf(crec.key);
                        buffer.setSlot(buffer.size, crec.slot);
                        ++buffer.size;
                    }
                }
            } else {
                int insertedIndex = this.insertedRows.indexOf(cs);
                if (insertedIndex < 0) {
                    byte[] tgtKey;
                    if (this.owner.mode == 1) {
                        // In mode 1, an evicted inserted key is followed to its replacement
                        // recursively.
                        tgtKey = (byte[])this.overflowCache.get(key);
                        if (tgtKey != null) {
                            return this.moveToKey(tgtKey, buffer, fetchCount);
                        }
                    }

                    this.resetRow(buffer);
                    return false;
                }

                buffer.position = 0;
                buffer.size = 0;
                buffer.setSlot(0, fetchCount);
                // Caps the window at the inserted rows remaining from insertedIndex; for example,
                // 5 inserted rows, index 3 and fetchCount 10 give 2.
                if (fetchCount > this.insertedRows.size() - insertedIndex) {
                    fetchCount = this.insertedRows.size() - insertedIndex;
                }

                for(int i = 0; i < fetchCount; ++i) {
                    RowRecord crec = (RowRecord)this.insertedRows.at(insertedIndex + i);
                    buffer.slots[buffer.size] = crec.key;
                    buffer.setSlot(buffer.size, crec.slot);
                    ++buffer.size;
                }
            }

            // Returns true when at least one row was loaded.
            return buffer.size > 0;
        }
    }
}
