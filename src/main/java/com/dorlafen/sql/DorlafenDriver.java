package com.dorlafen.sql;

import com.dorlafen.config.ConnectionUrl;
import com.dorlafen.connection.ConnectionSettings;
import com.dorlafen.connection.RemoteConnection;
import com.dorlafen.storage.Session;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of every driver. A driver is known by its type: 1 DBF, 2 embedded DBF, 5 text, 6 embedded
 * text, 9 Access, 10 embedded Access, 21 JSON, 22 JSON read from a URL. Its URLs start with "jdbc:", the product word
 * and ':' (see UrlParser). The embedded drivers build their connection themselves; for the others,
 * connect opens the connection class of their product, named by type below, so that a product's
 * driver works without the classes of the other products.
 */
public class DorlafenDriver implements Driver {

	/**
	 * Connection class of each registered driver type.
	 */
	private static final int[] connectionTypes = { 1, 5, 9, 21 };
	private static final String[] connectionClasses = {
			"com.dorlafen.sql.dbf.DbfDatabase",
			"com.dorlafen.sql.text.TextConnection",
			"com.dorlafen.sql.access.AccessDatabase",
			"com.dorlafen.sql.json.JsonConnection" };

	private static final ConnectionUrl context = new ConnectionUrl();

	protected final int driverType;

	protected DorlafenDriver(int driverType) {
		this.driverType = driverType;
	}

	/**
	 * Registers driver with the DriverManager. Called from the static block of each driver class.
	 */
	public static void register(Driver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new IllegalStateException("Failed to register " + driver + ": "
					+ e.getMessage());
		}
	}

	/**
	 * The settings shared by all connections of this JVM.
	 */
	public static ConnectionUrl getContext() {
		return context;
	}

	public boolean acceptsURL(String url) throws SQLException {
		return UrlParser.hasPrefixAt(driverType, url);
	}

	/**
	 * Null for a URL of another driver, as JDBC requires. The connection is opened with the
	 * embedded type of the product (DBF 1 gives 2, Access 9 gives 10, JSON 21 gives 22), as the
	 * embedded drivers open it. Like the embedded drivers, an empty path
	 * becomes null and one trailing '/' or '\' is removed, and an error of the connection's
	 * validation is thrown, so no connection is returned.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Properties props = new Properties(info);
		String path = UrlParser.resolveProperty(props, url);
		// A host (and no FileProxy server type) makes the connection remote: it runs on the server.
		ConnectionSettings remote = new ConnectionSettings(0, "", false, null, props, null);
		if (remote.remote)
			return RemoteConnection.connect(UrlParser.buildUrl(driverType, url, props, path), remote);
		// The connection works on the folder with the product's embedded type (2, 10, 22): the
		// engine's connection class knows only those (BaseConnection.openResultFor, usesTableLevel).
		int localType = driverType % 2 == 1 ? driverType + 1 : driverType;
		Session ci = new Session(localType, path, props, UrlParser.buildUrl(localType, url,
				props, path));
		if (ci.path.length() == 0)
			ci.path = null;
		else if (ci.path.charAt(ci.path.length() - 1) == '/'
				|| ci.path.charAt(ci.path.length() - 1) == '\\')
			ci.path = ci.path.substring(0, ci.path.length() - 1);
		Connection connection = newConnection(ci);
		try {
			connection.getClass().getMethod("validateConnection").invoke(connection);
		} catch (InvocationTargetException e) {
			// a connection whose validation fails is not returned, as with the embedded drivers
			if (e.getTargetException() instanceof SQLException)
				throw (SQLException) e.getTargetException();
			throw new SQLException(e.getTargetException());
		} catch (Throwable e) {
			// a connection class without validateConnection is returned as it is
		}
		return connection;
	}

	private Connection newConnection(Session ci) throws SQLException {
		String className = null;
		for (int i = 0; i < connectionTypes.length; i++)
			if (connectionTypes[i] == driverType)
				className = connectionClasses[i];
		if (className == null)
			throw new SQLException("No connection class for driver type " + driverType
					+ ".");
		try {
			Constructor ctor = Class.forName(className).getConstructor(
					new Class[] { Session.class, ConnectionUrl.class });
			return (Connection) ctor.newInstance(new Object[] { ci, context });
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof SQLException)
				throw (SQLException) cause;
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new SQLException(cause.toString(), null, 0, cause);
		} catch (ReflectiveOperationException e) {
			throw new SQLException("Can't open a connection of " + className + ": " + e,
					null, 0, e);
		}
	}

	/**
	 * One entry for each property the URL and info give, with its value.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		Properties props = new Properties(info);
		if (url != null)
			UrlParser.resolveProperty(props, url);
		java.util.Vector list = new java.util.Vector();
		for (Enumeration names = props.propertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (!UrlParser.SUBPROTOCOL.equals(name))
				list.addElement(new DriverPropertyInfo(name, props.getProperty(name)));
		}
		DriverPropertyInfo[] result = new DriverPropertyInfo[list.size()];
		list.copyInto(result);
		return result;
	}

	/**
	 * The first number of the version that toString ends with, "7.1.252" gives 7.
	 */
	public int getMajorVersion() {
		return versionPart(0);
	}

	/**
	 * The second number of the version that toString ends with, "7.1.252" gives 1.
	 */
	public int getMinorVersion() {
		return versionPart(1);
	}

	private int versionPart(int index) {
		String name = toString();
		String version = name.substring(name.lastIndexOf(' ') + 1);
		String[] parts = version.split("\\.");
		try {
			return index < parts.length ? Integer.parseInt(parts[index]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}
}
