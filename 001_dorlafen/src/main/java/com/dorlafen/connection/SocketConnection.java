/*
 * Implements Transport over a connected Socket. The streams are taken once at construction and
 * dropped on close. write and flush lock on the output stream, so writers on several threads do
 * not interleave. When that stream is a FramedOutputStream, type and sequence go through
 * writeFrame instead of a plain write.
 */
package com.dorlafen.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnection implements Transport {
	
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private FramedOutputStream framedOutputStream;
	/**
	 * Stays true until the constructor has obtained both streams.
	 */
	private boolean closed = true;
	
	/**
     * @return Returns the input.
     */
    public InputStream getInputStream() {
        return input;
    }
    /**
     * @return Returns the output.
     */
    public OutputStream getOutputStream() {
        return output;
    }
	
	public SocketConnection(Socket s) throws IOException
	{
		socket = s;
		try {
			input = s.getInputStream();
			output = s.getOutputStream();
			// The framing choice is made once here and stays fixed for the life of the connection.
			if (output instanceof FramedOutputStream) 
				framedOutputStream = (FramedOutputStream) output;
		} catch (IOException e) {
			// On failure the socket is closed before the original exception is rethrown.
			try {
				s.close();
			} catch (IOException e2) {
			}
			throw e;
		}
		closed = false;
	}
	
	public boolean isClosed() {
		return closed;
	}

	public void close() throws IOException {
		// Repeated close calls do nothing.
		if (!closed) {
			closed = true;
			output = null;
			input = null;
			socket.close();
		} 
	}

	public void write(byte type, int sequence, int size, byte[] data, int len, int pos) throws IOException {
		// The field is read into a local once, so a close after the check gives the "Connection
		// closed" IOException instead of a null dereference, and the lock is taken on a stable
		// object.
		OutputStream out = output;
		if (out == null)
			throw new IOException("Connection closed");
		synchronized (out) {
			if (framedOutputStream == null)
				out.write(data, len, pos);
			else
				framedOutputStream.writeFrame(type, sequence, size, data ,len, pos);
		}
	}

	public void flush() throws IOException {
		OutputStream out = output;
		if (out == null)
			throw new IOException("Connection closed");
		synchronized (out) {
			out.flush();
		}
	}

	public int read(byte[] data, int index, int size) throws IOException {
		return input.read(data, index, size);
	}

	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public InetAddress getRemoteAddress() {
		return socket.getInetAddress();
	}

	public int getRemotePort() {
		return socket.getPort();
	}

}
