/*
 * Client connection over TLS. It opens the socket with the default SSLSocketFactory and turns on
 * "HTTPS" endpoint identification, so the handshake also checks that the server certificate
 * matches targetMachine. It then hands the socket to SocketConnection.
 */
package com.dorlafen.connection;

import java.io.IOException;
import java.sql.SQLException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslClientSocket extends SocketConnection {

	public SslClientSocket(final String targetMachine, final int targetPort) throws IOException, SQLException {
		super(createVerifiedSocket(targetMachine, targetPort));
	}

	private static SSLSocket createVerifiedSocket(final String targetMachine, final int targetPort) throws IOException {
		final SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(targetMachine, targetPort);
		final SSLParameters parameters = socket.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(parameters);
		return socket;
	}
}
