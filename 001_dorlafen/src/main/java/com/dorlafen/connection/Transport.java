/*
 * Contract for a two-way byte channel: writes tagged with a message type and sequence, flush,
 * reads into a buffer range, close state, read timeout, and local and remote endpoints.
 */
package com.dorlafen.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

public interface Transport
{
	public boolean isClosed();

	public void close() throws IOException;

	public void write(byte type, int sequence, int flags, byte[] data, int index, int size) throws IOException;

	public void flush() throws IOException;

	public int read(byte[] data, int index, int size) throws IOException;

	public int getSoTimeout() throws SocketException;

	public void setSoTimeout(int timeout) throws SocketException;

	public InetAddress getLocalAddress();

	public int getLocalPort();

	public InetAddress getRemoteAddress();

	public int getRemotePort();
}
