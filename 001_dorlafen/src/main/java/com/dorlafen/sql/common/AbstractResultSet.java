package com.dorlafen.sql.common;

import com.dorlafen.global.SQLState;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * AbstractResultSet 只读结果集的外壳.
 *
 *                  光标移动的具体细节全由子类完成.
 */

public abstract class AbstractResultSet extends ResultSetBase {
	/**
	 * 更新一行，值自己指定. 此处不支持.
	 */
	public void setRowValues(boolean[] nullable, Object[] values) throws SQLException {
		// Every update path here throws with the same error code, so the result set stays
		// read-only whatever the subclass could support.
		throw SQLState.SQLException("ResultSet is not updatable.", 0x00022000);
	}

	/**
	 * 更新一行，值自己指定. 此处不支持.
	 */
	public void setRowValues(Object[] values) throws SQLException {
		throw SQLState.SQLException("ResultSet is not updatable.", 0x00022000);
	}

	/*****************************************************************************************************************************
	 *【子类必须实现的方法】
	 ****************************************************************************************************************************/
	/**
	 * 将光标按相对偏移移动.
	 * 
	 * @param row 相对当前位置的偏移
	 * @throws SQLException
	 */
	protected abstract boolean moveCursor(int row) throws SQLException;

	/**
	 * 将光标移动到结果集的开始，注意是开始前面.
	 * 
	 * @throws SQLException
	 */
	protected abstract void moveBeforeFirst() throws SQLException;

	/**
	 * 将光标移动到结果集的最后面，注意是最后后面.
	 * 
	 * @throws SQLException
	 */
	protected abstract void moveAfterLast() throws SQLException;

	/*****************************************************************************************************************************
	 *【子类可以重写的方法】
	 ****************************************************************************************************************************/
	// 只读模式下，不支持游标.
	public String getCursorName() throws SQLException {
		throw SQLState.SQLException("That CONCUR_READ_ONLY resultSet hasn't cursorName.", 0x00060000);
	}

	// 只读模式下，不支持插入.
	public void insertRow() throws SQLException {
		throw SQLState.SQLException("Can't call ResultSet.insertRow() because it is not updatable.", 0x00022000);
	}

	// 只读模式下，不支持删除功能.
	public void deleteRow() throws SQLException {
		throw SQLState.SQLException("Can't call ResultSet.deleteRow() because it is not updatable.", 0x00022000);
	}

	/**
	 * 不支持刷新.
	 */
	public void refreshRow() throws SQLException {
	}

	/**
	 * 只读模式下，不支持更新.
	 */
	public void updateRow() throws SQLException {
		throw SQLState.SQLException("Can't call ResultSet.updateRow() because it is not updatable.", 0x00022000);
	}

	/**
	 * 没有可撤销的修改.
	 */
	public void cancelRowUpdates() throws SQLException {
	}

	/**
	 * 不能移动到插入行，我没有插入行.
	 */
	public void moveToInsertRow() throws SQLException {
		throw SQLState.SQLException("Can't use ResultSet.moveToInsertRow() when it is not updatable.", 0x00022000);
	}

	/**
	 * 无需移动，因为我没有插入行.
	 */
	public void moveToCurrentRow() throws SQLException {
	}

	public void beforeFirst() throws SQLException {
		// A position of -1 means the cursor is already before the first row; nothing happens then,
		// so even a forward-only set accepts this call without error.
		if (rowPosition != -1) {
			if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
				throw SQLState.SQLException("Called ResultSet.beforeFirst() but this resultset is TYPE_FORWARD_ONLY.",
						0x00022000);
			}

			clearWarnings();

			// currentRow is cleared only after the subclass has moved, because the cursor can sit
			// before the first row with no row loaded.
			moveBeforeFirst();

			// 将当前行设置为null，注意，行和行号不等同哦，当前的行上不一定有值.
			currentRow = null;
		}
	}

	/**
	 * Unlike beforeFirst there is no early exit, so a forward-only set throws even when the cursor
	 * is already past the end.
	 */
	public void afterLast() throws SQLException {
		/**
		 * 如果滚动类型是只能向前，那么可不行.
		 */
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState.SQLException("Called ResultSet.afterLast() but this resultset is TYPE_FORWARD_ONLY.", 0x00022000);
		}

		clearWarnings();

		moveAfterLast();

		// 当前行为空.
		currentRow = null;
	}

	/**
	 *  如果游标位于结果集的最后一行之后，那么返回结果为true;
	 *  否则，返回结果为false.
	 */
	public boolean isAfterLast() throws SQLException {
		// rowPosition is zero-based, so with 5 rows a position of 5 or more counts as after the
		// last row.
		return rowPosition >= countRows(true);
	}

	public boolean isLast() throws SQLException {
		// Without this check an empty set would report true, since position -1 equals 0 - 1.
		if (rowPosition < 0) {
			return false; // 光标在第一行之前时，直接返回false
		} else {
			return rowPosition == countRows(true) - 1;
		}
	}

	/**
	 * ResultSet.TYPE_FORWARD_ONLY: 不支持.
	 */
	public boolean first() throws SQLException {
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState.SQLException("Called ResultSet.first(), but this resultset is TYPE_FORWARD_ONLY.", 0x00022000);
		}

		// Reset to before the first row, then step one forward.
		moveBeforeFirst();

		return moveCursor(1);
	}

	public boolean last() throws SQLException {
		/**
		 * ResultSet.TYPE_FORWARD_ONLY: 不支持.
		 */
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState.SQLException("Called ResultSet.last(), but this resultset is TYPE_FORWARD_ONLY.", 0x00022000);
		}

		// Park after the last row, then step one back onto it.
		moveAfterLast();

		return moveCursor(-1);
	}

	public boolean next() throws SQLException {
		// next has no type check, so it is the one move a forward-only set allows.
		clearWarnings(); // 首先清除告警标志.

		return moveCursor(1); // 然后移动光标.
	}

	public boolean previous() throws SQLException {
		/**
		 * ResultSet.TYPE_FORWARD_ONLY: 不支持.
		 */
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState.SQLException("Called ResultSet.previous(), but this resultset is TYPE_FORWARD_ONLY.", 0x00022000);
		}

		clearWarnings(); // 首先清除告警标志.

		return moveCursor(-1); // 然后移动光标.
	}

	public boolean relative(int rows) throws SQLException {
		/**
		 * ResultSet.TYPE_FORWARD_ONLY: 不支持.
		 */
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState.SQLException("Called ResultSet.relative(int row), but this resultset is TYPE_FORWARD_ONLY.",
					0x00022000);
		}

		clearWarnings();

		return moveCursor(rows);
	}

	/**
	只读结果集不支持更新.
	*/
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw SQLState.SQLException("ResultSet is not updatable.", 0x00022000);
	}

	/**
	该方法检索ResultSet的并发模式组成的结果。
	 */
	public int getConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	/**
	 Always returns false.
	 */
	public boolean rowUpdated() throws SQLException {
		return false;
	}

	/**
	 Always returns false.
	 */
	public boolean rowInserted() throws SQLException {
		return false;
	}

	/**
	 Always returns false.
	 */
	public boolean rowDeleted() throws SQLException {
		return false;
	}

	/**
	 Move the cursor to the given row number in this ResultSet 
	 object. 
	 
	 If the row number is positive, the cursor moves to  the given row number
	 with respect to the beginning of the ResultSet object. 
	 The first row is row 1, the second is row 2, and so on. 
	 
	 If the given row number  is negative, the cursor moves to
	 an absolute row position with respect to the end of the 
	 ResultSet object. 
	 
	 For example, calling absolute(-1) positions the cursor on the last row;
	 calling absolute(-2) moves the cursor to the next-to-last row, and so on. 
	 
	 An attempt to position the cursor beyond 
	 the first/last row in the ResultSet object leaves 
	 the cursor before the first row or after the 
	 last row.
	 
	 @return true if the cursor is on the ResultSet object; 
	 false otherwise
	 */
	public boolean absolute(int row) throws SQLException {
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw SQLState.SQLException("Called ResultSet.absolute(int row), but this resultset is TYPE_FORWARD_ONLY.",
					0x00022000);
		}

		// Row numbers are 1-based from the start or negative from the end; 0 names no row.
		if (row == 0) {
			throw SQLState.SQLException("Row is 0 in ResultSet.absolute(int row).", 0x00022000);
		}

		clearWarnings();

		int gdstRow = 0;
		if (row > 0) {
			// Converts to the zero-based index that rowPosition uses. With 10 rows, row 3 gives 2,
			// row -1 gives 9 and row -11 gives -1.
			gdstRow = row - 1;
		} else {
			gdstRow = countRows(true) + row;
		}

		if (gdstRow >= 0 && gdstRow < countRows(true)) {
			// moveCursor takes an offset, so the target is made relative: going from index 4 to
			// index 2 calls moveCursor(-2).
			return moveCursor(gdstRow - rowPosition);
		} else {
			// An out-of-range index leaves the cursor before the first or after the last row, and
			// the call reports false.
			if (gdstRow < 0) {
				moveBeforeFirst();
			} else {
				moveAfterLast();
			}

			currentRow = null;

			return false;
		}
	}
}
