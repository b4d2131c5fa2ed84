/*
 * Cursor over a sized sequence of int-valued rows. The position starts before the first row and is
 * moved by beforeFirst, afterLast and moveRelative, with size() bounding it. getInt, getLong and
 * getBytes read the current row through getIntAt, which subclasses supply along with the write
 * methods.
 */
package com.dorlafen.sql;

import com.dorlafen.cursor.RowIterator;
import com.dorlafen.global.ByteCodec;

import java.sql.SQLException;

/**
 * A data row source.
 */
public abstract class RowSource implements RowIterator {
	/* cursor position, -1 before the first row */
	int row = -1;

	protected boolean forward;

	protected int mode;

	protected RowSource(boolean forward, int mode) {
		this.forward = forward;
		this.mode = mode;
	}

	public int getRowCount() {
		return size();
	}

	public void beforeFirst() throws SQLException {
		row = -1;
	}

	public void afterLast() throws SQLException {
		row = size();
	}

	public int getRow() throws SQLException {
		return (row + 1);
	}

	/**
	 * Out-of-range moves clamp: with size 3 at row 1, moving +5 leaves row at 3 (after last) and
	 * returns false, and moving -5 leaves it at -1.
	 */
	public boolean moveRelative(int rows) throws SQLException {
		this.row += rows;
		if (row >= 0 && row < size()) {
			return true;
		} else {
			if (row < 0) {
				row = -1;
			} else {
				row = size();
			}
			return false;
		}
	}

	/* mode 94 reads the rows in reverse order */
	public byte[] getBytes() throws SQLException {
		// With size 4 and mode 94, cursor row 0 reads index 3 and row 3 reads index 0; getRow
		// still reports the cursor position.
		int index = (mode != 94) ? row : (size() - 1
				- row);
		return getBytesAt(index);
	}

	public long getLong() throws SQLException {
		int index = (mode != 94) ? row : (size() - 1
				- row);
		return getLongAt(index);
	}

	public int getInt() throws SQLException {
		int index = (mode != 94) ? row : (size() - 1
				- row);
		return getIntAt(index);
	}

	/**
	 * Byte and long reads default to encoding or widening the int from getIntAt; subclasses may
	 * override them.
	 */
	protected byte[] getBytesAt(int row) throws SQLException {
		return ByteCodec.intToBytes(getIntAt(row));
	}

	protected long getLongAt(int row) throws SQLException {
		return getIntAt(row);
	}

	/**
	 * Get the int value of a node in a specific row.
	 *
	 * @param index
	 *                row index
	 * @return int value
	 */
	abstract protected int getIntAt(int index) throws SQLException;

	abstract public void setIntAt(int row);

	abstract public void setBytesAt(int row, byte[] bytes);

	abstract public void appendBytes(byte[] src);

	abstract public void setNullAt(int index);

	protected void setFrom(QueryNode itm) throws SQLException {
		appendBytes(itm.getValueBytes());
	}
}
