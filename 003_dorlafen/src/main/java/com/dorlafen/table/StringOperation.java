/*
 * Serves a fixed string as the source text through a StringCharReader. execute runs once per
 * release and release closes the reader; the constructor's flag is only stored and reported by
 * isFlag.
 */
package com.dorlafen.table;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.EvalConfig;
import com.dorlafen.storage.StringCharReader;

import java.sql.SQLException;

public class StringOperation extends XmlSource {
	public boolean isFlag() {
		return flag;
	}

	String text = null;
	boolean flag;

	public StringOperation( String text, boolean doNotBuffer ) {
		this.text = text;
		this.flag = doNotBuffer;
	}

	public void release() throws SQLException {
		this.done = false;
		result.close();
	}

	public void execute(boolean cannotUse, EvalConfig config) throws SQLException {
		if ( this.done )
			throw SQLState.SQLException("2",
					787202);
		// No statement is built here: the result is a reader over the text itself.
		result = new StringCharReader( text );
		this.done = true;
	}
}
