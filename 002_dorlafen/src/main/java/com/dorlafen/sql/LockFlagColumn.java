/*
 * Bit column named _LockFlag_ whose value reports whether its ResultRow is locked; clone copies
 * state into a new instance built with the no-argument constructor.
 */
package com.dorlafen.sql;

import java.sql.SQLException;
import java.sql.Types;

public class LockFlagColumn extends Column {
	LockFlagColumn(ResultRow result) {
		super(result, -2,
				"_LockFlag_",
				Types.BIT, 1, 1, 0, 0, null);
		this.resultRow = result;
	}

	public Object getLockFlag(int table, String tableName) throws SQLException {
		return ((ResultRow) resultRow).isLocked() ? Boolean.TRUE : Boolean.FALSE;
	}

	private LockFlagColumn() {

	}

	public Object clone() {
		LockFlagColumn other = new LockFlagColumn();
		other.copyFrom(this);
		return other;
	}
}
