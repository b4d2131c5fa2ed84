/*
 * Points at a slice of a row buffer, set by setRow, and answers row presence and column reads by
 * passing that slice to the table after checking the table is not closed.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Keeps the bytes of a table row and reads its column values on demand.
 */
public class RowCursor implements ColumnInfo {
	
	private transient BlobSource table;
	public transient int rowIndex;
	private transient byte[] rowBytes;
	private transient int offset;
	private transient int length;

	private BlobSource checkOpenTable() throws SQLException {
		if (table.isClosed()) {
			throw SQLState.SQLException("Failed to access table " + table.getName() + " for it has been closed.", 393216);
		}
		return table;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getPosition() {
		return rowIndex;
	}

	public RowCursor(BlobSource table) {
		this.table = table;
	}

	/**
	 * The buffer is stored by reference, not copied, so fetchRow and readValue read whatever bytes
	 * it holds at call time, within the slice the last setRow gave.
	 */
	public void setRow(int rowIndex, byte[] rowBytes, int offset, int length) {
		this.rowIndex = rowIndex;
		this.rowBytes = rowBytes;
		this.offset = offset;
		this.length = length;
	}

	public boolean fetchRow() throws SQLException {
		return checkOpenTable().hasRow(rowBytes, offset, length);
	}

	public Object readValue(Column column, int columnsOnly, String encoding) throws SQLException {
		return checkOpenTable().readValue(rowBytes, offset, length, column, columnsOnly, encoding);
	}
}
