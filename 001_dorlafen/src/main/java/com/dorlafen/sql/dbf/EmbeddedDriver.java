/*
 * Opens DbfConnection objects for URLs this driver accepts. connect parses the URL and properties
 * into OpenOptions, normalizes the directory, builds a connection with the default settings and
 * opens it before returning it. A URL it does not accept yields null rather than an exception, so
 * other registered drivers can be tried.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.OpenOptions;
import com.dorlafen.sql.DorlafenDriver;
import com.dorlafen.sql.ColumnUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class EmbeddedDriver extends DorlafenDriver
{
	public EmbeddedDriver() throws SQLException
	{
		super(2);
	}

	public Connection connect(final String url, Properties info) throws SQLException
	{
		if (!this.acceptsURL(url))
		{
			return null;
		}
		// A null info is replaced with empty Properties, so parseUrl always receives a map.
		if (info == null)
		{
			info = new Properties();
		}
		final OpenOptions options = ColumnUtil.parseUrl(this.urlPrefix, url, info);
		// An empty directory becomes null, and one trailing slash or backslash is cut: "data/"
		// becomes "data", but "data//" becomes "data/".
		if (options.directory.length() == 0)
		{
			options.directory = null;
		}
		else if (options.directory.length() > 0 && (options.directory.charAt(options.directory.length() - 1) == '/' || options.directory.charAt(options.directory.length() - 1) == '\\'))
		{
			options.directory = options.directory.substring(0, options.directory.length() - 1);
		}
		DbfConnection connection = new DbfConnection(options, info, DorlafenDriver.defaultSettings());
		try
		{
			connection.open();
		}
		catch (Throwable t)
		{
			// a failure to open the connection is reported to the caller
			if (t instanceof SQLException)
			{
				throw (SQLException) t;
			}
			throw new SQLException(t.getMessage(), t);
		}
		return connection;
	}
}
