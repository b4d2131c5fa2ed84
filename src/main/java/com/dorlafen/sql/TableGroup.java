package com.dorlafen.sql;

import java.util.Vector;

/**
 * The open cursors of a connection that share one table handle (BaseConnection.groupStatements).
 */
class TableGroup {

	/** The table handle the cursors read. */
	final AbstractTable table;

	/** The cursors (AbstractCursor) on table, in the order they were met. */
	final Vector statements = new Vector();

	TableGroup(AbstractTable table) {
		this.table = table;
	}
}
