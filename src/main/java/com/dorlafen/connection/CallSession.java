package com.dorlafen.connection;

import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.sql.CachedResultSet;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * One end of a remote connection: calls go out as message frames (Message.writeMessage) whose
 * header is the 4-byte function code, whose flags are Protocol.TYPE_REQUEST, TYPE_RESPONSE or
 * TYPE_ERROR and whose sequence numbers the call, so a response finds its caller. The server end
 * opens the client's connection on CODE_LOGIN and runs every other call on it through
 * FunctionDispatcher.invokeFunction, and the client's SQL (frames of kind CODE_QUERY..CODE_ROLLBACK
 * from RemoteConnection) through runSql.
 */
public class CallSession extends MessageSession {

	/** Marks a call whose response has not come yet. */
	private static final Object NO_REPLY = new Object();

	private final boolean server;

	/** The pool member this session serves, touched on every message. */
	private Session2 channel;

	/** Server end: the client's connection, opened by CODE_LOGIN. */
	private FunctionDispatcher dispatcher;

	/** Client end: call number -> its result (NO_REPLY until the response came). */
	private final HashMap replies = new HashMap();

	private int lastCall;

	public CallSession(Transport transport, boolean server) throws SQLException {
		super(transport);
		this.server = server;
	}

	/**
	 * Connects to the server at host:port (over SSL when secure), shakes hands, starts the reader
	 * thread and logs in: the server opens url with props for this client.
	 */
	public static CallSession connect(String host, int port, boolean secure, String url, Properties props)
			throws SQLException {
		Transport transport;
		try {
			transport = secure ? new SslClientSocket(host, port) : new SocketConnection(new Socket(host, port));
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to connect remote server on port " + port + " of " + host + ": " + e,
					655616);
		}
		CallSession session;
		boolean ready = false;
		try {
			session = new CallSession(transport, false);
			session.handshake();
			ready = true;
		} finally {
			if (!ready) {
				try {
					transport.close();
				} catch (Exception e) {
				}
			}
		}
		Thread reader = new Thread(session, "CallSession-" + session.getSessionId());
		reader.setDaemon(true);
		reader.start();
		try {
			session.call(Protocol.CODE_LOGIN, new Object[] { url, props });
		} catch (SQLException e) {
			session.close();
			throw e;
		}
		return session;
	}

	protected boolean isServer() {
		return server;
	}

	void setChannel(Session2 channel) {
		this.channel = channel;
	}

	/**
	 * Sends one call and waits for its response. A result that is an SQLException, or a
	 * TYPE_ERROR response, is thrown.
	 */
	public Object call(int functionCode, Object args) throws SQLException {
		return call(functionCode, Protocol.TYPE_REQUEST, args);
	}

	/**
	 * Sends a call of the given kind: TYPE_REQUEST for a function code, or one of the SQL kinds
	 * CODE_QUERY..CODE_ROLLBACK (runSql; their numbers are the function codes 1025-1028 of
	 * invokeFunction, so they go as the frame's kind, not as its function code).
	 */
	public Object call(int functionCode, int kind, Object args) throws SQLException {
		Integer id;
		synchronized (replies) {
			if (lastCall == Integer.MAX_VALUE)
				lastCall = 0;
			id = new Integer(++lastCall);
			replies.put(id, NO_REPLY);
		}
		send(functionCode, kind, id.intValue(), args);
		Object result;
		synchronized (replies) {
			while ((result = replies.get(id)) == NO_REPLY && !isClosed()) {
				try {
					replies.wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			replies.remove(id);
		}
		if (result == NO_REPLY)
			throw SQLState.SQLException("Failed to get response from remote server", 655616);
		if (result instanceof SQLException)
			throw (SQLException) result;
		return result;
	}

	/**
	 * Tells the peer to end the session (a control frame of TYPE_CLOSE) and ends this one; the
	 * reader thread closes the transport.
	 */
	public void close() throws SQLException {
		if (!isClosed()) {
			byte[] frame = new byte[10];
			ByteCodec.writeIntBE(frame.length, frame, 0, 4);
			frame[4] = 1;
			ByteCodec.writeIntBE(Protocol.TYPE_CLOSE, frame, 6, 4);
			try {
				sendMessage(frame, 0, frame.length);
			} finally {
				markClosed();
			}
		}
	}

	/** Server end: closes the client's connection once the session is over. */
	void closeDispatcher() {
		FunctionDispatcher d = dispatcher;
		dispatcher = null;
		if (d instanceof Connection) {
			try {
				((Connection) d).close();
			} catch (SQLException e) {
			}
		}
	}

	private void send(int functionCode, int kind, int callId, Object payload) throws SQLException {
		SerialBuffer frame = new SerialBuffer(256);
		Message.writeMessage(ByteCodec.intToBytes(functionCode), kind, callId, payload, frame, null);
		sendMessage(frame.getBuffer(), 0, frame.size());
	}

	protected void handleControlMessage(final SerialBuffer data) {
		if (data.size() >= 4 && data.readIntAt(0) == Protocol.TYPE_CLOSE)
			markClosed();
	}

	protected void handleMessage(final byte[] header, final int kind, final int callId, final SerialBuffer data) {
		if (channel != null)
			channel.touch();
		Object value;
		try {
			value = SerialBuffer.deserialize(data.toByteArray());
		} catch (SQLException e) {
			value = e;
		}
		boolean sql = kind >= Protocol.CODE_QUERY && kind <= Protocol.CODE_ROLLBACK;
		if (kind != Protocol.TYPE_REQUEST && !sql) {
			synchronized (replies) {
				if (replies.containsKey(new Integer(callId))) {
					replies.put(new Integer(callId), value);
					replies.notifyAll();
				}
			}
			return;
		}
		int functionCode = header.length == 4 ? ByteCodec.readIntBE(header, 0, 4) : 0;
		Object result;
		try {
			result = value instanceof SQLException ? value : sql ? runSql(kind, (Object[]) value)
					: runCall(functionCode, value, data);
		} catch (SQLException e) {
			result = e;
		} catch (RuntimeException e) {
			result = SQLState.SQLException("Failed to call connection function " + functionCode + ": " + e, 393216);
		}
		try {
			send(functionCode, result instanceof SQLException ? Protocol.TYPE_ERROR : Protocol.TYPE_RESPONSE, callId,
					result);
		} catch (SQLException e) {
			markClosed();
		}
		if (functionCode == 1027)
			markClosed();
	}

	/**
	 * Server end: CODE_LOGIN opens the client's connection (its url and properties without the
	 * host, so the server's own connection is a local one); other codes go to that connection.
	 */
	private Object runCall(int functionCode, Object args, SerialBuffer data) throws SQLException {
		if (functionCode == Protocol.CODE_LOGIN) {
			Object[] login = (Object[]) args;
			Properties props = new Properties();
			if (login[1] != null) {
				Properties given = (Properties) login[1];
				for (Enumeration names = given.propertyNames(); names.hasMoreElements();) {
					String name = (String) names.nextElement();
					props.setProperty(name, given.getProperty(name));
				}
			}
			// The client as a channel of the server's pool: its URL, host and own maxIdleTime.
			if (channel != null)
				channel.settings = new ConnectionSettings(0, "", false, (String) login[0], (Properties) props.clone(),
						(String) login[0]);
			props.remove("host");
			props.remove("port");
			props.remove("serverType");
			Connection conn = DriverManager.getConnection((String) login[0], props);
			if (!(conn instanceof FunctionDispatcher)) {
				conn.close();
				throw SQLState.SQLException("The connection of " + login[0] + " can't run remote calls.", 655616);
			}
			closeDispatcher();
			dispatcher = (FunctionDispatcher) conn;
			return new Integer(getSessionId());
		}
		if (dispatcher == null)
			throw SQLState.SQLException("Failed to call connection function " + functionCode + " before login.",
					32771);
		ByteArrayBuilder input = new ByteArrayBuilder(data.size());
		input.write(data.getBuffer(), 0, data.size());
		return dispatcher.invokeFunction(functionCode, input);
	}

	/**
	 * Server end, the client's SQL (RemoteConnection): CODE_QUERY gives the result set, sent
	 * whole, CODE_UPDATE the update count of args' SQL run with args' parameters; CODE_COMMIT and
	 * CODE_ROLLBACK end the transaction. The engine's result set goes as its in-memory copy.
	 */
	private Object runSql(int functionCode, Object[] args) throws SQLException {
		if (!(dispatcher instanceof Connection))
			throw SQLState.SQLException("Failed to run SQL before login.", 32771);
		Connection conn = (Connection) dispatcher;
		if (functionCode == Protocol.CODE_COMMIT || functionCode == Protocol.CODE_ROLLBACK) {
			if (functionCode == Protocol.CODE_COMMIT)
				conn.commit();
			else
				conn.rollback();
			return null;
		}
		PreparedStatement statement = conn.prepareStatement((String) args[0]);
		try {
			Object[] parameters = (Object[]) args[1];
			for (int i = 0; parameters != null && i < parameters.length; i++)
				statement.setObject(i + 1, parameters[i]);
			if (functionCode == Protocol.CODE_QUERY) {
				ResultSet result = statement.executeQuery();
				return result instanceof CachedResultSet ? ((CachedResultSet) result).takeSnapshot() : result;
			}
			return new Integer(statement.executeUpdate());
		} finally {
			statement.close();
		}
	}

	/**
	 * The time the reader has waited for the next frame so far (the pool closes idle clients).
	 */
	protected int nextDelay(final int delay) {
		return delay;
	}
}
