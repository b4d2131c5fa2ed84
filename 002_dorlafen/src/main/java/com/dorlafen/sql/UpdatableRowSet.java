package com.dorlafen.sql;

import com.dorlafen.sql.common.AbstractSession;

import java.sql.SQLException;

public class UpdatableRowSet extends TransactionLog {
	public UpdatableRowSet(AbstractSession conn) {
		super(conn);
	}

	/* applies the update and moves pending changes of the same column to the new column index */
	public void propagateUpdate(int col, Query node) throws SQLException {
		this.addPendingStatement((AbstractTypedValue) node);
		((ObjectWriter) node.parent).updateColumn(col, node);
		// Pending changes on the same parent that still point at col are moved to
		// node.columnIndex, so they apply to the new column.
		for (int i = 0; i < this.changes.size(); i++) {
			Query old = (Query) this.changes.get(i);
			if (old.columnIndex == col && old.parent == node.parent) {
				old.columnIndex = node.columnIndex;
			}
		}
	}
}
