package com.dorlafen.connection;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.UpdatableResultSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * The client end of a remote connection (a connection whose settings are remote: a host and no
 * FileProxy server type): the Connection, Statement and PreparedStatement a driver returns, as
 * proxies whose calls go to the server over a CallSession. SQL goes as CODE_QUERY (the server's
 * result set comes back whole, in memory) or CODE_UPDATE (the update count), each with the SQL and
 * its parameters; commit and rollback as CODE_COMMIT and CODE_ROLLBACK; the connection's settings
 * by the codes of the server connection's invokeFunction. Other methods throw the engine's "not
 * supported" error.
 */
public class RemoteConnection implements InvocationHandler {

	private final CallSession session;

	private final Connection connection;

	/** A statement's SQL (null for a plain Statement) and parameters. */
	private final String sql;

	private final ArrayList parameters = new ArrayList();

	private RemoteConnection(CallSession session, Connection connection, String sql) {
		this.session = session;
		this.connection = connection;
		this.sql = sql;
	}

	/**
	 * Logs in at the server of settings (over SSL when its property ssl is true) and gives the
	 * connection that runs url there.
	 */
	public static Connection connect(String url, ConnectionSettings settings) throws SQLException {
		CallSession session = CallSession.connect(settings.host, Integer.parseInt(settings.port),
				ConnectionSettings.getBooleanProperty(settings.properties, "ssl", false), url, settings.properties);
		return (Connection) newProxy(Connection.class, new RemoteConnection(session, null, null));
	}

	private static Object newProxy(Class type, RemoteConnection handler) {
		return Proxy.newProxyInstance(RemoteConnection.class.getClassLoader(), new Class[] { type }, handler);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		int argc = args == null ? 0 : args.length;
		if (method.getDeclaringClass() == Object.class) {
			if (name.equals("equals"))
				return Boolean.valueOf(proxy == args[0]);
			return name.equals("hashCode") ? (Object) new Integer(System.identityHashCode(proxy)) : toString();
		}
		if (connection == null)
			return invokeConnection((Connection) proxy, name, argc, args);
		if (name.equals("getConnection"))
			return connection;
		if (name.equals("close") || name.equals("isClosed"))
			return name.equals("close") ? null : Boolean.valueOf(session.isClosed());
		if (name.equals("executeQuery") || name.equals("executeUpdate")) {
			if (sql != null ? argc > 0 : argc != 1)
				throw notSupported(name);
			Object[] call = { sql != null ? sql : (String) args[0], sql != null ? parameters.toArray() : null };
			Object result = session.call(0, name.equals("executeQuery") ? Protocol.CODE_QUERY : Protocol.CODE_UPDATE, call);
			// the rows come back without their statement: this one ran them
			if (result instanceof UpdatableResultSet)
				((UpdatableResultSet) result).setStatement((Statement) proxy);
			return result;
		}
		if (sql != null && name.equals("clearParameters")) {
			parameters.clear();
			return null;
		}
		// setXxx(index, value[, ...]) of a PreparedStatement: the value goes with the SQL.
		if (sql != null && name.startsWith("set") && argc >= 2 && method.getParameterTypes()[0] == int.class) {
			int index = ((Integer) args[0]).intValue();
			if (index < 1)
				throw SQLState.SQLException("Invalid parameter index " + index, 393216);
			while (parameters.size() < index)
				parameters.add(null);
			parameters.set(index - 1, name.equals("setNull") ? null : args[1]);
			return null;
		}
		throw notSupported(name);
	}

	private Object invokeConnection(Connection proxy, String name, int argc, Object[] args) throws SQLException {
		if (name.equals("createStatement"))
			return newProxy(Statement.class, new RemoteConnection(session, proxy, null));
		if (name.equals("prepareStatement"))
			return newProxy(PreparedStatement.class, new RemoteConnection(session, proxy, (String) args[0]));
		if (name.equals("close")) {
			session.close();
			return null;
		}
		if (name.equals("isClosed"))
			return Boolean.valueOf(session.isClosed());
		if (name.equals("commit") || (name.equals("rollback") && argc == 0))
			return session.call(0, name.equals("commit") ? Protocol.CODE_COMMIT : Protocol.CODE_ROLLBACK, null);
		// The settings the server's connection takes through its invokeFunction codes.
		if (name.equals("getWarnings"))
			return session.call(1025, null);
		if (name.equals("clearWarnings"))
			return session.call(1026, null);
		if (name.equals("setAutoCommit"))
			return session.call(8195, new boolean[] { ((Boolean) args[0]).booleanValue() });
		if (name.equals("setCatalog"))
			return session.call(8196, args[0]);
		if (name.equals("setReadOnly"))
			return session.call(8198, new boolean[] { ((Boolean) args[0]).booleanValue() });
		if (name.equals("setTransactionIsolation"))
			return session.call(8199, new int[] { ((Integer) args[0]).intValue() });
		throw notSupported(name);
	}

	private static SQLException notSupported(String name) {
		return SQLState.SQLException(name + " doesn't been supported by a remote connection", 40960);
	}
}
