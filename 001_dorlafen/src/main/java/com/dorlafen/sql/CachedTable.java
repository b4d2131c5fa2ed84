/*
 * Implements row-level locking, row fetching and condition-to-rowid resolution on top of storage
 * hooks that subclasses supply. Locks are Lease objects in rowCache keyed by rowid, and
 * TABLE_HEADER_KEY acts as a table-wide lock. acquireRecord waits out a foreign header lock, gets
 * a lease from loadRecord and caches it; releaseRecord, matchesValue, releaseValue and close evict
 * and close leases. createEntry turns a CallEntry into a rowid list through an index filter, an
 * index scan or record numbers (createBinding), caching the result by key. Row buffers come from
 * getStatement and go back through releaseStatement; scans registered by closeSession get a
 * RowCache tracker in flushCache, which notifyRecordChange and notifyRecordRemoved then feed.
 */
package com.dorlafen.sql;

import com.dorlafen.collection.ObjectValue;
import com.dorlafen.collection.ValueArray;
import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.expression.ColumnSource;
import com.dorlafen.global.ArrayRecordList;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.BaseCache;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ByteConstants;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnDescriptor;
import com.dorlafen.sql.common.ColumnDescriptor2;
import com.dorlafen.sql.common.ResultRowSet;
import com.dorlafen.storage.Lease;
import com.dorlafen.storage.OpenOptions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public abstract class CachedTable extends AbstractCachedTable {
	// locks held on rows (and on the table header), keyed by rowid
	private BaseCache rowCache = new BaseCache(100);
	/**
	 * Scans registered by closeSession; flushCache hands each of them, except the table being
	 * flushed, one shared RowCache tracker.
	 */
	private ArrayRecordList listeners = new ArrayRecordList();
	/**
	 * RowCache trackers registered by flushCache; every change or removal notification goes to
	 * each of them.
	 */
	private ObjectArrayList callbacks = new ObjectArrayList();

	// reusable row buffers, keyed by their dimensions
	private BaseCache statementPool = new BaseCache();

	/**
	 * createBinding calls this with getRootKey() and a record number, and collects each result as
	 * a rowid.
	 */
	protected abstract byte[] readBytes(AbstractTable table, byte[] key, int recordNumber) throws SQLException;

	/**
	 * Fills rowSet with up to count rows for rowid via fetchIndexed and reports whether any came
	 * back; a NullPointerException inside is rethrown as SQLException 393216 that hints at a
	 * closed table.
	 */
	protected boolean fetchRow(AbstractTable table, byte[] rowid, ByteRowSet rowSet, int count, int timeout) throws SQLException {
		try {
			rowSet.cursor = 0;
			rowSet.count = 0;
			rowSet.setIndex(0, count);
			rowSet.count = this.fetchIndexed(table, rowid, count, rowSet.slots, rowSet, timeout);
			return rowSet.count > 0;
		} catch (NullPointerException e) {
			throw SQLState.SQLException(
					"Maybe you are trying to access a closed table " + this.getTableName(), 393216);
		}
	}

	protected abstract int getIndexCount2();

	protected abstract int fetchIndexed(AbstractTable table, byte[] rowid, int count, byte[][] slots, ByteRowSet rowSet, int timeout)
			throws SQLException;

	protected abstract byte[] buildRow(CachedResultSet resultSet, byte[] rowid, Object context, Object[] values, Object[] oldValues,
			int[] columnIndexes, boolean inserting, OpenOptions options, String charset) throws SQLException;

	protected abstract boolean checkRow(CachedResultSet resultSet, byte[] rowid, boolean inserting, OpenOptions options, String charset)
			throws SQLException;

	/**
	 * The distinct filter in createEntry uses this to drop rows whose first slot is empty;
	 * subclasses can widen what counts as null.
	 */
	protected boolean isNull(Object value) {
		return value == null;
	}

	protected CachedTable(String name, String location, int type, int mode, int flags, int options, int size)
			throws SQLException {
		super(name, location, type, mode, flags, options, size);
	}

	protected abstract Lease loadRecord(Object owner, byte[] rowid, boolean exclusive, int timeout) throws SQLException;

	/**
	 * True when any lease exists for the row or for the whole table, whoever owns it.
	 */
	protected boolean isLocked(byte[] rowid) throws SQLException {
		return this.rowCache.get(rowid) != null
				|| this.rowCache.get(ByteConstants.TABLE_HEADER_KEY) != null;
	}

	/**
	 * Returns null when owner already holds the row lease or the header lease, so nothing new is
	 * locked. Otherwise it waits out a foreign header lock, then caches the lease from loadRecord;
	 * a row lease held by someone else causes no wait here. Any SQLException, the timeout
	 * included, is rethrown as 721152, naming the header (matched by reference to
	 * TABLE_HEADER_KEY) or the rowid.
	 */
	protected Lease acquireRecord(Object owner, byte[] rowid, boolean exclusive, int timeout) throws SQLException {
		try {
			Lease lease = (Lease) this.rowCache.get(rowid);
			int waited;
			if (lease == null) {
				// wait while another owner holds the table header lock
				for (waited = 0; (lease = (Lease) this.rowCache.get(ByteConstants.TABLE_HEADER_KEY)) != null; waited += 5) {
					if (lease.getValue() == owner) {
						return null;
					}

					// Polls every 5 ms; with timeout 20 the checks run at waited 0, 5, 10, 15 and
					// 20, and the throw comes at 25, after five sleeps.
					if (waited > timeout) {
						throw SQLState.SQLException(
								"Table " + this.getTableName() + " has been locked by another process", 721152);
					}

					try {
						Thread.sleep(5L);
					} catch (InterruptedException e) {
						// The interrupt flag is restored before giving up, so callers up the stack
						// can still see it.
						Thread.currentThread().interrupt();
						throw SQLState.SQLException(
								"Table " + this.getTableName() + " has been locked by another process", 721152);
					}
				}
			} else if (lease.getValue() == owner) {
				return null;
			}

			lease = this.loadRecord(owner, rowid, exclusive, timeout);
			if (lease != null) {
				this.rowCache.put(ArrayUtil.toKey(rowid), lease);
			}

			return lease;
		} catch (SQLException e) {
			throw SQLState.SQLException((rowid == ByteConstants.TABLE_HEADER_KEY ? "Table header " : "Rowid "
							+ ValueConverter.describe(rowid, null))
							+ " in " + this.getTableName() + " has been locked by another process",
					721152);
		}
	}

	/**
	 * Returns false at once when transaction owns the row lease or, if the row has none, the
	 * header lease. Otherwise it polls isLocked every 5 ms, swallowing interrupts, and returns
	 * true if a lock remains once timeout is spent. With timeout 12, a lock that stays is checked
	 * at 12, 7, 2 and -3, so true comes after three sleeps; with timeout 0 it comes at once.
	 */
	protected boolean waitUnlocked(Transaction transaction, byte[] rowid, int timeout) throws SQLException {
		Lease lease = (Lease) this.rowCache.get(rowid);
		if (lease != null) {
			if (lease.getValue() == transaction) {
				return false;
			}
		} else {
			lease = (Lease) this.rowCache.get(ByteConstants.TABLE_HEADER_KEY);
			if (lease != null && lease.getValue() == transaction) {
				return false;
			}
		}

		for (; this.isLocked(rowid); timeout -= 5) {
			if (timeout <= 0) {
				return true;
			}

			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
			}
		}

		return false;
	}

	/**
	 * Evicts the cache entry only if it is this very lease and puts back a different one found
	 * under the rowid. The given lease is closed in any case, outside the lock; a null lease does
	 * nothing.
	 */
	protected void releaseRecord(byte[] rowid, Lease lease) throws SQLException {
		if (lease != null) {
			synchronized (this.rowCache) {
				Object current = this.rowCache.remove(rowid);
				// put back a lock that belongs to someone else
				if (current != lease) {
					if (current != null) {
						this.rowCache.put(ArrayUtil.toKey(rowid), current);
					}
				}
			}

			Lease.closeHandle(lease);
		}
	}

	/**
	 * Removes and closes the row's lease only when owner holds it and puts back a foreign one.
	 * Returns false only when closing fails, so no lease and a foreign lease both give true.
	 */
	protected boolean matchesValue(Object owner, byte[] rowid) {
		Lease lease = null;
		synchronized (this.rowCache) {
			lease = (Lease) this.rowCache.remove(rowid);
			if (lease != null && lease.getValue() != owner) {
				this.rowCache.put(ArrayUtil.toKey(rowid), lease);
				lease = null;
			}
		}

		if (lease != null) {
			try {
				Lease.closeHandle(lease);
			} catch (SQLException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only DeleteFilteredScan tables are registered as listeners; any other table is ignored.
	 */
	protected void closeSession(AbstractTable table) {
		if (table instanceof DeleteFilteredScan) {
			this.addListener((DeleteFilteredScan) table);
		}

	}

	/**
	 * Works on a snapshot of the lock cache and releases each lease that owner holds through
	 * releaseRecord; a failure on one lease is ignored, so the rest are still released.
	 */
	protected void releaseValue(Object owner) {
		if (this.rowCache.size() > 0) {
			Object[][] entries = this.rowCache.entries();
			Object[] keys = entries[0];
			Object[] leases = entries[1];

			for (int i = 0; i < keys.length; ++i) {
				Lease lease = (Lease) leases[i];
				if (lease != null && lease.getValue() == owner) {
					try {
						this.releaseRecord((byte[]) keys[i], lease);
					} catch (SQLException e) {
					}
				}
			}
		}

	}

	public boolean isUnused() {
		return super.isUnused() && this.rowCache.size() == 0;
	}

	/**
	 * After the base close, the leases are taken and the cache is cleared under the lock, then
	 * each lease is closed outside it; failures are ignored so every handle gets a close attempt.
	 */
	public void close() throws SQLException {
		super.close();
		if (this.rowCache.size() > 0) {
			Object[] leases;
			synchronized (this.rowCache) {
				leases = this.rowCache.values();
				this.rowCache.clear();
			}

			for (int i = 0; i < leases.length; ++i) {
				try {
					Lease.closeHandle((Lease) leases[i]);
				} catch (SQLException e) {
				}
			}
		}

	}

	protected int decodeInt(byte[] bytes) {
		return ByteCodec.toInt(bytes);
	}

	protected byte[] encodeInt(int value) {
		return ByteCodec.intToBytes(value);
	}

	protected abstract boolean hasRecord(byte[] rowid);

	protected abstract boolean isDeleted(byte[] rowid);

	protected abstract byte[] getRootKey();

	protected abstract byte[] getFreeKey();

	protected abstract int getRowNumber(byte[] rowid) throws SQLException;

	/**
	 * Appends one RowEntry for each held lease, with its row number; a closed table or an empty
	 * lock cache adds nothing, and a getRowNumber failure ends the loop with that exception.
	 */
	public void fillRows(Vector rows) throws SQLException {
		if (!this.isClosed()) {
			if (this.rowCache.size() > 0) {
				Object[][] entries;
				synchronized (this.rowCache) {
					entries = this.rowCache.entries();
				}
				Object[] keys = entries[0];
				Object[] leases = entries[1];

				for (int i = 0; i < keys.length; ++i) {
					byte[] rowid = (byte[]) keys[i];
					Lease lease = (Lease) leases[i];
					rows.addElement(new RowEntry(lease, this, rowid, this.getRowNumber(rowid)));
				}
			}

		}
	}

	/**
	 * Lists the held locks: column 0 is the record number, then one column for each index from 0
	 * to getRowCount()-1, then two STATUS columns, the last one carrying the RowEntry itself. With
	 * getRowCount() of 3 each row has 6 values.
	 */
	protected ResultSet buildResultSet(Vector rows, String charset) throws SQLException {
		ColumnDescriptor2[] columns = new ColumnDescriptor2[this.getRowCount() + 3];
		columns[0] = new ColumnDescriptor2((String) null, 0, "RECORD NUMBER", 4, 1, 8, 0, 0, charset);

		for (int i = 0; i < this.getRowCount(); ++i) {
			columns[1 + i] = ColumnMetadata.toColumn(this.describeColumn(i), charset);
		}

		columns[this.getRowCount() + 1] = new ColumnDescriptor2((String) null, 0, "STATUS", 12, 1, 40, 0, 0, charset);
		columns[this.getRowCount() + 2] = new ColumnDescriptor2((String) null, 0, "STATUS", 2000, 1, 40, 0, 0, charset);
		ObjectArrayList result = new ObjectArrayList(rows.size());
		if (rows.size() > 0) {
			ByteRowSet rowSet = this.getStatement(1);

			for (int i = 0; i < rows.size(); ++i) {
				RowEntry entry = (RowEntry) rows.elementAt(i);
				Object[] values = new Object[columns.length];
				values[0] = ValueConverter.toValue(entry.rowNumber);
				// Each locked row is read again on its own; if it can't be fetched, its data
				// columns stay null while the record number and status are still filled.
				if (this.fetchIndexed((AbstractTable) null, entry.key, 1, (byte[][]) null, rowSet, 0) > 0) {
					for (int column = 0; column < this.getRowCount(); ++column) {
						values[1 + column] = this.fetchValue(rowSet, columns[1 + column], 96, charset);
					}
				}

				values[this.getRowCount() + 1] = entry.getStatus();
				values[this.getRowCount() + 2] = entry;
				result.add(values);
			}
		}

		return new ResultRowSet(columns, result, charset);
	}

	protected abstract ResultValues openIndex(int index, CallEntry entry, int scope, String charset) throws SQLException;

	protected abstract boolean indexContains(int index, ResultValues values, int flags, String charset) throws SQLException;

	protected abstract BaseRowidList scanIndex(int index, CallEntry entry, ResultValues values, String key, int flags,
			String charset) throws SQLException;

	/**
	 * The index from findIndex picks the route: -1 and -2 go to createBinding, other negative
	 * values are an error, an index with a BaseFilter is evaluated by the statement on encoded
	 * values, and any other index is probed with indexContains and then scanned. Cacheable entries
	 * are looked up by key first and the result is stored afterwards.
	 */
	protected BaseRowidList createEntry(AbstractTable table, RowSource rowSource, CallEntry entry, int flags,
			OpenOptions options, String charset) throws SQLException {
		this.checkOpen();
		int index = this.columnSet.findIndex(entry.column);
		Object value;
		// Kinds 1 and 2 reuse a ResultValues already on the entry; other kinds read through an
		// index that has no BaseFilter, or else resolve the raw value for the entry's data type.
		switch (entry.kind) {
		case 1:
		case 2:
			if (entry.value instanceof ResultValues) {
				value = (ResultValues) entry.value;
			} else {
				value = this.openIndex(index, entry, options.scope, charset);
			}
			break;
		default:
			if (index >= 0 && !(this.columnSet.getFilter(index) instanceof BaseFilter)) {
				value = this.openIndex(index, entry, options.scope, charset);
			} else {
				value = CallEntry.resolve(entry, ColumnSource.create(entry.dataType, entry.value,
						options.scope, charset), options.scope, charset);
			}
		}

		String key = CallEntry.keyOf(entry, value);
		BaseRowidList rows = null;
		if (!entry.uncacheable) {
			rows = this.fetchCached(key, entry.uncacheable);
			if (rows != null) {
				return rows;
			}
		}

		boolean direct = false;

		BaseRowidList result;
		try {
			// indexes -1 and -2 are resolved directly through record numbers
			if (index != -2 && index != -1) {
				if (index < 0) {
					throw SQLState.SQLException("Inner error on query with index expression",
							393216);
				}

				Object filter = this.columnSet.getFilter(index);
				if (filter instanceof BaseFilter) {
					byte[][] encoded = this.encodeValues(index, 0, entry.dataType, value,
							flags, charset);
					// A null encoding means nothing can match, so an empty list is returned; the
					// finally block still caches it.
					if (encoded == null) {
						rows = ValueEntry.empty(key);
						return rows;
					}

					rows = new ValueEntry(key,
							this.statement.evaluate((BaseFilter) filter, entry, encoded,
									options, charset),
							78);
				} else {
					ResultValues values = (ResultValues) value;
					if (this.indexContains(index, values, flags, charset)) {
						rows = this.scanIndex(index, entry, values, key, flags, charset);
					} else {
						rows = ValueEntry.empty(key);
					}
				}

				// Distinct entries read each candidate row again and keep it only when its first
				// slot isn't null and ColumnMetrics accepts it; rowSource must be a ByteRowSet
				// here.
				if (entry.distinct && rows.size() > 0) {
					ObjectValue matches = new ObjectValue(200);
					ByteRowSet rowSet = (ByteRowSet) rowSource;
					rows.rewind();

					while (rows.hasNext()) {
						if (this.fetchRow((AbstractTable) null, rows.current(), rowSet, 1,
								options.timeout)
								&& !this.isNull(rowSet.readSlot(0))
								&& ColumnMetrics.accepts(entry, flags, charset)) {
							matches.add(rows.current());
						}
					}

					rows = new MaterializedRowSet(key, matches, rows.flags);
				}

				return rows;
			}

			direct = true;
			rows = this.createBinding(table, index, entry, value, key, options);
			result = rows;
		} finally {
			// Also runs for the early returns above, so empty and index-based lists are cached as
			// well with direct left false; only createBinding results are marked direct.
			if (rows != null) {
				rows.direct = direct;
			}

			if (!entry.uncacheable) {
				this.cacheEntry(key, rows);
			}

		}

		return result;
	}

	protected abstract Object fetchValue(Object rowSet, ColumnDescriptor column, int flags, String charset) throws SQLException;

	/**
	 * Rewinds rows and keeps each rowid whose row can be fetched and passes condition.
	 */
	public Object createValue(RowSource rowSource, BaseRowidList rows, ColumnSource condition, int flags, OpenOptions options,
			String charset) throws SQLException {
		ObjectValue matches = new ObjectValue(200);
		rows.rewind();
		ByteRowSet rowSet = (ByteRowSet) rowSource;

		while (rows.hasNext()) {
			if (this.fetchRow((AbstractTable) null, rows.current(), rowSet, 1, options.timeout)
					&& ColumnMetrics.accepts(condition, flags, charset)) {
				matches.add(rows.current());
			}
		}

		return matches;
	}

	protected abstract byte[] buildKey(CachedResultSet resultSet, int[] columnIndexes, Object[] values, DefaultConverter converter, OpenOptions options,
			String charset) throws SQLException;

	public abstract void insertRecord(ChangeEvent event) throws SQLException;

	public abstract void updateRecord(ChangeEvent event, boolean flag) throws SQLException;

	/**
	 * Acts only when some listener other than table is registered. The tracker is registered as a
	 * callback before any scan receives it, so later change notifications reach it; walking
	 * backwards keeps indexes valid when table is removed from the list.
	 */
	protected void flushCache(AbstractTable table) throws SQLException {
		super.flushCache(table);
		if (this.listeners.size() != 0
				&& (this.listeners.size() > 1 || this.listeners.size() == 1 && this.listeners.get(0) != table)) {
			RowCache tracker = new RowCache(this);
			if (this.listeners.size() > 0) {
				this.registerCallback(tracker);
				synchronized (this.listeners) {
					for (int i = this.listeners.size() - 1; i >= 0; --i) {
						DeleteFilteredScan scan = (DeleteFilteredScan) this.listeners.elementAt(i);
						if (scan == table) {
							this.listeners.remove(scan);
						} else {
							scan.setDeleteTracker(tracker);
							tracker.queueRemoval(scan);
						}
					}
				}
			}

		}
	}

	protected void removeListener(DeleteFilteredScan scan) {
		synchronized (this.listeners) {
			this.listeners.remove(scan);
		}
	}

	protected void addListener(DeleteFilteredScan scan) {
		synchronized (this.listeners) {
			this.listeners.add(scan);
		}
	}

	private void registerCallback(RowCache tracker) {
		synchronized (this.callbacks) {
			this.callbacks.add(tracker);
		}
	}

	protected void removeCallback(RowCache tracker) {
		synchronized (this.callbacks) {
			this.callbacks.remove(tracker);
		}
	}

	/**
	 * Every registered tracker receives the same RowRecord that pairs the old and new rowid.
	 */
	protected void notifyRecordChange(byte[] oldRowid, byte[] newRowid) {
		if (this.callbacks.size() > 0) {
			RowRecord record = new RowRecord(oldRowid, newRowid, (Object) null);
			synchronized (this.callbacks) {
				for (int i = 0; i < this.callbacks.size(); ++i) {
					RowCache tracker = (RowCache) this.callbacks.get(i);
					tracker.addRow(record);
				}

			}
		}
	}

	protected void notifyRecordRemoved(byte[] rowid) {
		if (this.callbacks.size() > 0) {
			synchronized (this.callbacks) {
				for (int i = 0; i < this.callbacks.size(); ++i) {
					RowCache tracker = (RowCache) this.callbacks.get(i);
					tracker.addIgnoredKey(rowid);
				}

			}
		}
	}

	protected abstract int getDefaultFetchSize() throws SQLException;

	/**
	 * Hands out a pooled buffer, removing it from the pool so that only one caller holds it, or
	 * builds one: indexed when getIndexCount2() is zero or more, plain otherwise. A size of zero
	 * or less falls back to getDefaultFetchSize().
	 */
	public ByteRowSet getStatement(int size) throws SQLException {
		if (size <= 0) {
			size = this.getDefaultFetchSize();
		}

		// The key packs each dimension into one char; the cast keeps only the low 16 bits, so -1
		// becomes 65535.
		StringBuffer buffer = new StringBuffer(3);
		buffer.append((char) size);
		buffer.append((char) this.getRowCount());
		buffer.append((char) this.getIndexCount2());
		String poolKey = buffer.toString();
		synchronized (this.statementPool) {
			ByteRowSet rowSet = (ByteRowSet) this.statementPool.remove(poolKey);
			if (rowSet == null) {
				if (this.getIndexCount2() >= 0) {
					rowSet = new IndexedByteRowSet(size, this.getRowCount(), this.getIndexCount2());
				} else {
					rowSet = new PlainByteRowSet(size, this.getRowCount());
				}
			}

			return (ByteRowSet) rowSet;
		}
	}

	/**
	 * Resets the buffer and stores it under a key built from its size and indexCount; once the
	 * pool holds more than 50 entries it is emptied first, which keeps it bounded.
	 */
	protected void releaseStatement(RowSource rowSet) {
		if (rowSet != null) {
			rowSet.reset();
			StringBuffer buffer = new StringBuffer(3);
			buffer.append((char) rowSet.size);
			buffer.append((char) rowSet.indexCount);
			String poolKey = buffer.toString();
			synchronized (this.statementPool) {
				if (this.statementPool.size() > 50) {
					this.statementPool.clear();
				}

				this.statementPool.put(poolKey, rowSet);
			}

		}
	}

	/**
	 * Data type 1036 with a number selects one record, kept only if it is at least 1 and
	 * fitsInLimit allows it. Otherwise a single number, a number list (1081, which keeps positive
	 * allowed values) or a pair (1078) becomes scopes within 1..getSizeFor(false, timeout), and
	 * 1093 or 1091 take that whole span. Each record number in the scopes is read into a rowid; no
	 * scope gives an empty list.
	 */
	protected BaseRowidList createBinding(AbstractTable table, int index, CallEntry entry, Object value, String key,
			OpenOptions options) throws SQLException {
		Object rowids;
		if (entry.dataType == 1036 && value instanceof Number) {
			int recordNumber = ((Number) value).intValue();
			if (recordNumber >= 1 && this.fitsInLimit(recordNumber, options)) {
				rowids = new ObjectValue(1);
				((ObjectValue) rowids).add(this.readBytes(table, this.getRootKey(),
						((Number) value).intValue()));
				return new MaterializedRowSet(key, (ObjectValue) rowids, entry.flags);
			} else {
				return ValueEntry.empty(key);
			}
		} else {
			ValueArray scopes = null;
			if (value instanceof Number) {
				scopes = IntScopeRowList.calculateScopeSingle(1,
						this.getSizeFor(false, options.timeout),
						entry.dataType, ((Number) value).intValue());
			} else if (value instanceof Object[]) {
				Object[] items = (Object[]) value;
				IntList numbers = new IntList(items.length);

				// Items that aren't numbers are skipped; for 1078, {3, 7} gives a pair scope,
				// while {7, 3} or three numbers give no scope and an empty result.
				for (int i = 0; i < items.length; ++i) {
					if (items[i] instanceof Number) {
						int number = ((Number) items[i]).intValue();
						if (entry.dataType == 1081) {
							if (number > 0 && this.fitsInLimit(number, options)) {
								numbers.add(number);
							}
						} else {
							numbers.add(number);
						}
					}
				}

				if (entry.dataType == 1081 && numbers.size() > 0 || entry.dataType == 1078
						&& numbers.size() == 2 && numbers.get(0) <= numbers.get(1)) {
					if (entry.dataType == 1081) {
						scopes = IntScopeRowList.calculateScope(1,
								this.getSizeFor(false, options.timeout),
								entry.dataType, numbers.toArray());
					} else {
						scopes = IntScopeRowList.calculateScopePair(1,
								this.getSizeFor(false, options.timeout),
								entry.dataType, numbers.get(0), numbers.get(1));
					}
				}
			} else if (entry.dataType == 1093 || entry.dataType == 1091) {
				scopes = new ValueArray(5);
				scopes.addRange(1, this.getSizeFor(false, options.timeout));
			}

			if (scopes == null) {
				return ValueEntry.empty(key);
			} else {
				BaseRowidList recordNumbers = IntScopeRowList.createFromRowidScopes(key,
						scopes);
				rowids = new ObjectValue(1);
				recordNumbers.rewind();

				while (recordNumbers.hasNext()) {
					((ObjectValue) rowids).add(this.readBytes(table,
							this.getRootKey(), recordNumbers.nextKey()));
				}

				return new MaterializedRowSet(key, (ObjectValue) rowids, entry.flags);
			}
		}
	}
}
