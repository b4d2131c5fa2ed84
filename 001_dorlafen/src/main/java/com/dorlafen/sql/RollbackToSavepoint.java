/*
 * Builds a rollback-to-savepoint request of type 146; appendParts puts the keywords, the savepoint
 * name and tail ahead of the BaseRequest parts.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

class RollbackToSavepoint extends BaseRequest {
	String savepointName;

	protected RollbackToSavepoint(String savepointName) {
		this.requestType = 146;
		this.savepointName = savepointName;
	}

	protected void appendParts(ObjectArrayList parts) {
		parts.add(new Object[] {
				"ROLLBACK", "SAVEPOINT",
				this.savepointName,
				tail });
		super.appendParts(parts);
	}
}
