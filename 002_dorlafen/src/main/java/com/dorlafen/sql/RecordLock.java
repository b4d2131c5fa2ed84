/*
 * Takes a record lock in its constructor through the owner's writeRow, failing with an
 * SQLException when that returns false, and gives it back once through updateRow in release.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * A class used to represent a record lock.
 */
class RecordLock {

	private BaseTable2 owner;
	private Object recordKey;
	private byte[] recordId;

	protected RecordLock(BaseTable2 owner, Object stream, byte[] recordId) throws SQLException {

		if (!owner.writeRow(stream, recordId)) {
			throw SQLState.SQLException("Failed to lock record " + ByteArrays.format(recordId) + " because it has been locked by another process", 721152);
		}

		this.owner = owner;
		this.recordKey = stream;
		this.recordId = ArrayUtils.copyOf(recordId);

	}

	protected void release() throws SQLException {
		if (owner != null) {
			owner.updateRow(recordKey, recordId);
			// Clearing the owner makes later calls, including the one from finalize, do nothing.
			owner = null;
		}
	}

	protected void finalize() {
		try {
			release();
		} catch (SQLException e) {
		}
	}

}
