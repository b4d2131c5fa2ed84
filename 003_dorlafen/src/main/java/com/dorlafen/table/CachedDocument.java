/*
 * Document referenced by a system identifier. It is resolved against the directory of the file
 * that refers to it and parsed into a query statement on demand. execute may run once per release,
 * rejects documents that carry a notation, and wraps any open or parse failure in one error code.
 */
package com.dorlafen.table;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.EvalConfig;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.ErrorWrap;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

class CachedDocument extends FileStatementBase {
	public String getSystemId() {
		return systemId;
	}

	protected String systemId = null;
	protected String name;

	public String getName() {
		return name;
	}

	String notation; 
	CachedDocument(String name, String systemId, String notation, 
			FileNode file, Session session) {
		super(file, session);
		this.systemId = systemId;
		this.name = name;
		this.notation = notation;
	}

	public void release() throws SQLException {
		done = false;
		result = null;
	}

	public void execute(boolean updateAllowed, EvalConfig config) 
			throws SQLException {
		// A notation marks the document as one this class cannot parse, so execute fails before
		// opening anything.
		if ( this.notation != null )
	    	throw SQLState.SQLException(
	    			"3 Unknown NDATA type '" + notation + "'",
	    			787202);
		// A second execute before release is rejected.
		if ( this.done )
			throw SQLState.SQLException("2",
					787202);
		try {
			AbstractLobStream lob = FileOpener.
					open(file, 
					6,
					4096, 
					 this.session);
			try {
				result = config.createQueryStatement(
						updateAllowed, lob, true, null);
			} catch ( SQLException e) {
				// The stream is closed when statement creation fails, because no result will own
				// it; any close error is dropped so the original exception is kept.
				try {
					lob.close();
				} catch ( Exception ignored ) {
				}
				throw e;
			}
		} catch ( SQLException e) {
			// Failures from both opening and parsing are rethrown under the same error code.
			throw ErrorWrap.
					wrap(e, 
					787202,
					"8");
		}
		done = true;
	}

	
 /**
  * Resolves systemId relative to the parent of the referring file. A resolution failure becomes an
  * "Invalid system identifier" error that names the identifier and keeps the cause.
  */
 protected static CachedDocument create(
			 FileStatementBase parent, 
			 String name, 
			 String systemId, 
 String notation,
			Session session) throws SQLException {
		FileNode file;
		try {
			file = parent.file.getParentNode()
					.resolve(systemId);
		} catch ( SQLException e ) {
			throw SQLState.SQLException(
					"3 Invalid system identifier: " + systemId ,
					e,
					 787202);
		}
		 return new CachedDocument(
				 name, systemId, notation, 
				 file,session);
	 }

}
