/*
 * Keeps a set of lookup indexes over one table-like source in step with that source's rows. The
 * constructor sorts the source into one of seven kinds and creates a matching row handler, which
 * acts as a single current-row slot. Every key is computed by loading a row into that handler and
 * then evaluating an index expression against it. registerTemporaryIndex decides whether an
 * expression is worth indexing, picks an in-memory IndexCursor or a file-backed TempIndex, binds
 * it and records it under a name. An index is filled only on its first search or lookup, which
 * also sets `active`. Until then the notify and process callbacks return at once.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.ColumnContext;
import com.dorlafen.archive.EmptyString;
import com.dorlafen.d.ColumnBinding;
import com.dorlafen.d.Converter;
import com.dorlafen.d.Dispatcher;
import com.dorlafen.d.Expression;
import com.dorlafen.d.RecordSource;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CodecTables;
import com.dorlafen.global.KeyVisitor;
import com.dorlafen.global.ObjectArrayList;
import java.sql.SQLException;

/**
 * Builds and maintains the temporary indexes of a table.
 *
 * <p>Small indexes are kept in memory, larger ones are bulk-loaded into a
 * temporary index file. Row changes are forwarded to all attached indexes.</p>
 */
public class ParamBatchStatement extends RowChangeListener {

	/**
	 * Each KIND_ value stands for one branch of the constructor's type test, and applyBytes,
	 * applyObjects and populateListener switch on it. The kind must match the handler class cast
	 * there: BLOB and REF use RowCursor, CLOB and STREAM use ClobHandler, ARRAY and OTHER use
	 * ArrayHandler, and STRUCT uses RowValues.
	 */
	private static final int KIND_BLOB = 0;
	private static final int KIND_CLOB = 1;
	private static final int KIND_ARRAY = 2;
	private static final int KIND_STRUCT = 3;
	private static final int KIND_REF = 4;
	private static final int KIND_STREAM = 5;
	private static final int KIND_OTHER = 6;

	/**
	 * Set once in the constructor and never changed afterwards, so handler and the populate branch
	 * always agree.
	 */
	private int kind;
	/**
	 * Kept as given, wrapper included; populateListener casts it again according to kind.
	 */
	private Object target;
	/**
	 * First row number that population reads; the constructor stores start + 1, so a start of 0
	 * means rows are read from 1. Only the BLOB, ARRAY and STRUCT fills use it.
	 */
	private int startRow;

	/**
	 * Holds the current row that the index expressions are evaluated against
	 */
	protected ColumnInfo handler = null;

	/**
	 * Attached temporary indexes
	 */
	protected ObjectArrayList listeners = new ObjectArrayList();

	/** Set once one of the attached indexes has been used. */

	protected boolean active = false;

	/** Largest column size that gets a temporary index for most column types. */

	public static final int MAX_SMALL_SIZE = 64;

	/** Largest column size that gets a temporary index for type -1 columns. */

	public static final int MAX_MEDIUM_SIZE = 32;

	/**
	 * Create the index manager for a table
	 *
	 * @param target
	 *            the table
	 * @param start
	 *            the row before the first row to index
	 */
	protected ParamBatchStatement(final Object target, final int start)
			throws SQLException {
		this.target = target;
		this.startRow = start + 1;

		// The tests run in this order and the first match wins, so a source that implements
		// several of these types gets the earliest kind. Anything unmatched is cast to
		// OtherSource.
		if (target instanceof BlobSource) {
			kind = KIND_BLOB;
			handler = new RowCursor((BlobSource) target);
		} else if (target instanceof ClobSource) {
			kind = KIND_CLOB;
			handler = new ClobHandler((ClobSource) target);
		} else if (target instanceof RowLockingTable) {
			kind = KIND_ARRAY;
			handler = new ArrayHandler((RowLockingTable) target);
		} else if (target instanceof StructSource) {
			kind = KIND_STRUCT;
			handler = new RowValues((StructSource) target);
		} else if (target instanceof CursorResultSet) {
			kind = KIND_REF;
			// REF and STREAM build their handler on the inner operation or statement, while target
			// keeps the outer object for the delegated fill in populateListener.
			handler = new RowCursor(((CursorResultSet) target).getOperation());
		} else if (target instanceof QueryCursor) {
			kind = KIND_STREAM;
			handler = new ClobHandler(((QueryCursor) target).getStatement());
		} else {
			kind = KIND_OTHER;
			handler = new ArrayHandler(((OtherSource) target).getTable());
		}
	}

	/**
	 * Close the statement and detach cached state
	 */
	@Override
	public synchronized void close() {
		// Nulling listeners makes a second close skip all of this.
		if (listeners != null) {
			resetListeners();
			listeners = null;
			owner = null;
		}
	}

	/**
	 * Tell all listeners to clear their data and go back to initialization state
	 */
	@Override
	public synchronized void resetListeners() {
		// Clearing every index and dropping active makes all change callbacks return early until
		// dispatchListener or evaluateListener sets active again.
		for (int i = 0; i < listeners.size(); i++)
			((IndexBase) listeners.get(i)).clear();
		active = false;
	}

	/**
	 * Add the keys of a row to every attached index
	 */
	@Override
	public synchronized void notifyObjects(final int row, final Object[] value,
			final int length, final String useCode) throws SQLException {
		// While no index has been searched, row changes are not tracked; a later fill reads the
		// source's rows as they are at that time.
		if (!active)
			return;

		// Converter.evaluate receives only the expression, the length and useCode, not the row, so
		// the handler must hold the row before any key is computed.
		applyObjects(row, value);
		for (int i = 0; i < listeners.size(); i++) {
			final IndexBase listener = (IndexBase) listeners.get(i);
			// Each listener has its own expression, so the key is evaluated once per index against
			// the same loaded row.
			listener.insertKey(Converter.evaluate(listener.getExpression(),
					length, useCode), row, useCode);
		}
	}

	/**
	 * Add the keys of a byte row to every attached index
	 */
	@Override
	public synchronized void notifyBytes(final int row, final byte[] value,
			final int off, final int len, final int total, final String useCode)
			throws SQLException {
		if (!active)
			return;

		// Only the BLOB, REF, CLOB and STREAM handlers accept a byte row; for the other kinds the
		// handler keeps whatever row it held.
		applyBytes(row, value, off, len);
		for (int i = 0; i < listeners.size(); i++) {
			final IndexBase listener = (IndexBase) listeners.get(i);
			// A TempIndex whose delegate names its columns is skipped when Converter.dependsOn
			// says the change does not reach those columns. An IndexCursor, or a TempIndex without
			// a column list, is always updated.
			if ((listener instanceof TempIndex)
					&& (((TempIndex) listener).delegate.columns != null)
					&& !Converter.dependsOn(
						((TempIndex) listener).delegate.columns, total, useCode))
				continue; // don't update if the column isn't included in this
							// index
			else
				listener
						.insertKey(Converter.evaluate(listener
								.getExpression(), total, useCode),
								row, useCode);
		}
	}

	/**
	 * Remove the keys of a byte row from every attached index
	 */
	@Override
	public synchronized void notifyBytesFiltered(final int row,
			final byte[] value, final int off, final int len, final int total,
			final String useCode) throws SQLException {
		if (!active)
			return;

		// Same skip rule as insertion, so a removal only reaches indexes that would have received
		// the matching insert.
		applyBytes(row, value, off, len);
		for (int i = 0; i < listeners.size(); i++) {
			final IndexBase listener = (IndexBase) listeners.get(i);
			if ((listener instanceof TempIndex)
					&& (((TempIndex) listener).delegate.columns != null)
					&& !Converter.dependsOn(
						((TempIndex) listener).delegate.columns, total, useCode))
				continue; // don't update if the column isn't included in this
							// index
			else
				listener.removeKey(Converter
						.evaluate(listener
								.getExpression(),
								total, useCode), row, useCode);
		}
	}

	/**
	 * Remove the keys of a row from every attached index
	 */
	@Override
	public synchronized void notifyObjectsBound(final int row, final Object[] value,
			final int length, final String useCode) throws SQLException {
		if (!active)
			return;

		// The deleted row is loaded first so that each expression yields the key under which the
		// row was stored.
		applyObjects(row, value);
		for (int i = 0; i < listeners.size(); i++) {
			final IndexBase listener = (IndexBase) listeners.get(i);
			listener.removeKey(Converter.evaluate(listener.getExpression(),
					length, useCode), row, useCode);
		}
	}

	/**
	 * Alter a row after it has been updated
	 */
	@Override
	public void processObjectBatch(final int row, final Object[] oldval,
			final Object[] newval, final int length, final String useCode)
			throws SQLException {
		// Uses this statement's own attached indexes as the list to update.
		processObjectBatchFor(listeners, row, oldval, newval, length, useCode);
	}

	/**
	 * Alter a row after it has been updated
	 */
	@Override
	public void processByteBatch(final int row, final byte[] oldval,
			final int oldOff, final int oldLen, final byte[] newval,
			final int newOff, final int newLen, final int total,
			final String useCode) throws SQLException {
		processByteBatchFor(listeners, row, oldval, oldOff, oldLen, newval,
				newOff, newLen, total, useCode);
	}

	/**
	 * Alter a row after it has been updated
	 */
	@Override
	public synchronized void processObjectBatchFor(final ObjectArrayList listeners,
			final int row, final Object[] oldval, final Object[] newval,
			final int length, final String useCode) throws SQLException {
		if (!active)
			return;

		// The old row is loaded and its keys removed before the new row is loaded and its keys
		// inserted. In the reverse order, evaluation would see the new values and the stale old
		// key would stay in the index.
		applyObjects(row, oldval);
		for (int i = 0; i < listeners.size(); i++) {
			final IndexBase listener = (IndexBase) this.listeners
					.get(i);
			listener.removeKey(Converter.evaluate(listener.getExpression(),
					length, useCode), row, useCode);
		}
		applyObjects(row, newval);
		for (int i = 0; i < listeners.size(); i++) {
			final IndexBase listener = (IndexBase) this.listeners
					.get(i);
			listener.insertKey(Converter.evaluate(listener.getExpression(),
					length, useCode), row, useCode);
		}
	}

	/**
	 * Alter a row after it has been updated
	 */
	@Override
	public synchronized void processByteBatchFor(final ObjectArrayList listeners,
			final int row, final byte[] oldval, final int oldOff,
			final int oldLen, final byte[] newval, final int newOff,
			final int newLen, final int total, final String useCode)
			throws SQLException {
		if (!active)
			return;

		// Same remove-then-insert order as processObjectBatchFor, with the column-dependency skip
		// applied on both passes.
		applyBytes(row, oldval, oldOff, oldLen);
		for (int i = 0; i < listeners.size(); i++) {
			final IndexBase listener = (IndexBase) this.listeners
					.get(i);
			if ((listener instanceof TempIndex)
					&& (((TempIndex) listener).delegate.columns != null)
					&& !Converter.dependsOn(
						((TempIndex) listener).delegate.columns, total, useCode))
				continue; // don't update if the column isn't included in this
							// index
			else
				listener.removeKey(Converter
						.evaluate(listener
								.getExpression(),
								total, useCode), row, useCode);
		}
		applyBytes(row, newval, newOff, newLen);
		for (int i = 0; i < listeners.size(); i++) {
			final IndexBase listener = (IndexBase) this.listeners
					.get(i);
			if ((listener instanceof TempIndex)
					&& (((TempIndex) listener).delegate.columns != null)
					&& !Converter.dependsOn(
						((TempIndex) listener).delegate.columns, total, useCode))
				continue; // don't update if the column isn't included in this
							// index
			else
				listener.insertKey(Converter.evaluate(listener
						.getExpression(), total, useCode),
						row, useCode);
		}
	}

	/**
	 * Fill the index on first use, then search it
	 *
	 * @exception java.sql.SQLException
	 *                if an exception occurs
	 */
	public synchronized void dispatchListener(final IndexBase listener,
			final KeyVisitor visitor, final Expression op, final Object[] value,
			final ColumnContext length, final String useCode,
			final boolean build) throws SQLException {
		// Double-checked fill: the outer test avoids locking the listener once it is filled, and
		// the inner test stops a second thread that waited on the lock from filling it again.
		if (!listener.populated) {
			synchronized (listener) {
				if (!listener.populated) {
					// The flag is set before filling starts, so another call on this listener made
					// during the fill treats it as already filled.
					listener.populated = true;
					// Only an IndexCursor receives the caller's build flag; populateListener
					// narrows it further by the expression's evaluation mode.
					if (listener instanceof IndexCursor)
						populateListener(listener, length,
								useCode, build);
					else
						populateListener(listener,
								length, useCode, false);
				}
			}
		}
		// Set only after a fill, which turns on change tracking for every attached index, not just
		// this one.
		active = true;
		listener.search(visitor, op, value,
				length.id);
	}

	/**
	 * Fill the index on first use, then look up a value in it
	 *
	 * @exception java.sql.SQLException
	 *                if an exception occurs
	 */
	protected synchronized int evaluateListener(final IndexBase listener,
			final Object value, final ColumnContext length, final String useCode)
			throws SQLException {
		// Same lazy fill as dispatchListener, but range building is never requested for a
		// single-value lookup.
		if (!listener.populated) {
			synchronized (listener) {
				if (!listener.populated) {
					listener.populated = true;
					populateListener(listener,
							length, useCode, false);
				}
			}
		}
		active = true;
		// The lookup returns an int from the index for the given value.
		return listener.lookup(value, useCode);
	}

	/**
	 * Set a temporary row cursor that stores its current row in the byte
	 * buffer
	 */
	protected void applyBytes(final int row, final byte[] value, final int off,
			final int len) throws SQLException {
		// The handler is the one current-row slot shared by every key evaluation, so loading a row
		// is done under its lock.
		synchronized (handler) {
			switch (kind) {
			case KIND_BLOB:
			case KIND_REF:
				((RowCursor) handler).setRow(row, value, off, len);
				break;

			case KIND_CLOB:
			case KIND_STREAM:
				// With off 0 the array is handed over whole and len is not applied. Otherwise the
				// range is cut out first; for example off 8 and len 20 passes
				// ArrayUtils.subArray(value, 8, 20).
				if (off == 0)
					((ClobHandler) handler).setRowData(row, value);
				else
					((ClobHandler) handler)
							.setRowData(row, ArrayUtils.subArray(value, off, len));
				break;

			// ARRAY, STRUCT and OTHER sources are row-of-objects sources and ignore byte rows.
			default:
				break;
			}
		}
	}

	/**
	 * Set a temporary row cursor that stores its current row in the object
	 * array
	 */
	protected void applyObjects(final int row, final Object[] value)
			throws SQLException {
		synchronized (handler) {
			switch (kind) {
			case KIND_ARRAY:
			case KIND_OTHER:
				((ArrayHandler) handler).setValues(row, value);
				break;

			case KIND_STRUCT:
				((RowValues) handler).setValues(row, value);
				break;

			// BLOB, CLOB, REF and STREAM sources ignore object rows here.
			default:
				break;
			}
		}
	}

	/**
	 * Preload the index with key information for the selected rows
	 */
	protected void populateListener(final IndexBase listener,
			final ColumnContext length, final String useCode, boolean build)
			throws SQLException {
		BlobCursor row;
		StructSource table;
		Object key;
		byte[] encoded;
		ByteRowSet rows;
		ClobSource lob;
		BlobSource b;
		OffsetRowBuffer excluded;
		RowLockingTable t;

		// Range building survives only for an IndexCursor whose expression reports evaluation mode
		// 1; in that case keys go through addRange instead of insertKey.
		if (build)
			build = ((listener instanceof IndexCursor) && (Converter.evaluationMode(
					listener.getExpression(), length.id) == 1));
		switch (kind) {
		case KIND_BLOB:

			b = (BlobSource) target;
			// A cursor sized for exactly one row, reused for each row read.
			row = new BlobCursor(1, b.getRowLength(), b.getBlobLength());
			// Initial row count read with the false flag; the loop bound is re-read when the loop
			// reaches it.
			int last = b.fetchRows(false, length.connection);

			if (listener instanceof IndexCursor) {
				final IndexCursor temp = (IndexCursor) listener;
				for (int i = startRow; i <= last; i++) {
					// At the last known row the count is refreshed with the true flag. Because the
					// loop tests i <= last each time, a larger count extends the loop; for
					// example, with startRow 1 and last 3, the refresh at i = 3 returning 5 lets
					// rows 4 and 5 be read.
					if (i + 1 > last)
						last = b.fetchRows(true, length.connection);
					// A read returning 0 means no row at that number; no key is added and the loop
					// moves on.
					if (b.readRows(null, i, 1, row,
							0) > 0) { // populate the index if the row exists
						applyBytes(i, row.data, 0, row.lengths[0]);
						key = Converter.evaluate(listener.getExpression(),
								length.id, useCode);
						if (build)
							temp.addRange(key, i, useCode, last);
						else
							listener.insertKey(key, i, useCode);
					}
				}
			} else {
				final IndexFile index = ((TempIndex) listener).delegate;
				final int[] comparers = CodecTables.comparers;
				// Each sort record is the encoded key followed by a 4-byte row number; an
				// index.length of 12 gives a 16-byte buffer.
				final byte[] buf = new byte[index.length + 4];

				// Collects the records so they can be handed to the B-tree in one bulk load; the
				// first argument is chosen by index.type.
				final RecordSource source = new RecordSource(
						(index.type == 1) ? 98
								: 95, buf.length, index.length,
						4, comparers, null, new EmptyString(""),
						length);
				try {
				for (int i = startRow; i <= last; i++) {
					if (i + 1 > last)
						last = b.fetchRows(true, length.connection);
					if (b.readRows(null, i, 1, row,
							0) > 0) { // populate the index if the row exists
						applyBytes(i, row.data, 0, row.lengths[0]);
						encoded = index.encodeKey(Converter.evaluate(
								listener.getExpression(), length.id, useCode), useCode);
						System.arraycopy(encoded, 0, buf, 0, encoded.length);
						// The row number is written directly after the encoded key, so the index
						// can return the row for a key.
						ByteCodec.writeInt(i, buf, encoded.length, 4);
						source.add(buf, length.id, useCode);
					}
				}
				// The source is completed before its count is read and before it is loaded.
				source.complete(length.id, useCode);
				// With no rows collected, the B-tree is not loaded and finishInit is not called.
				if (source.count() > 0) {
					index.flushCache();
					index.getBTree().load(
							source);
					((TempIndex) listener).finishInit(useCode);
				}
				} finally {
				// In this branch the record source is released even when a read or load throws.
				source.release();
				}
				row = null;
			}
			break;

		case KIND_CLOB:
			lob = (ClobSource) target;
			rows = lob.createRowSet(1);
			// The CLOB fill walks row keys starting from the key after firstKey rather than
			// counting from startRow; rowNumber turns each key into the row number stored in the
			// index.
			rows.keys[0] = lob.nextKey(lob.firstKey(), 1);
			if (listener instanceof IndexCursor) {
				while (lob.readNext(null, rows.keys[0], rows, 1, 0)) {
					final int i = lob.rowNumber(rows.keys[0]);
					((ClobHandler) this.handler).setRowSet(i, rows);
					listener.insertKey(Converter.evaluate(
							listener.getExpression(), length.id, useCode), i,
							useCode);
					// The key is advanced only after the current row is indexed; readNext
					// returning false ends the walk.
					rows.keys[0] = lob.nextKey(rows.keys[0], 1);
				}
			} else {
				final IndexFile index = ((TempIndex) listener).delegate;
				final int[] comparers = CodecTables.comparers;
				final byte[] buf = new byte[index.length + 4];

				final RecordSource source = new RecordSource(
						(index.type == 1) ? 98
								: 95, buf.length, index.length,
						4, comparers, null, new EmptyString(""),
						length);
				while (lob.readNext(null, rows.keys[0], rows, 1, 0)) {
					final int i = lob.rowNumber(rows.keys[0]);
					((ClobHandler) this.handler).setRowSet(i, rows);
					encoded = index.encodeKey(Converter.evaluate(
							listener.getExpression(), length.id, useCode), useCode);
					System.arraycopy(encoded, 0, buf, 0, encoded.length);
					ByteCodec.writeInt(i, buf, encoded.length, 4);
					source.add(buf, length.id, useCode);
					rows.keys[0] = lob.nextKey(rows.keys[0], 1);
				}
				source.complete(length.id, useCode);
				if (source.count() > 0) {
					index.flushCache();
					index.getBTree().load(
							source);
					((TempIndex) listener).finishInit(useCode);
				}
				source.release();
			}
			break;

		case KIND_ARRAY:
			t = (RowLockingTable) target;
			// A one-row object buffer reused for each row, in the same refresh-at-end loop as the
			// BLOB fill.
			excluded = new OffsetRowBuffer(1, t.getRowLength());
			last = t.fetchRows(false, length.connection);

			if (listener instanceof IndexCursor) {
				final IndexCursor temp = (IndexCursor) listener;
				for (int i = startRow; i <= last; i++) {
					if (i + 1 > last)
						last = t.fetchRows(true, length.connection);
					if (t.readRows(null, i, 1,
							excluded, 0) > 0) { // populate the index if the row exists
						// The object row is loaded into the ArrayHandler before the expression is
						// evaluated.
						applyObjects(i, excluded.values[0]);
						key = Converter.evaluate(listener.getExpression(),
								length.id, useCode);
						if (build)
							temp.addRange(key, i, useCode, last);
						else
							listener.insertKey(key, i, useCode);
					}
				}
			} else {
				final IndexFile index = ((TempIndex) listener).delegate;
				final int[] comparers = CodecTables.comparers;
				final byte[] buf = new byte[index.length + 4];

				final RecordSource source = new RecordSource(
						(index.type == 1) ? 98
								: 95, buf.length, index.length,
						4, comparers, null, new EmptyString(""),
						length);
				for (int i = startRow; i <= last; i++) {
					if (i + 1 > last)
						last = t.fetchRows(true, length.connection);
					if (t.readRows(null, i, 1,
							excluded, 0) > 0) { // populate the index if the row exists
						applyObjects(i, excluded.values[0]);
						encoded = index.encodeKey(Converter.evaluate(
								listener.getExpression(), length.id, useCode), useCode);
						System.arraycopy(encoded, 0, buf, 0, encoded.length);
						ByteCodec.writeInt(i, buf, encoded.length, 4);
						source.add(buf, length.id, useCode);
					}
				}
				source.complete(length.id, useCode);
				if (source.count() > 0) {
					index.flushCache();
					index.getBTree().load(
							source);
					((TempIndex) listener).finishInit(useCode);
				}
				source.release();
				excluded = null;
			}
			break;

		case KIND_STRUCT:
			table = (StructSource) target;
			// Stays null unless the index expression is a plain binding to a column of this table.
			Column field = null;

			Column[] fields;
			fields = new Column[table.getColumnCount()];
			Object[] headers;
			headers = new Object[fields.length];
			for (int col = 0; col < fields.length; col++)
				fields[col] = table.getColumn(col);
			// When the expression is just one column, its value is read straight from the table
			// and the handler is left untouched.
			if ((listener.getExpression() instanceof ColumnBinding)
					&& (((ColumnBinding) listener.getExpression())
							.getTarget() instanceof Column))
				field = (Column) ((ColumnBinding) listener.getExpression())
						.getTarget();
			// The table is rewound so that fetchNext starts at its first row. Rows are then
			// numbered by position: the n-th fetched row gets startRow + n - 1.
			last = table.countRows(true);
			table.rewind();
			if (listener instanceof IndexCursor) {
				final IndexCursor temp = (IndexCursor) listener;
				for (int i = startRow; i <= last; i++) {
					if (i + 1 > last)
						last = table.countRows(true);
					// Running out of rows ends the fill even if the counted last row was not
					// reached.
					if (!table.fetchNext(1)) {
						break;
					} else {
						// All column values are gathered into the reused headers array and loaded
						// as one object row.
						if (field == null) {
							for (int col = 0; col < fields.length; col++)
								headers[col] = table.getValue(
										fields[col], length.id, useCode);
							applyObjects(i, headers);
							key = Converter.evaluate(
									listener.getExpression(), length.id, useCode);
						} else {
							key = table.getValue(field, length.id, useCode);
						}
						if (build)
							temp.addRange(key, i, useCode, last);
						else
							listener.insertKey(key, i, useCode);
					}
				}
			} else {
				final IndexFile index = ((TempIndex) listener).delegate;
				final int[] comparers = CodecTables.comparers;
				final byte[] buf = new byte[index.length + 4];

				final RecordSource source = new RecordSource(
						(index.type == 1) ? 98
								: 95, buf.length, index.length,
						4, comparers, null, new EmptyString(""),
						length);
				for (int i = startRow; i <= last; i++) {
					if (i + 1 > last)
						last = table.countRows(true);
					if (!table.fetchNext(1)) {
						break;
					} else {
						if (field == null) {
							for (int col = 0; col < fields.length; col++)
								headers[col] = table.getValue(
										fields[col], length.id, useCode);
							applyObjects(i, headers);
							key = Converter.evaluate(
									listener.getExpression(), length.id, useCode);
						} else {
							key = table.getValue(field, length.id, useCode);
						}
						encoded = index.encodeKey(key, useCode);
						System.arraycopy(encoded, 0, buf, 0, encoded.length);
						ByteCodec.writeInt(i, buf, encoded.length, 4);
						source.add(buf, length.id, useCode);
					}
				}
				source.complete(length.id, useCode);
				if (source.count() > 0) {
					index.flushCache();
					index.getBTree().load(
							source);
					((TempIndex) listener).finishInit(useCode);
				}
				source.release();
			}
			break;

		// For REF, STREAM and OTHER sources the source object fills the index itself.
		case KIND_REF:
			((DuplicateChecker) target).populate(listener);
			break;

		case KIND_STREAM:
			((RecordTable) target).writeChanges(listener);
			break;

		case KIND_OTHER:
			((ObjectWriter) target).populate(listener);
			break;

		default:
			break;
		}
	}

	/**
	 * Register a new temporary index with the value and cache objects. Small
	 * indexes are kept in memory, larger ones in a temporary index file.
	 *
	 * @param target
	 *            the table to index
	 * @param useCode
	 *            the index name
	 * @param temp
	 *            the indexed expression and its column context
	 * @param off
	 *            the row before the first row to index
	 * @exception java.sql.SQLException
	 *                if an exception occurs
	 */
	protected static void registerTemporaryIndex(final Object target,
			final String useCode, final Object[] temp, final int off)
			throws SQLException {
		Column column;

		int len = 0;
		IndexBase helper = null;
		// The caller passes the expression at index 0 and its ColumnContext at index 1.
		final Object value = temp[0];
		final ColumnContext length = (ColumnContext) temp[1];

		if ((value instanceof ColumnBinding)
				&& (((ColumnBinding) value).getTarget() instanceof Column)) {
			column = (Column) ((ColumnBinding) value).getTarget();
			boolean indexable = false;
			// Only the listed column type codes can get an index, each with its own size limit;
			// any other type gets none.
			switch (column.getType()) {
			case -7:
			case -6:
			case -5:
			case -3:
			case -2:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 12:
			case 16:
			case 91:
			case 92:
			case 93:
			case 1112:
			case 1116:
				// For example, a column of size 40 of one of these types qualifies, while size 100
				// does not.
				if (column.getSize() <= ParamBatchStatement.MAX_SMALL_SIZE) {
					indexable = true;
				}
				break;

			case -1:
				// Type -1 columns need a size from 5 to 32; size 4 or size 40 is rejected.
				if ((column.getSize() > 4)
						&& (column.getSize() <= ParamBatchStatement.MAX_MEDIUM_SIZE)) {
					indexable = true;
				}
				break;

			case 2000:
				// Type 2000 columns qualify only on a RowLockingTable, with no size check.
				indexable = (!(target instanceof RowLockingTable) ? false : true);
				break;

			default:
				break;
			}
			if (indexable) {
				// Locking the source makes manager creation and the duplicate-name test happen
				// once per source at a time.
				synchronized (target) {
					if (target instanceof StructSource) {
						if (((StructSource) target).indexManager == null)
							((StructSource) target).indexManager = new ParamBatchStatement(
									target, off);
					} else {
						if (((BaseTable) target).cursor == null)
							((BaseTable) target).cursor = new ParamBatchStatement(
									target, off);
					}
					// A name that is already registered ends the call, leaving the existing index
					// in place.
					if (((target instanceof StructSource) ? ((StructSource) target).indexNames
							: ((BaseTable) target).cacheRef).indexOf(useCode) >= 0) // we have an index with this name
						return;
					final String idx = column.getName();

					final ColumnBinding binding = new ColumnBinding(idx);
					// The row count sets the size estimate, read from countRows for a QueryNode
					// and from fetchRows otherwise.
					len = (target instanceof QueryNode) ? ((QueryNode) target)
							.countRows(false)
							: ((BaseTable) target).fetchRows(false,
									length.connection);
					// Estimated size is rows times column size. For example, 1000 rows of size 64
					// gives 64000, below 0x40000 (262144), so the index is kept in memory; 5000
					// rows of size 64 gives 320000 and goes to a TempIndex file.
					if ((len * column.getSize()) < 0x40000)
						helper = new IndexCursor(binding);
					else {
						final String tableName = (target instanceof QueryNode) ? length.tableName
								: ((BaseTable) target).tableName;

						helper = new TempIndex(idx, binding, value, length, tableName);
					}
				}
			}
		} else if (value instanceof Dispatcher) { // index only narrow expressions
			final Dispatcher scalar = (Dispatcher) value;
			int width;

			try {
				width = scalar.getWidth(length.id);
				// Expressions wider than 128, or whose width cannot be found, get no index at all.
				if (width > 128)
					return;
			} catch (final SQLException ex) { // don't even bother with a
												// temporary index
				return;
			}
			synchronized (target) {
				if (target instanceof StructSource) {
					if (((StructSource) target).indexManager == null)
						((StructSource) target).indexManager = new ParamBatchStatement(
								target, off);
				} else {
					if (((BaseTable) target).cursor == null)
						((BaseTable) target).cursor = new ParamBatchStatement(
								target, off);
				}
				if (((target instanceof StructSource) ? ((StructSource) target).indexNames
						: ((BaseTable) target).cacheRef).indexOf(useCode) >= 0) // we have an index with this name
					return;
				final String idx = scalar.toString();

				final String tableName = (target instanceof QueryNode) ? length.tableName
						: ((BaseTable) target).tableName;

				final Object key = Converter.toExpression(scalar);
				len = (target instanceof QueryNode) ? ((QueryNode) target)
						.countRows(false) : ((BaseTable) target).fetchRows(false,
						length.connection);
				// A file is used only when rows times width reaches 0x80000 (524288), and at width
				// exactly 128 the row count must also reach 0x4000. For example, 5000 rows at
				// width 128 gives 640000 but stays in memory; 10000 rows at width 64 gives 640000
				// and goes to a file.
				if (((len * width) >= 0x80000)
						&& ((width != 128) || (len >= 0x4000)))
					helper = new TempIndex(idx, key, value, length, tableName);
				else
					helper = new IndexCursor(key);
			}
		}
		// The index is bound through the manager's handler so that its expression evaluates
		// against that shared row slot.
		if (helper != null) { // bind the new index to the table
			try {
				if (target instanceof StructSource) {
					QueryExecutor.bindIndexExpressions(
							((StructSource) target).indexManager.handler, target,
							"temporary index",
							((StructSource) target).indexManager, helper,
							helper.getExpression(), null);
				} else {
					QueryExecutor.bindIndexExpressions(
							((BaseTable) target).cursor.handler, target,
							"temporary index", ((BaseTable) target).cursor,
							helper, helper.getExpression(), null);
				}
			} catch (final SQLException sqx) {
				// A binding failure clears the new index and returns before it is attached or
				// named.
				helper.clear(); // detach the temporary index
				return;
			}
			ObjectArrayList indexes = new ObjectArrayList(5);

			if (target instanceof StructSource) {
				((StructSource) target).indexManager.listeners
						.add(helper);
				synchronized (((StructSource) target).indexNames) {
					// The existing index array is copied into a new list, and the stored array is
					// replaced rather than changed in place.
					if (((StructSource) target).tempIndexes != null) {
						indexes.addAll(((StructSource) target).tempIndexes,
								0);
					}
					// associate the name with the position of the new index
					((StructSource) target).indexNames.put(useCode,
							indexes.size());
					indexes.add(helper);
					((StructSource) target).tempIndexes = indexes.toArray();
				}
			} else {
				((BaseTable) target).cursor.listeners
						.add(helper);
				synchronized (((BaseTable) target).cacheRef) {
					// A BaseTable keeps its names in cacheRef and its index array in rowBuffer, in
					// the same scheme as indexNames and tempIndexes above.
					if (((BaseTable) target).rowBuffer != null) {
						indexes.addAll(
								((BaseTable) target).rowBuffer, 0);
					}
					// associate the name with the position of the new index
					((BaseTable) target).cacheRef.put(useCode,
							indexes.size());
					indexes.add(helper);
					((BaseTable) target).rowBuffer = indexes.toArray();
				}
			}
		}
	}
}
