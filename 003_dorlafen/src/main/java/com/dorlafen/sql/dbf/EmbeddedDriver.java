/*
 * Turns an accepted URL and its properties into a session, normalizes the session path, and
 * returns a validated DBF database connection. A URL the driver does not accept yields null, as
 * JDBC expects, so other drivers can try it.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.sql.DorlafenDriver;
import com.dorlafen.sql.QueryCompiler;
import com.dorlafen.storage.Session;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class EmbeddedDriver extends DorlafenDriver {
	
	public EmbeddedDriver() throws SQLException {
		super(2);
	}

	public Connection connect(String url, Properties connectProps) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Session ci = QueryCompiler.newConnectionInfo(driverType, url, connectProps);
		// An empty path becomes null, and one trailing slash or backslash is dropped, so "data/"
		// becomes "data" and "data//" becomes "data/".
		if (ci.path.length() == 0) {
			ci.path = null;
		} else if (ci.path.length() > 0
				&& (ci.path.charAt(ci.path.length() - 1) == '/' || ci.path
						.charAt(ci.path.length() - 1) == '\\')) {
			ci.path = ci.path.substring(0, ci.path.length() - 1);
		}
		DbfDatabase dc = new DbfDatabase(ci, DorlafenDriver
				.getContext());
		try {
			dc.validateConnection();
		} catch (SQLException e) {
			// the connection is not returned if its initialization fails
			throw e;
		} catch (Throwable e) {
			throw new SQLException(e);
		}
		return dc;
	}
}
