/*
 * Builds a validated JSON connection for each URL it accepts and returns null for any other URL.
 * An empty session path becomes null, and one trailing slash or backslash is removed.
 */
package com.dorlafen.sql.json;

import com.dorlafen.sql.DorlafenDriver;
import com.dorlafen.sql.QueryCompiler;
import com.dorlafen.storage.Session;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class JsonUrlDriver extends DorlafenDriver {

	public JsonUrlDriver() throws SQLException {
		super(22);
	}

	public Connection connect(String url, Properties connectProps)
			throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Session ci = QueryCompiler.newConnectionInfo(driverType, url, connectProps);
		if (ci.path.length() == 0) {
			ci.path = null;
		} else if (ci.path.length() > 0
				&& (ci.path.charAt(ci.path.length() - 1) == '/' || ci.path
						.charAt(ci.path.length() - 1) == '\\')) {
			ci.path = ci.path.substring(0, ci.path.length() - 1);
		}
		// The session is flagged as URL-sourced before the connection is built, so the constructor
		// already sees the flag.
		ci.urlSource = true;
		JsonConnection dc = new JsonConnection(ci,
				DorlafenDriver.getContext());
		try {
			dc.validateConnection();
		} catch (Throwable e) {
			// a connection whose initialization fails is reported to the caller
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			throw new SQLException(e);
		}
		return dc;
	}
}
