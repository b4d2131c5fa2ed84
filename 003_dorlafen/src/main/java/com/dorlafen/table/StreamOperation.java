/*
 * Parses an InputStream into a query statement through a StreamInputBuffer. execute runs once per
 * release, and release closes the result and drops the stream reference; owned is only stored and
 * reported.
 */
package com.dorlafen.table;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.EvalConfig;

import java.io.InputStream;
import java.sql.SQLException;

public class StreamOperation extends XmlSource {
	public boolean isOwned() {
		return owned;
	}

	InputStream stream;
	boolean owned;

	public StreamOperation( InputStream stream, boolean owned ) {
		this.stream = stream;
		this.owned = owned;
	}

	/**
	 * Requires a prior execute, since result is closed without a null check.
	 */
	public void release() throws SQLException {
		this.done = false;
		result.close();
		this.stream = null;
	}

	public void execute(boolean updateAllowed, EvalConfig config) throws SQLException {
		if ( this.done )
			throw SQLState.SQLException("2",
					787202);
		// The stream is wrapped without any encoding information from this class.
		result = config.createQueryStatement(updateAllowed,
				new StreamInputBuffer( stream ), 
				true, null);
		this.done = true;
	}
}
