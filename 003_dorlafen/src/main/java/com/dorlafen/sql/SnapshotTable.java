package com.dorlafen.sql;

import com.dorlafen.global.ByteCursor;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.LongList;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Table read through a WorkQueue snapshot once handle sets one. Without a snapshot every method
 * defers to BaseTable.
 */
public class SnapshotTable extends CachedTable implements Callback {
	private WorkQueue snapshot;

	public SnapshotTable(ConnectionContext cursor, String name, QualifiedName catalog,
			int lockMode, Session session) {
		super(cursor, name, catalog, lockMode, session);
	}

	public void accept(ExprUtils visitor) {
		super.accept(visitor);
		visitor.visitSnapshot(this);
	}

	public void handle(WorkQueue snapshot) {
		this.snapshot = snapshot;
	}

	protected long computeTimestamp(boolean startWrite) throws SQLException {
		if (this.snapshot == null)
			return super.computeTimestamp(startWrite);

		// The timestamp is the queue id, the same bound used to drop newer rows.
		return this.snapshot.getQueueId();
	}

	/**
	 * Not ready while the queue still holds entries.
	 */
	protected boolean isSnapshotReady() {
		return super.isSnapshotReady()
				&& (this.snapshot == null || this.snapshot.isEmpty());
	}

	protected ValueSource selectRows(ValueSource row2ids, StateBuffer stack,
			Condition condition, String alias) throws SQLException {
		if (this.snapshot != null && !this.snapshot.isEmpty()) {
			LongList flatmap = new LongList(row2ids.getCapacity());
			// removed stays true only if no id was dropped and no pending entry was added. In that
			// case the original row set passes on unchanged.
			boolean removed = true;
			ByteCursor cursor = new ByteCursor();
			row2ids.reset(cursor);

			while (row2ids.advance(cursor)) {
				long rowId = row2ids.currentValue(cursor);

				// Ids above the queue id, or ids with an entry in index, are left out.
				if (rowId > this.snapshot.getQueueId()) {
					removed = false;
					continue;
				}

				if ((SnapshotEntry) this.snapshot.index
						.get(ValueConverter.toKey(rowId)) != null) {
					removed = false;
					continue;
				}

				flatmap.add(rowId);
			}

			// Pending entries whose row is not in the database are pushed on stack. Their key is
			// added when condition holds.
			for (int i = 0; i < this.snapshot.pending.size(); i++) {
				SnapshotEntry value = (SnapshotEntry) this.snapshot.pending.get2(i);

				if (!getDatabase().hasRow(value.rowId)) {
					stack.add(value);

					if (ExprUtils.evaluate(condition,
							getCursor(), alias)) {
						removed = false;
						flatmap.add(value.key);
					}
				}
			}

			if (!removed)
				row2ids = new RowSet(row2ids.name, flatmap, row2ids.type);
		}

		return super.selectRows(row2ids, stack, condition, alias);
	}

	protected void excludeNewerRows(StateBuffer stack) throws SQLException {
		if (this.snapshot != null && !this.snapshot.isEmpty()) {
			boolean[] flatmap = null;

			for (int i = 0; i < stack.getPosition(); i++) {
				Object key = stack.getValueAt(i);
				SnapshotEntry value = (SnapshotEntry) this.snapshot.index.get(key);

				// A key with an index entry is replaced by that entry's row id before the offset
				// check.
				if (value != null)
					stack.putAt(i, value.rowId);

				if (stack.getOffset(i) > this.snapshot.getQueueId()) {
					// Allocated only once a newer row is found. Marked slots are removed by
					// compacting in place, keeping order. With four slots and slots 1 and 3
					// marked, slots 0 and 2 end up at 0 and 1, and position becomes 2.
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

		super.excludeNewerRows(stack);
	}

	public Object getValueAt(long id, BinaryValue row) throws SQLException {
		if (this.snapshot != null && !this.snapshot.isEmpty()) {
			SnapshotEntry value = (SnapshotEntry) this.snapshot.index.get(ValueConverter
					.toKey(id));

			// An id with an index entry is read through the entry's row id.
			if (value != null)
				row.setValue(value.rowId);
		}

		return super.getValueAt(id, row);
	}

	public void releaseSnapshot() {
		super.releaseSnapshot();

		// The waiter is notified before the snapshot is dropped. Listener removal errors are
		// ignored, and a second call does nothing more here.
		if (this.snapshot != null) {
			this.snapshot.notifyWaiter(this);
			this.snapshot = null;

			try {
				getDatabase().removeListener(this);
			} catch (SQLException e) {
			}
		}
	}

	public void cancelSnapshot() {
		super.cancelSnapshot();

		if (this.snapshot != null) {
			this.snapshot.notifyWaiter(this);
			this.snapshot = null;

			try {
				getDatabase().removeListener(this);
			} catch (SQLException e) {
			}
		}
	}
}
