package com.dorlafen.sql;

import com.dorlafen.global.AbstractValueList;

/**
 * The name the 004 files (connection, metadata, tables) give UpdatableResultSet: a result set over
 * rows held in memory, such as the rows of a metadata call or of a table defined in memory.
 */
public class MetaResultSet extends UpdatableResultSet {

	/**
	 * Rows with the given columns; strings are encoded with encoding.
	 */
	public MetaResultSet(ColumnMeta[] columns, AbstractValueList rows, String encoding) {
		super(columns, rows, encoding);
	}

	/**
	 * A named, updatable result set over the rows (a table defined in memory).
	 */
	public MetaResultSet(String name, ColumnMeta[] columns, AbstractValueList rows) {
		super(name, columns, rows);
	}

	/**
	 * A new result set over the same columns and rows.
	 */
	public MetaResultSet(MetaResultSet source) {
		super(source);
	}
}
