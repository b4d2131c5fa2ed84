package com.dorlafen.connection;

import java.io.IOException;
import java.net.SocketException;

/**
 * Channel for server connections.
 */
public interface ServerChannel {

	/**
	 * Is the physical channel open?
	 *
	 * @return <TT>boolean</TT> indicating whether the channel is open.
	 */
	public boolean isOpen();

	/**
	 * Shutdown the channel.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	public void shutdown() throws IOException;

	/**
	 * Accept a new client.
	 * 
	 * @return A <TT>Transport</TT> representing the connection.
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	public Transport accept() throws IOException;

	/**
	 * Set the socket timeout.
	 *
	 * @param timeout
	 *            Number of milliseconds to timeout.
	 * @exception SocketException
	 *                if an I/O error occurs
	 */
	public void setSoTimeout(int timeout) throws SocketException;
}
