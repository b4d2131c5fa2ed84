/*
 * Stores the size of the executed results in count; closeOperation zeroes it, and hasMore is true
 * only while count is 0.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

class UpdateCounter extends StatementOperation {
	int count;
	
	protected void executeRow(QueryNode results) throws SQLException {
		count = results.size();
	}
	
	protected void closeOperation() {
		count = 0;
	}
	
	protected boolean hasMore() {
		return count == 0;
	}
}
