/*
 * Listening socket from the default SSLServerSocketFactory; each accepted socket is wrapped in a
 * SocketConnection.
 */
package com.dorlafen.connection;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;

public class SslServer extends ServerSocketWrapper {

	public SslServer(int port, int backlog, InetAddress ia) throws IOException {
		super(SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, ia));
	}

	public Transport accept() throws IOException {
		try {
			return new SocketConnection(serverSocket.accept());
		} catch (SSLException e) {
			// An SSLException closes the listening socket before being rethrown, so no further
			// clients can be accepted.
			System.err.println(e);
			this.serverSocket.close();
			throw e;
		}
	}
}
