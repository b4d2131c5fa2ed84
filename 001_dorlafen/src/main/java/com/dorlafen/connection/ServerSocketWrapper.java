/*
 * Adapts a ServerSocket to ServerChannel. accept blocks for the next client and wraps its Socket
 * in a SocketConnection, and setSoTimeout bounds that wait.
 */
package com.dorlafen.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

public class ServerSocketWrapper implements ServerChannel
{
	protected ServerSocket serverSocket;

	private boolean closed = false;

	public ServerSocketWrapper(int port, int backlog, InetAddress addr) throws IOException
	{
		this(new ServerSocket(port, backlog, addr));
	}

	public ServerSocketWrapper(ServerSocket serverSocket) throws IOException
	{

		this.serverSocket = serverSocket;
	}

	public boolean isOpen()
	{
		// getLocalPort returns -1 for an unbound socket, so open means bound and not yet shut
		// down.
		return !closed && serverSocket.getLocalPort() > 0;
	}

	public void shutdown() throws IOException
	{
		closed = true;
		serverSocket.close();
	}

	public Transport accept() throws IOException
	{
		return new SocketConnection(serverSocket.accept());
	}

	public void setSoTimeout(int i) throws SocketException
	{
		serverSocket.setSoTimeout(i);
	}

}
