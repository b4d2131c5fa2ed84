package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * 数据内容源。
 */
abstract class AbstractRowSource extends AbstractCursorBase {
	/**
	 * Both arguments go unchanged to AbstractCursorBase.
	 */
	protected AbstractRowSource(boolean shared, int columnType) {
		super(shared, columnType);
	}
	
	protected abstract void setListener(AbstractValueCodec listener);

	protected abstract Object[] fetchRow() throws SQLException;

	protected abstract int applyRow(Object[] vector, DatabaseMetaBase node) throws SQLException;

	/** Adds the current row of the cursor (its row id) to the list. */
	protected abstract void addFromCursor(DatabaseMetaBase cursor) throws SQLException;
}
