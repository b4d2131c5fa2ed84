package com.dorlafen.connection;

import java.io.IOException;
import java.sql.SQLException;

import javax.net.ssl.SSLSocketFactory;

/**
 * The default SSLSocketFactory connects to the target inside the constructor.
 */
public class SslClientSocket extends SocketConnection {

	public SslClientSocket(final String targetMachine, final int targetPort) throws IOException, SQLException {
		super(SSLSocketFactory.getDefault().createSocket(targetMachine, targetPort));
	}
}
