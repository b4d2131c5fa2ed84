/*
 * Base for tables that turn an object key into a long with Encoder.toLong and pass it to abstract
 * methods that subclasses supply (row scans, lengths, LOB resources, updates). fetchInto loads one
 * row into a StateBuffer. filterValues and aggregateRows repeat that step for every key of a
 * ValueSource and collect matching row positions in a LongList. getBlockSize works out a per-table
 * block size once and caches it, and a change listener is created lazily and shared by
 * notifyChange and buildIndex.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.LongList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

public abstract class AbstractTable extends ExprUtils {
	/**
	 * Zero means not yet computed; getBlockSize fills it on the first call and never resets it.
	 */
	protected int blockSize = 0;

	private ChangeListener listener = null;

	protected abstract long scanRange(BaseFetcher fetcher, long start, long end) throws SQLException;

	protected final LobResource openResource(Object target, Object key, boolean flag, int mode) throws SQLException {
		return createResource(target, Encoder.toLong(key), flag, mode);
	}

	protected abstract LobResource createResource(Object target, long key, boolean flag, int mode)
			throws SQLException;

	/**
	 * Clears the buffer's count and position and selects the mode through swap before scanning, so
	 * data from an earlier row never counts as a hit. Returns true only when scanRows advanced the
	 * position; on a miss, slot 0 gets getOffsetFor(session.mode). A NullPointerException from the
	 * scan is rethrown as an SQLException that names the table and suggests it may be closed.
	 */
	protected final boolean fetchInto(BaseFetcher fetcher, Object key, StateBuffer state, int mode, Session session)
			throws SQLException {
		try {
			state.setCount(0);
			state.setPosition(0);
			state.swap(0, mode);
			scanRows(fetcher, Encoder.toLong(key), state, mode, session);
			if (state.getPosition() == 0) {
				state.setLong(0, getOffsetFor(session.mode));
			}
			return state.getPosition() > 0;
		} catch (NullPointerException e) {
			throw SQLState.SQLException("Maybe you are trying to access a closed table " + getTableName(), 393216);
		}
	}

	protected abstract void scanRows(BaseFetcher fetcher, long key, StateBuffer state, int mode, Session session)
			throws SQLException;

	protected abstract long applyRowUpdate(CachedTable table, long row, Object key, Object[] values, Object[] oldValues,
			int[] columns, boolean flag, Session session, String name) throws SQLException;

	protected abstract boolean checkRow(CachedTable table, long row, boolean flag, Session session, String name)
			throws SQLException;

	protected AbstractTable(String catalog, String name, int type, int flags, int size, int precision)
			throws SQLException {
		super(catalog, name, type, flags, size, precision);
	}

	protected final long getLengthOf(Object key) throws SQLException {
		return lengthAt(Encoder.toLong(key));
	}

	protected abstract long lengthAt(long key) throws SQLException;

	protected long getLength(StateBuffer state) throws SQLException {
		return lengthAt(state.getVersion());
	}

	/**
	 * Walks the source with a fresh cursor. A key is kept only when its row loads in mode 1,
	 * isDeleted reports it live and the condition matches. The kept values come from
	 * source.nullable(cursor), not from the key, and become a RowSet of the source's type.
	 */
	protected ValueSource filterValues(ValueSource source, String name, StateBuffer state, Condition condition,
			Session session, String alias) throws SQLException {
		LongList rows = new LongList(1000L);
		ByteCursor cursor = new ByteCursor();
		source.offset(cursor);
		while (source.hasNext(cursor)) {
			if (fetchInto(null, source.currentKey(cursor), state, 1, session) && !isDeleted(state)
					&& ExprUtils.matches(condition, session, alias)) {
				rows.add(source.nullable(cursor));
			}
		}
		return new RowSet(name, rows, source.type);
	}

	/**
	 * Same walk as filterValues but without the deleted-row check, and the LongList itself is
	 * returned rather than a RowSet.
	 */
	public Object aggregateRows(StateBuffer state, ValueSource source, AggregateExpression aggregate, Session session,
			String name) throws SQLException {
		LongList rows = new LongList(200L);
		ByteCursor cursor = new ByteCursor();
		source.offset(cursor);
		while (source.hasNext(cursor)) {
			if (fetchInto(null, source.currentKey(cursor), state, 1, session)
					&& ExprUtils.matchesAggregate(aggregate, session, name)) {
				rows.add(source.nullable(cursor));
			}
		}
		return rows;
	}

	protected abstract long fetchRow(CachedTable table, long row, ColumnKey[] keys, Object[] values,
			ResultSetHolder holder, Session session, String name) throws SQLException;

	/**
	 * Records a SnapshotEntry only while isTracking() is true; otherwise the change is dropped.
	 */
	protected final void notifyChange2(long key, Object value) {
		if (isTracking()) {
			addChange(new SnapshotEntry(key, value, null));
		}
	}

	/**
	 * Computed once under the instance lock, with a second check inside so a thread that waited
	 * does not compute it again. A negative record size gives 30.
	 */
	protected int getBlockSize() throws SQLException {
		if (blockSize == 0) {
			synchronized (this) {
				if (blockSize == 0) {
					int size;
					if (getRecordSize() < 0) {
						size = 30;
					} else {
						// Example: with record size 100, 9 * 100 >= 512 at once, so the first loop
						// keeps 8. The second loop sees 100 % 512 = 100 > 8 and 800 % 512 = 288 <
						// 384, steps to 9 (900 % 512 = 388) and stops. Record size 40 grows to 12
						// (480 bytes) and stops there, since 480 >= 384.
						size = 8;
						// grow while the block still fits into 512 bytes
						while ((size + 1) * getRecordSize() < 512) {
							size++;
						}
						// Pads the block until its last 512-byte part holds at least 384 bytes,
						// capped at 50 records. This is skipped when the record size is a multiple
						// of 512 plus at most 8.
						while (getRecordSize() % 512 > 8 && size * getRecordSize() % 512 < 384 && size < 50) {
							size++;
						}
					}
					blockSize = size;
				}
			}
		}
		return blockSize;
	}

	/**
	 * Each value of the inherited selection is replaced by scanRange(fetcher, getStartOffset(),
	 * value), and the results form a RowSet limited by condition.limit. An empty selection is
	 * returned as it came.
	 */
	protected ValueSource selectValues(BaseFetcher fetcher, Condition condition, Object key, String name,
			Session session) throws SQLException {
		ValueSource values = super.selectValues(fetcher, condition, key, name, session);
		if (values.size() > 0L) {
			LongList rows = new LongList(values.size());
			ByteCursor cursor = new ByteCursor();
			values.offset(cursor);
			while (values.hasNext(cursor)) {
				rows.add(scanRange(fetcher, getStartOffset(), values.nullable(cursor)));
			}
			values = new RowSet(name, rows, condition.limit);
		}
		return values;
	}

	/**
	 * Creates the ChangeListener on the first call and returns that same instance afterwards.
	 */
	protected final NamedTarget getListener() {
		if (listener == null) {
			listener = new ChangeListener(this);
		}
		return listener;
	}

	protected final void notifyChange(long key, Object value) {
		((ChangeListener) getListener()).onChange(key, value);
	}

	/**
	 * Hands the shared listener, the file's string form and the page range (first page, page
	 * count) to QueryCompiler.collectIndexColumns; mode is not used here.
	 */
	protected void buildIndex(IndexSpec spec, FileNode file, PageCacheBase pages, int mode, Session session)
			throws SQLException {
		QueryCompiler.collectIndexColumns(getListener(), this, file.toString(), spec, pages,
				pages.getFirstPage(), pages.getPageCount(), session);
	}

	protected long getStartOffset() {
		return 0L;
	}

	protected boolean isZero(long value) {
		return value == 0L;
	}

	/**
	 * One past estimateCount(false, size). fetchInto stores it in slot 0 when no row is found.
	 */
	protected long getOffsetFor(int size) throws SQLException {
		return estimateCount(false, size) + 1L;
	}

	/**
	 * The table argument is not used; the estimate depends only on flag and mode.
	 */
	public long estimate(CachedTable table, boolean flag, int mode) throws SQLException {
		return estimateCount(flag, mode);
	}
}
