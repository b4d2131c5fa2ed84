/*
 * Filters reads through a WorkQueue that the registered handle delivers through handle. While that
 * snapshot holds entries, row ids above its queue id are dropped, ids that have an index entry are
 * remapped or dropped, and pending rows past the engine's end that match the condition are added.
 * Dropping the snapshot notifies its waiter and registers again for the next one.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCursor;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Table read through a WorkQueue snapshot once handle sets one. Without a snapshot every method
 * defers to MemoryTable, which keeps the transaction's deferred changes (the tables cast the
 * cursor of isolation 4 and 8 to it, as for 2).
 */
public class SnapshotTable extends MemoryTable implements Callback {
	/**
	 * Null when there is no snapshot. handle sets it, and releaseSnapshot or cancelSnapshot clear
	 * it.
	 */
	private WorkQueue snapshot;

	public SnapshotTable(ConnectionContext cursor, String name, QualifiedName catalog,
			int lockMode, Session session) {
		super(cursor, name, catalog, lockMode, session);
	}

	public void setHandle(AbstractTable visitor) {
		super.setHandle(visitor);
		// Registration is what lets the handle later deliver a snapshot through handle.
		visitor.registerCursor(this);
	}

	public void handle(WorkQueue snapshot) {
		this.snapshot = snapshot;
	}

	protected long computeTimestamp(boolean startWrite) throws SQLException {
		if (this.snapshot == null)
			return super.countRows(startWrite);

		return this.snapshot.getQueueId();
	}

	/**
	 * True when there is no snapshot or it holds nothing, so the callers below take their plain
	 * super paths.
	 */
	protected boolean isSnapshotReady() {
		return (this.snapshot == null || this.snapshot.isEmpty());
	}

	/**
	 * removed stays true only when every row is kept and no pending row is added, and then the
	 * original source is returned unchanged. For example, with queue id 100, row 105 is skipped,
	 * and row 90 is skipped too if the index has an entry for it.
	 */
	protected ValueSource selectRows(ValueSource row2ids, StateBuffer stack,
			Condition condition, String alias) throws SQLException {
		if (this.snapshot != null && !this.snapshot.isEmpty()) {
			LongList flatmap = new LongList(row2ids.getCapacity());
			boolean removed = true;
			ByteCursor cursor = new ByteCursor();
			row2ids.reset(cursor);

			while (row2ids.advance(cursor)) {
				long rowId = row2ids.currentValue(cursor);

				if (rowId > this.snapshot.getQueueId()) {
					removed = false;
					continue;
				}

				if ((IndexedRow) this.snapshot.index
						.get(ValueConverter.toKey(rowId)) != null) {
					removed = false;
					continue;
				}

				flatmap.add(rowId);
			}

			// The stack is cut to a single slot, so each pending row placed at 0 can be tested
			// against the condition.
			stack.setCount(0);
			stack.setPosition(1);
			for (int i = 0; i < this.snapshot.pending.size(); i++) {
				IndexedRow value = (IndexedRow) this.snapshot.pending.get2(i);

				if (getEngine().isBeyondEnd(value.rowId, getDescriptor())) {
					stack.putAt(0, value);

					if (AbstractTable.matches(condition,
							getTableDesc(), alias)) {
						removed = false;
						flatmap.add(value.rowId);
					}
				}
			}

			// The replacement RowSet keeps the source's name and type.
			if (!removed)
				row2ids = new RowSet(row2ids.name, flatmap, row2ids.type);
		}

		return row2ids;
	}

	protected void excludeNewerRows(StateBuffer stack) throws SQLException {
		if (this.snapshot != null && !this.snapshot.isEmpty()) {
			boolean[] flatmap = null;

			// The first pass maps each stacked key through the index to its row id and marks
			// entries whose offset passes the queue id. The second pass moves unmarked entries
			// forward in order. For example, with three entries and the middle one marked, entries
			// 0 and 2 become 0 and 1, and the position becomes 2.
			for (int i = 0; i < stack.getPosition(); i++) {
				Object key = stack.getValueAt(i);
				IndexedRow value = (IndexedRow) this.snapshot.index.get(key);

				if (value != null)
					stack.putAt(i, value.rowId);

				if (stack.getOffset(i) > this.snapshot.getQueueId()) {
					if (flatmap == null)
						flatmap = new boolean[stack.getPosition()];

					flatmap[i] = true;
				}
			}

			if (flatmap != null) {
				int k = 0;

				for (int i = 0; i < stack.getPosition(); i++)
					if (!flatmap[i]) {
						if (k != i)
							stack.putAt(k, stack.getAt(i));

						k++;
					}

				stack.setPosition(k);
			}
		}

	}

	/**
	 * The id is remapped through the snapshot index before the row is read.
	 */
	public Object getValueAt(long id, BinaryValue row) throws SQLException {
		if (this.snapshot != null && !this.snapshot.isEmpty()) {
			IndexedRow value = (IndexedRow) this.snapshot.index.get(ValueConverter
					.toKey(id));

			if (value != null)
				id = value.rowId;
		}

		return readRow(id, row);
	}

	/* CachedTable's (AbstractCursor's) names for the members above. */

	public long countRows(boolean rowId) throws SQLException {
		// Without a snapshot this is the parent's count, and with one it is the queue id.
		return computeTimestamp(rowId);
	}

	/** The rows of a condition as the snapshot saw them (selectRows over the table's rows). */
	protected ValueSource createCursor(StateBuffer stack, Condition condition) throws SQLException {
		return selectRows(super.createCursor(stack, condition), stack, condition, name);
	}

	/** While the snapshot holds changes, a key lookup goes through createCursor for each key part. */
	protected AbstractCursorBase createCursorWithParams(StateBuffer stack, Object[] keyParts,
			int[] keyIndexes) throws SQLException {
		if (isSnapshotReady())
			return super.createCursorWithParams(stack, keyParts, keyIndexes);
		// The first key part's condition supplies the group and limit. Further parts are combined
		// one by one, and the loop stops early once no rows remain.
		Condition first = (Condition) keyParts[keyIndexes[0]];
		ValueSource rows = createCursor(stack, first);
		for (int i = 1; i < keyIndexes.length && rows.size() != 0; i++)
			rows = QueryCompiler.combine((String) null, first.group, rows,
					createCursor(stack, (Condition) keyParts[keyIndexes[i]]));
		return rows.toResult(first.limit);
	}

	/** Rows loaded from the table drop those newer than the snapshot (while it holds changes). */
	protected boolean loadRow(long pos, StateBuffer stack, int type) throws SQLException {
		boolean found = super.loadRow(pos, stack, type);
		if (found && !isSnapshotReady()) {
			excludeNewerRows(stack);
			// If every loaded entry was newer than the snapshot, the row counts as not found.
			found = stack.getPosition() > 0;
		}
		return found;
	}

	public void resetCursor() {
		releaseSnapshot();
	}

	public void invalidateCursor() {
		cancelSnapshot();
	}

	/**
	 * Resets the parent cursor, notifies the snapshot's waiter and then registers again through
	 * openHandle. An SQLException during registration is ignored. cancelSnapshot takes the same
	 * steps.
	 */
	public void releaseSnapshot() {
		super.resetCursor();

		if (this.snapshot != null) {
			this.snapshot.notifyWaiter(this);
			this.snapshot = null;

			try {
				openHandle().registerCursor(this);
			} catch (SQLException e) {
			}
		}
	}

	public void cancelSnapshot() {
		super.resetCursor();

		if (this.snapshot != null) {
			this.snapshot.notifyWaiter(this);
			this.snapshot = null;

			try {
				openHandle().registerCursor(this);
			} catch (SQLException e) {
			}
		}
	}
}
