/*
 * Result set over one column of a subquery: initFrom binds the column metadata and picks the
 * subquery result at columnIndex, which openResultSet later returns.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A "column" from a sub-query.
 */
class ColumnResultSet extends ResultSetBase {
	/* the column index of the subquery */
	protected int columnIndex;

	private SubqueryResult resultSetRef;

	protected ColumnResultSet(int col, BindContext rc) {
		super("", rc);
		this.columnIndex = col;
	}

	protected ResultSet openResultSet() throws SQLException {
		return resultSetRef.resultSet;
	}

	protected void initFrom(ResultMeta columns, String qualifier) {
		super.setColumns(columns.columnList, false, qualifier);
		// initFrom must run before openResultSet; otherwise resultSetRef is still null when
		// openResultSet reads it.
		resultSetRef = columns.subqueries.results[this.columnIndex];
	}

	protected void close(int cancelMode) throws SQLException {
		super.close(cancelMode);
	}
}
