/*
 * Keeps pending row changes for one table in memory and layers them over the rows that QueryCursor
 * reads. Records whose key has a negative index from the statement live in newRecords; those with
 * a non-negative index live in newRecordList and recordsByKey. applyRecordChange and applyDelta
 * fill these sets and mirror each change into rowStore when one is set. Reads go through
 * getRecordOrDefault, lookupRecord, openRow and the seek/seekKey window code, each checking the
 * pending records around the inherited lookup. writeChanges pushes them into rowStore and an
 * index, and resetChanges and resetChangesOnCommit empty them.
 */
package com.dorlafen.sql;

import com.dorlafen.collection.Bucket;
import com.dorlafen.archive.BindContext;
import com.dorlafen.expression.Converter;
import com.dorlafen.expression.Expression;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.FlagList;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnSpec;

import java.sql.SQLException;

public class RecordTable extends QueryCursor {
	/**
	 * Pending records whose key has a negative index. They are kept in order and appended after
	 * stored rows when scanning.
	 */
	private NewRecordSet newRecords;
	/**
	 * Pending changes to keys with a non-negative index, in arrival order. recordsByKey indexes
	 * the same Record objects by key.
	 */
	private ObjectArrayList newRecordList;
	private ObjectMap recordsByKey;
	/**
	 * Filled only when database.caseMode is 1. It maps an old key to the key passed to
	 * applyKeyUpdate, so lookups and seeks on the old key follow it.
	 */
	private ObjectMap historyByKey;
	/**
	 * End position for scans into pending records. It starts at -1 and moves down by one with each
	 * nextTempRecord call.
	 */
	private int tempKeyCounter;

	RecordTable(TransactionLog txLog, String tableAlias, ColumnSpec spec,
			int lockMode, BindContext ctx) {
		super(txLog, tableAlias, spec, lockMode, ctx);
		this.newRecords = new NewRecordSet();
		this.newRecordList = new ObjectArrayList();
		this.recordsByKey = new ObjectMap();
		this.historyByKey = new ObjectMap();
		this.tempKeyCounter = -1;
	}

	/**
	 * A record already pending under the same key only takes the new data and keeps its place.
	 * Otherwise the record joins the set chosen by the sign of its key's index. For rowStore,
	 * modes -77 and 73 store the data, 76 replaces key bytes with data, 77 stores the key bytes,
	 * and any other mode leaves rowStore alone.
	 */
	public void applyRecordChange(int mode, Record rec) throws SQLException {
		if (getIndexOf(rec.key) < 0) {
			Record ex = this.newRecords.get(rec.key);
			if (ex != null)
				ex.data = rec.data;
			else
				this.newRecords.add(rec);
		} else {
			Record ex = (Record) this.recordsByKey.get(rec.key);
			if (ex != null)
				ex.data = rec.data;
			else {
				this.newRecordList.add(rec);
				this.recordsByKey.put(rec.key, rec);
			}
		}
		if (this.rowStore != null)
			switch (mode) {
			case -77:
			case 73:
				this.rowStore.putValue(getIndexOf(rec.key), rec.data, 0,
						rec.data.length, this.context.session, this.context.mode);
				break;
			case 76:
				this.rowStore.replace(getIndexOf(rec.key), rec.keyBytes, 0,
						rec.keyBytes.length, rec.data, 0, rec.data.length,
						this.context.session, this.context.mode);
				break;
			case 77:
				this.rowStore.put(getIndexOf(rec.key), rec.keyBytes, 0,
						rec.keyBytes.length, this.context.session, this.context.mode);
				break;
			}
	}

	/**
	 * Unknown keys are ignored. For a known record, the current data is sent to rowStore before
	 * delta.data overwrites it: put for a new-record key, or replace old by new for a key with a
	 * non-negative index.
	 */
	public void applyDelta(Delta delta) throws SQLException {
		if (getIndexOf(delta.key) < 0) {
			Record rec = this.newRecords.find(delta.key);
			if (rec != null) {
				if (this.rowStore != null)
					this.rowStore.put(getIndexOf(rec.key), rec.data, 0,
							rec.data.length, this.context.session, this.context.mode);
				rec.data = delta.data;
			}
		} else {
			Record rec = (Record) this.recordsByKey.get(delta.key);
			if (rec != null) {
				if (this.rowStore != null)
					this.rowStore.replace(getIndexOf(rec.key), rec.data, 0,
							rec.data.length, delta.data, 0, delta.data.length,
							this.context.session, this.context.mode);
				rec.data = delta.data;
			}
		}
	}

	/**
	 * A miss on a key with a non-negative index yields defValue. A miss on a negative one follows
	 * historyByKey when caseMode is 1 and otherwise throws.
	 */
	public byte[] getRecordOrDefault(byte[] key, byte[] defValue)
			throws SQLException {
		byte[] recKey;
		Record rec;
		if (getIndexOf(key) < 0)
			rec = this.newRecords.get(key);
		else
			rec = (Record) this.recordsByKey.get(key);
		if (rec == null)
			if (getIndexOf(key) >= 0) {
				return defValue;
			} else {
				if (this.database.caseMode == 1
						&& (recKey = (byte[]) this.historyByKey.get(key)) != null)
					return getRecordOrDefault(recKey, defValue);
				if (rec == null)
					throw SQLState.SQLException("Failed to go Record "
							+ ValueConverter.formatKey(key, null) + " of table "
							+ getTableName(), 393216);
			}
		return ArrayUtils.copyOf(rec.data);
	}

	/**
	 * Only newRecords is added; records in newRecordList have non-negative key indexes and are not
	 * counted here.
	 */
	public int getRowCount(boolean recalc) throws SQLException {
		return superCount(recalc) + this.newRecords.records.size();
	}

	/**
	 * Acts only when key is a pending new record: its data is written to rowStore, and in caseMode
	 * 1 the key is mapped to delta.key so later reads of the old key are redirected.
	 */
	protected void applyKeyUpdate(byte[] key, Delta delta) throws SQLException {
		Record rec = this.newRecords.find(key);
		if (rec != null) {
			if (this.rowStore != null)
				this.rowStore.put(getIndexOf(rec.key), rec.data, 0,
						rec.data.length, this.context.session, this.context.mode);
			if (this.database.caseMode == 1)
				this.historyByKey.put(key, delta.key);
		}
	}

	public void resetChanges() {
		super.resetChanges();
		clearAllRecords();
	}

	public void resetChangesOnCommit() {
		super.resetChanges();
		clearAllRecords();
	}

	/**
	 * Each pending key is passed to markKey before the collections are emptied, and rowStore is
	 * cleared when present.
	 */
	private void clearAllRecords() {
		int i;
		for (i = 0; i < this.newRecords.records.size(); i++)
			markKey(((Record) this.newRecords.records.get(i)).key);
		this.newRecords.clear();
		for (i = 0; i < this.newRecordList.size(); i++)
			markKey(((Record) this.newRecordList.get(i)).key);
		this.newRecordList.clear();
		this.recordsByKey.clear();
		if (this.rowStore != null)
			this.rowStore.clear();
	}

	/**
	 * Records judged deleted by ClobSource.isDeleted are skipped; newRecords are written before
	 * newRecordList. rowStore is dereferenced directly, so it must be set when this runs.
	 */
	protected void writeChanges(IndexBase index) throws SQLException {
		int i = 0;
		for (i = 0; i < this.newRecords.records.size(); i++) {
			Record d = (Record) this.newRecords.records.get(i);
			if (!ClobSource.isDeleted(d.data)) {
				this.rowStore.store(getIndexOf(d.key), d.data, 0, d.data.length);
				index.setValueAt(
						Converter.convert(index.getSpec(),
								this.context.session, this.context.mode), getIndexOf(d.key),
						this.context.mode);
			}
		}
		for (i = 0; i < this.newRecordList.size(); i++) {
			Record d = (Record) this.newRecordList.get(i);
			if (!ClobSource.isDeleted(d.data)) {
				this.rowStore.store(getIndexOf(d.key), d.data, 0, d.data.length);
				index.setValueAt(
						Converter.convert(index.getSpec(),
								this.context.session, this.context.mode), getIndexOf(d.key),
						this.context.mode);
			}
		}
	}

	/**
	 * A pending, non-deleted record for key is bound into rs under its lock and must pass
	 * conv.filter, and its converted value must encode to origKey. If key is null or any check
	 * fails, the index from getIndexFor(conv) is searched with fold, and row number 0 yields null.
	 * A key with no pending record is returned unchanged without the search.
	 */
	public byte[] lookupRecord(byte[] key, byte[] origKey, Object fold,
			ClobHandler rs, KeyCodec conv, int createMode, String errMsg)
			throws SQLException {
		Object kv = null;
		if (key != null) {
			Record rec = (Record) this.recordsByKey.get(key);
			if (rec != null)
				if (ClobSource.isDeleted(rec.data)) {
					key = null;
				} else {
					synchronized (rs) {
						rs.bindRow(rec.key, rec.data);
						if (conv.filter == null
								|| Converter.matches(conv.filter, createMode,
										errMsg)) {
							kv = Converter.convert(conv.source, createMode,
									errMsg);
						} else
							key = null;
					}
					if (key != null
							&& !ByteArrays.matches(conv.encodeKey(kv, errMsg),
									origKey))
						key = null;
				}
		}
		if (key == null) {
			IndexBase index = getIndexFor(conv);
			int rowNum = index.find(fold, this.context, this.context.mode);
			if (rowNum != 0)
				key = getRecordByIndex(rowNum);
		}
		return key;
	}

	/**
	 * Puts the record in slot 0 of vector, the slot that filter evaluation reads once index is 0
	 * and count is 1.
	 */
	protected static void copyRecordTo(ByteRowSet vector, Record entry) {
		vector.keys[0] = entry.key;
		vector.setValue(0, entry.data);
	}

	protected int superCount(boolean recalc) throws SQLException {
		return super.getRowCount(recalc);
	}

	protected boolean hasNoTempRecords() {
		return this.newRecordList.size() == 0
				&& this.newRecords.records.size() == 0;
	}

	protected RowSource openSorted(ChangeListener rowStore, Object[] expressions,
			int[] args, int mode) throws SQLException {
		// Without pending records the inherited plan applies unchanged.
		if (hasNoTempRecords())
			return super.openSorted(rowStore, expressions, args, mode);
		// args holds positions in expressions. The first condition is opened with pending records
		// merged in, and each later one narrows the result, stopping early once it is empty.
		FilterCondition filter1 = (FilterCondition) expressions[args[0]];
		BaseKey result = openRow(rowStore, filter1, mode, true);
		int after = filter1.prefixChar;
		for (int i = 1; i < args.length && result.size() != 0; i++) {
			FilterCondition filter = (FilterCondition) expressions[args[i]];
			result = resolveRow(after, rowStore, result, filter, mode);
		}
		return result.open(filter1.closeChar);
	}

	private final BaseKey resolveRow(int joiner, ChangeListener rowStore,
			BaseKey left, FilterCondition filter, int mode) throws SQLException {
		String name = null;
		// For eight or fewer left keys, each key is fetched and tested against filter directly
		// instead of opening filter as its own key set and joining the two.
		if (left.size() <= 8) {
			Bucket accumulator = collectMatches((ByteRowSet) rowStore, left,
					filter, mode);
			return new FilteredKey(name, accumulator, left.sortOrder);
		}
		return QueryExecutor.joinOperandsWithPrecision(name, joiner, left,
				openRow(rowStore, filter, mode, true));
	}

	private Bucket collectMatches(ByteRowSet keys, BaseKey source,
			Expression filter, int mode) throws SQLException {
		// seekKey with count 1 loads just that key into slot 0 of keys, so the filter sees one row
		// at a time. Missing, deleted and non-matching keys are dropped, and the source order is
		// kept.
		Bucket accumulator = new Bucket(source.size());
		source.reset();
		while (source.hasNext()) {
			byte[] alias = source.next();
			if (!seekKey(alias, keys, 1))
				continue;
			if (ClobSource.isDeleted(keys.values[0]))
				continue;
			if (!Converter.matches(filter, mode, this.cachedName))
				continue;
			accumulator.add(alias);
		}
		return accumulator;
	}

	protected BaseKey openRow(ChangeListener rs, FilterCondition condition,
			int outMode, boolean lockAll) throws SQLException {
		return applyTempRecords(super.openRow(rs, condition, outMode, lockAll),
				(ByteRowSet) rs, condition, outMode, this.cachedName);
	}

	// Merges the pending record changes of this table into the given key set.
	protected BaseKey applyTempRecords(BaseKey existing, ByteRowSet keys,
			FilterCondition condition, int mode, String caption)
			throws SQLException {
		// Returns unchanged only when newRecords and newRecordList are empty (a pending row may
		// match where existing has none).
		if (this.newRecordList.size() == 0)
			if (this.newRecords.records.size() == 0)
				return existing;
		// Slot 0 of keys becomes the only row, and copyRecordTo fills it before each
		// Converter.matches call.
		keys.index = 0;
		keys.count = 1;
		Bucket accumulator = new Bucket(16);
		IntList deleted = new IntList();
		Bucket updated = new Bucket(16);
		if (this.newRecordList.size() > 0) {
			FlagList flagList;
			// flagList gives a pending key's position in the existing result. For other key sets,
			// accumulator is filled first to build it, so accumulator is already full and is not
			// filled again below.
			if (existing instanceof FilteredKey)
				flagList = ((FilteredKey) existing).getFlags();
			else {
				existing.fill(accumulator);
				flagList = accumulator.toFlags();
			}
			for (int i = 0; i < this.newRecordList.size(); i++) {
				Record val = (Record) this.newRecordList.get(i);
				// Negative when the key is not in the existing result. A deleted or non-matching
				// record drops its existing position, a matching one already present stays put,
				// and a matching new one is queued in updated.
				int key = flagList.indexOf(val.key);
				if (ClobSource.isDeleted(val.data)) {
					if (key >= 0)
						deleted.add(key);
					continue;
				}
				copyRecordTo(keys, val);
				if (!Converter.matches(condition, mode, caption)) {
					if (key >= 0)
						deleted.add(key);
					continue;
				}
				if (key >= 0)
					continue;
				updated.add(val.key);
			}
			if (deleted.size() == 0 && updated.size() == 0
					&& this.newRecords.records.size() == 0)
				return existing;
			if (accumulator.size() == 0)
				existing.fill(accumulator);
			// Example: existing [A, B, C], B now deleted and a matching D pending. Then deleted
			// holds 1, accumulator becomes [A, C], and inserting D at the front gives [D, A, C].
			if (deleted.size() > 0) {
				// Positions are removed from the highest down, so the lower ones stay valid.
				deleted.sort();
				for (int i = deleted.size() - 1; i >= 0; i--)
					accumulator.removeIndex(deleted.get(i));
			}
			if (updated.size() > 0)
				accumulator.insertAll(0, updated);
		} else
			existing.fill(accumulator);
		// New-record keys go after the stored rows, and only when not deleted and matching
		// condition.
		if (this.newRecords.records.size() > 0)
			for (int i = 0; i < this.newRecords.records.size(); i++) {
				Record val = (Record) this.newRecords.records.get(i);
				if (ClobSource.isDeleted(val.data))
					continue;
				copyRecordTo(keys, val);
				if (Converter.matches(condition, mode, caption))
					accumulator.add(val.key);
			}
		return new FilteredKey(existing.prefix, accumulator, existing.sortOrder);
	}

	public byte[] nextTempRecord() throws SQLException {
		// Returns the key at the current end index and then lowers the counter, so the first call
		// uses -1 and the next -2.
		return getRecordByIndex(this.tempKeyCounter--);
	}

	private int getIndexOf(byte[] key) throws SQLException {
		return getStatement().indexOf(key);
	}

	private byte[] getRecordByIndex(int index) throws SQLException {
		return getStatement().keyAt(index);
	}

	protected int getRowIndex(ByteRowBlock block) throws SQLException {
		IndexedRowBlock indexed = (IndexedRowBlock) block;
		// The block holds a row index per slot; block.index picks the current slot.
		return indexed.rowIndexes[block.index];
	}

	/**
	 * Empty window at the first key, used when a move runs off the start.
	 */
	protected void initWindow(ByteRowSet vector) throws SQLException {
		vector.keys[0] = getFirstKey();
		vector.index = 0;
		vector.count = 0;
	}

	protected void resetWindow(ByteRowSet vector) throws SQLException {
		// Empty window at the key for tempKeyCounter, used when a move runs past the end.
		vector.keys[0] = getRecordByIndex(this.tempKeyCounter);
		vector.index = 0;
		vector.count = 0;
	}

	/**
	 * Moves the cursor dx rows from vector.index; a target inside the loaded window only changes
	 * index. Otherwise forward moves start at the last loaded key, step with fetchBytes and
	 * continue into newRecords. Backward moves step within newRecords, then back through stored
	 * rows. seekKey then reloads vector.limit rows from the key found. Example: count 5, index 4,
	 * dx 3 gives dnx 7, which becomes 3 steps from keys[4].
	 */
	protected boolean seek(ByteRowSet vector, int dx) throws SQLException {
		byte[] startKey;
		int dnx = dx + vector.index;
		if (dnx < 0 || dnx >= vector.count) {
			if (dnx > 0) {
				if (vector.count > 0) {
					dnx -= vector.count - 1;
					startKey = vector.keys[vector.count - 1];
				} else {
					startKey = vector.keys[0];
				}
				// Starting at the end position leaves nothing further to move to.
				if (getIndexOf(startKey) == this.tempKeyCounter) {
					resetWindow(vector);
					return false;
				}
				if (getIndexOf(startKey) >= 0) {
					for (; dnx > 0; dnx--) {
						startKey = fetchBytes(startKey, 1);
						if (startKey == getLastKey())
							break;
					}
					// getLastKey and getFirstKey are compared by reference as end markers.
					// Reaching the last stored key with dnx steps left picks newRecords entry dnx
					// - 1, and more steps than there are new records end the scan.
					if (startKey == getLastKey()) {
						if (dnx > this.newRecords.records.size()) {
							resetWindow(vector);
							return false;
						}
						Record rec = (Record) this.newRecords.records
								.get(dnx - 1);
						startKey = rec.key;
					}
				} else {
					// The start is a new record at idx, so the target is idx + dnx within
					// newRecords, or the end if that runs past the list.
					int idx = this.newRecords.indexOf(startKey);
					if (idx >= 0) {
						dnx += idx;
						if (dnx >= this.newRecords.records.size()) {
							resetWindow(vector);
							return false;
						}
						Record rec = (Record) this.newRecords.records
								.get(dnx);
						startKey = rec.key;
					} else {
						boolean all = true;
						// An unknown key can be redirected through historyByKey only in caseMode
						// 1; otherwise the scan ends.
						if (this.database.caseMode == 1) {
							startKey = getRecordByIndex(getIndexOf(startKey)
									- dnx);
							startKey = (byte[]) this.historyByKey.get(startKey);
							if (startKey != null)
								all = false;
						}
						if (all) {
							resetWindow(vector);
							return false;
						}
					}
				}
			} else {
				startKey = vector.keys[0];
				if (getIndexOf(startKey) < 0) {
					int idx = this.newRecords.indexOf(startKey);
					// Backward from a new record: a non-negative idx + dnx stays inside
					// newRecords. A negative one leaves the list, restarts at the stored row
					// before getLastKey, and counts that step by raising dnx.
					if (idx >= 0) {
						dnx += idx;
						if (dnx >= 0) {
							Record rec = (Record) this.newRecords.records
									.get(dnx);
							startKey = rec.key;
						} else {
							startKey = getLastKey();
							startKey = fetchBytes(startKey, -1);
							if (startKey == getFirstKey()) {
								initWindow(vector);
								return false;
							}
							dnx++;
						}
					} else {
						boolean all = true;
						if (this.database.caseMode == 1) {
							startKey = getRecordByIndex(getIndexOf(startKey)
									+ dnx);
							startKey = (byte[]) this.historyByKey.get(startKey);
							if (startKey != null)
								all = false;
						}
						if (all) {
							startKey = getLastKey();
							startKey = fetchBytes(startKey, -1);
						}
						if (startKey == getFirstKey()) {
							initWindow(vector);
							return false;
						}
						dnx++;
					}
				}
				// The remaining backward steps over stored rows are taken with fetchBytes; landing
				// on getFirstKey puts the window at the start.
				if (getIndexOf(startKey) > 0) {
					startKey = fetchBytes(startKey, dnx);
					if (startKey == getFirstKey()) {
						initWindow(vector);
						return false;
					}
				}
			}
			return seekKey(startKey, vector, vector.limit);
		}
		vector.index = dnx;
		startKey = vector.keys[vector.index];
		return true;
	}

	/**
	 * Stored rows with a pending change in recordsByKey show the pending data in the window
	 * instead.
	 */
	protected void loadTempRecords(ByteRowSet vector) throws SQLException {
		if (this.newRecordList.size() > 0)
			for (int i = 0; i < vector.count; i++) {
				Record val = (Record) this.recordsByKey.get(vector.keys[i]);
				if (val != null)
					vector.setValue(i, val.data);
			}
	}

	/**
	 * Loads up to count rows from startKey and reports whether any were loaded. Index 0 and
	 * indexes at or below tempKeyCounter move the window to the start or end. Positive indexes
	 * load stored rows, overlay pending data, and top up free slots from the start of newRecords.
	 * Other negative indexes fill from the key's place in newRecords. Example: count 10, 7 stored
	 * rows loaded, 5 new records gives 3 appended.
	 */
	protected boolean seekKey(byte[] startKey, ByteRowSet vector, int count)
			throws SQLException {
		int idx = getIndexOf(startKey);
		if (idx == 0) {
			initWindow(vector);
			return false;
		}
		if (idx <= this.tempKeyCounter) {
			resetWindow(vector);
			return false;
		}
		if (idx > 0) {
			super.seekKey(startKey, vector, count);
			if (vector.count > 0)
				loadTempRecords(vector);
			if (count > vector.count) {
				count -= vector.count;
				if (count > this.newRecords.records.size())
					count = this.newRecords.records.size();
				for (int i = 0; i < count; i++) {
					Record val = (Record) this.newRecords.records.get(i);
					vector.keys[vector.count] = ArrayUtils.copyOf(val.key);
					vector.setValue(vector.count, val.data);
					vector.count++;
				}
			}
		} else {
			int idx2 = this.newRecords.indexOf(startKey);
			if (idx2 < 0) {
				// An unknown key is retried under its historyByKey mapping in caseMode 1;
				// otherwise the window goes to the end.
				if (this.database.caseMode == 1) {
					startKey = (byte[]) this.historyByKey.get(startKey);
					if (startKey != null)
						return seekKey(startKey, vector, count);
				}
				resetWindow(vector);
				return false;
			}
			vector.index = 0;
			vector.count = 0;
			vector.reserve(0, count);
			// Caps count so the loop never reads past the last new record.
			if (count > this.newRecords.records.size() - idx2)
				count = this.newRecords.records.size() - idx2;
			for (int i = 0; i < count; i++) {
				Record val = (Record) this.newRecords.records.get(idx2 + i);
				vector.keys[vector.count] = val.key;
				vector.setValue(vector.count, val.data);
				vector.count++;
			}
		}
		return (vector.count > 0);
	}
}
