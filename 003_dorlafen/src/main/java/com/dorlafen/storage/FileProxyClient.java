/*
 * Speaks a binary request/reply protocol to a file-proxy server over one TCP socket. Each request
 * method writes a one-byte command and its arguments to the buffered output, flushes, then blocks
 * until it has read a reply of fixed shape. All request methods are synchronized on the client, so
 * requests from different threads cannot interleave on the stream. Ints and longs are encoded by
 * ByteCodec in a shared scratch buffer, and strings go out as an int length followed by ISO8859_1
 * bytes. The constructor's handshake must succeed before any request, and close sends a last
 * command and drops the socket.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class FileProxyClient {
	private static final String PROTOCOL_HEADER = "FileProxy Connection1.0";
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Scratch space of 1024 bytes for fixed-size fields and short strings; every request shares
	 * it, so it is only touched from the constructor or under the client's lock.
	 */
	private byte[] buffer;
	private Socket socket;
	private InputStream input;
	private OutputStream output;

	/**
	 * Reads exactly len bytes of the reply; the stream ending first means the server went away.
	 */
	private void readFully(byte[] b, int off, int len) throws IOException {
		// InputStream.read may return fewer bytes than asked, so this loops until len reaches
		// zero; for example, len 8 arriving as 3 and then 5 bytes takes two reads.
		while (len > 0) {
			int count = this.input.read(b, off, len);
			if (count < 0)
				throw new IOException("Failed to get response message from FileProxy.");
			off += count;
			len -= count;
		}
	}

	private void writeByte(byte b) throws IOException {
		this.buffer[0] = b;
		this.output.write(this.buffer, 0, 1);
	}

	private void writeInt(int value) throws IOException {
		ByteCodec.writeInt(value, this.buffer, 0, 4);
		this.output.write(this.buffer, 0, 4);
	}

	private void writeLong(long value) throws IOException {
		ByteCodec.writeLong(value, this.buffer, 0, 8);
		this.output.write(this.buffer, 0, 8);
	}

	// length-prefixed block
	private void writeBytes(byte[] buffer, int off, int len) throws IOException {
		writeInt(len);
		this.output.write(buffer, off, len);
	}

	private void writeString(String value) throws IOException {
		byte[] bytes = StringUtils.getBytes(value, "ISO8859_1");
		writeBytes(bytes, 0, bytes.length);
	}

	private void writeBoolean(boolean value) throws IOException {
		writeByte(value ? (byte) 1 : (byte) 0);
	}

	private void flush() throws IOException {
		this.output.flush();
	}

	private int readInt() throws IOException {
		readFully(this.buffer, 0, 4);
		return ByteCodec.readInt(this.buffer, 0, 4);
	}

	private long readLong() throws IOException {
		readFully(this.buffer, 0, 8);
		return ByteCodec.readLong(this.buffer, 0, 8);
	}

	private boolean readBoolean() throws IOException {
		readFully(this.buffer, 0, 1);
		return this.buffer[0] != 0;
	}

	private String readString() throws IOException {
		int length = readInt();
		if (length < 0)
			throw new IOException("Invalid string length: " + length);
		// A string of up to 1024 bytes reuses the scratch buffer; a longer one, say 5000 bytes,
		// gets its own array so it is not cut short.
		byte[] b = length > this.buffer.length ? new byte[length] : this.buffer;
		readFully(b, 0, length);

		return StringUtils.newString(b, 0, length, "ISO8859_1");
	}

	public boolean isClosed() {
		return this.socket == null;
	}

	public FileProxyClient(String host, int port) throws IOException {
		this.buffer = new byte[1024];

		this.socket = null;
		try {
			this.socket = new Socket(host, port);
		} catch (UnknownHostException ex) {
			throw new IOException(ex.getMessage());
		}
		this.input = this.socket.getInputStream();
		// Output is buffered, so a command and its arguments leave together on flush; a request
		// that does not end in flush is never seen by the server.
		this.output = new java.io.BufferedOutputStream(this.socket.getOutputStream());
		try {
			// The 8-second timeout covers only the handshake; once the reply matches, it is reset
			// to 0 so later requests wait as long as the server takes.
			this.socket.setSoTimeout(8000);

			// hand shake

			writeString("FileProxy Connection1.0");
			flush();

			// The server must echo the exact header back; any other reply, a timeout or an I/O
			// error closes the socket and rethrows.
			if (!("FileProxy Connection1.0".equals(readString())))
				throw new IOException(
						"Failed to find out FileProxy Connection1.0 service on port "
								+ port + "of " + host + ".");
			this.socket.setSoTimeout(0);
		} catch (IOException ex) {
			try {
				this.socket.close();
			} catch (IOException ignored) {
			}
			throw ex;
		}
	}

	public synchronized void close() throws IOException {
		if (this.socket != null) {
			// Command

			try {
				writeByte((byte) 67);

				// Flush

				flush();
			} finally {
				// The finally clears the streams and the socket even when sending the command
				// fails, so isClosed reports true afterwards.
				this.input = null;
				this.output = null;
				this.socket.close();
				this.socket = null;
			}
		}
	}

	protected synchronized boolean checkAvailable(long fileId) throws IOException {
		writeByte((byte) 99);
		writeLong(fileId);
		flush();

		return readBoolean();
	}

	protected synchronized long openFile(String name, int mode) throws IOException {
		writeByte((byte) 79);
		writeString(name);
		writeInt(mode);
		flush();
		return readLong();
	}

	public synchronized int queryFileType(File file) {
		if (isClosed()) {
			// A closed client, and any I/O failure below, yields type 4 instead of an exception.
			return 4;
		}
		try {
			writeByte((byte) 71);
			writeString(file.getAbsolutePath());
			flush();
			return readInt();
		} catch (IOException e) {
		}
		return 4;
	}

	protected synchronized boolean truncate(long fileId, long offset)
			throws IOException {
		writeByte((byte) 83);
		writeLong(fileId);
		writeLong(offset);
		flush();

		return readBoolean();
	}

	protected synchronized boolean setRange(long startId, long endId) throws IOException {
		writeByte((byte) 115);
		writeLong(startId);
		writeLong(endId);
		flush();

		return readBoolean();
	}

	protected synchronized int readFile(long fileId, byte[] buffer, int off,int len) throws IOException {
		writeByte((byte) 82);
		writeLong(fileId);
		writeInt(len);
		flush();
		// The server may send fewer bytes than asked; a length outside 0..len is rejected before
		// any read, so the caller's buffer is never written past off plus len.
		int length = readInt();
		if (length < 0 || length > len)
			throw new IOException("Invalid block length: " + length);
		readFully(buffer, off, length);

		return length;
	}

	protected synchronized int writeFile(long fileId, byte[] buffer, int off,
			int len) throws IOException {
		writeByte((byte) 87);
		writeLong(fileId);
		// The data go out length-prefixed, and the returned int is whatever count the server
		// reports back.
		writeBytes(buffer, off, len);
		flush();

		return readInt();
	}

	protected synchronized long getFileLength(long fileId) throws IOException {
		writeByte((byte) 76);
		writeLong(fileId);
		flush();

		return readLong();
	}

	protected synchronized boolean createFile(long oldFile, long newFile,
			long size, boolean mkdir) throws IOException {
		writeByte((byte) 84);
		writeLong(oldFile);
		writeLong(newFile);
		writeLong(size);
		writeBoolean(mkdir);
		flush();

		return readBoolean();
	}

	protected synchronized boolean removeRange(long address, long start, long length)
			throws IOException {
		writeByte((byte) 85);
		writeLong(address);
		writeLong(start);
		writeLong(length);
		flush();

		return readBoolean();
	}
}
