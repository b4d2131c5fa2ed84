package com.dorlafen.connection;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * The server of Protocol.TYPE_TCP_SERVER: a pool that listens on the settings' host and port
 * (8029 by default), over SSL when secure (SslServer, else ServerSocketWrapper), and serves each
 * client on its own thread with a CallSession. The clients are the pool's channels, so idle ones
 * are closed by closeIdleChannels and stop() closes them all.
 */
public class TCPServer extends SessionPool implements Runnable {

	private final boolean secure;

	private ServerSocketWrapper listener;

	public TCPServer(int id, ConnectionSettings settings, EventHandler parent, boolean secure) {
		super(id, -1, SessionPool.STATE_STOPPED, settings, parent, Protocol.SERVER_TYPE_NAMES[Protocol.TYPE_TCP_SERVER],
				false, false, null);
		this.secure = secure;
	}

	/**
	 * Opens the listening socket and starts accepting clients.
	 */
	public synchronized void start() throws SQLException {
		if (listener == null) {
			int port = Integer.parseInt(settings.port == null ? "8029" : settings.port);
			try {
				InetAddress address = settings.host == null ? null : InetAddress.getByName(settings.host);
				listener = secure ? new SslServer(port, 50, address) : new ServerSocketWrapper(port, 50, address);
			} catch (IOException e) {
				throw SQLState.SQLException("Failed to listen on port " + port + ": " + e, 655616);
			}
			super.start();
			Thread t = new Thread(this, getName() + "-" + getLocalPort());
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * The port the server listens on (the one the system chose when the settings gave 0).
	 */
	public int getLocalPort() {
		return listener == null ? -1 : listener.serverSocket.getLocalPort();
	}

	/**
	 * Closes every client, then the listening socket.
	 */
	public synchronized void stop() throws SQLException {
		try {
			super.stop();
		} finally {
			if (listener != null) {
				try {
					listener.shutdown();
				} catch (IOException e) {
				}
				listener = null;
			}
		}
	}

	/**
	 * The accept loop; it ends when the pool is stopped or the socket fails. Each minute without
	 * a new client it closes the clients idle beyond their maxIdleTime.
	 */
	public void run() {
		ServerSocketWrapper l = listener;
		while (l != null && state == SessionPool.STATE_RUNNING) {
			final Transport transport;
			try {
				l.setSoTimeout(60000);
				transport = l.accept();
			} catch (SocketTimeoutException e) {
				try {
					closeIdleChannels();
				} catch (SQLException se) {
					setException(se);
				}
				continue;
			} catch (IOException e) {
				if (state == SessionPool.STATE_RUNNING)
					setException(e);
				break;
			}
			Thread t = new Thread(getName() + " client") {
				public void run() {
					serve(transport);
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Transport transport) {
		Client client = null;
		CallSession session = null;
		try {
			session = new CallSession(transport, true);
			client = new Client(session, settings, this);
			session.setChannel(client);
			session.handshake();
			client.register();
			session.run();
		} catch (SQLException e) {
			setException(e);
			if (session != null)
				session.markClosed();
			try {
				transport.close();
			} catch (IOException ioe) {
			}
		} finally {
			if (session != null)
				session.closeDispatcher();
			if (client != null) {
				try {
					client.handleEvent(EVENT_REMOVE, client);
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * A client of the server as a member of its pool.
	 */
	static class Client extends Session2 {

		private final CallSession session;

		Client(CallSession session, ConnectionSettings settings, TCPServer server) {
			super(settings, server);
			this.session = session;
		}

		public boolean isClosed() throws SQLException {
			return session.isClosed();
		}

		public void close() throws SQLException {
			session.close();
		}

		public void collectNodes(Vector collector) {
			collector.addElement(this);
			addChildrenTo(collector);
		}
	}

	/**
	 * Starts a server from key=value arguments (host, port, ssl; the port defaults to 8029) and
	 * prints its events until the process ends.
	 */
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		props.setProperty("host", "0.0.0.0");
		props.setProperty("serverType", Protocol.SERVER_TYPE_NAMES[Protocol.TYPE_TCP_SERVER]);
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0)
				props.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		ConnectionSettings settings = new ConnectionSettings(0, "", false, "", props, "");
		TCPServer server = new TCPServer(1, settings, new EventHandler() {
			public void handleEvent(int eventId, PoolMember source) {
				System.out.println(eventId + " " + source);
			}
		}, ConnectionSettings.getBooleanProperty(props, "ssl", false));
		server.start();
		System.out.println(server.getName() + " listening on port " + server.getLocalPort());
		Thread.currentThread().join();
	}
}
