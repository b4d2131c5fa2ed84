package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The content of a remote file reached through an open channel (SmbFileObject: an SMB file):
 * reads and writes go straight to the server at their position, so nothing is buffered here and
 * nothing is left to send when the store over it closes. The access mode is the store's: 0 to 3
 * read and write, other modes only read.
 */
class FileCache extends AbstractStream {

	private final FileAdapter file;

	private FileProxyChannel channel;

	private final int mode;

	/** The channel's access mode for a store's access mode: "rw" for 0 to 3, else "r". */
	static String toAccessMode(int mode) {
		return mode >= 0 && mode <= 3 ? "rw" : "r";
	}

	FileCache(FileAdapter file, FileProxyChannel channel, int mode, int expectedSize) {
		this.file = file;
		this.channel = channel;
		this.mode = mode;
		this.length = expectedSize;
	}

	private FileProxyChannel channel() throws SQLException {
		if (channel == null)
			throw SQLState.SQLException("Failed to access file " + file.getName() + " for it has been closed.", 393216);
		return channel;
	}

	private SQLException failed(String what, IOException e) {
		return SQLState.SQLException("Failed to " + what + " " + file.getName() + ": " + e.getMessage(), 393216);
	}

	public synchronized long getLength() throws SQLException {
		try {
			return length = channel().length();
		} catch (IOException e) {
			throw failed("read the length of", e);
		}
	}

	/** Nothing to fill in the background: the bytes are read from the server when asked for. */
	public void prepare() {
	}

	public boolean isReady() {
		return true;
	}

	public synchronized int readAt(long pos, byte[] buffer, int offset, int size) throws SQLException {
		try {
			channel().seek(pos);
			int total = 0;
			while (total < size) {
				int n = channel.readBytes(buffer, offset + total, size - total);
				if (n <= 0)
					break;
				total += n;
			}
			return total == 0 && size > 0 ? -1 : total;
		} catch (IOException e) {
			throw failed("read", e);
		}
	}

	public synchronized void writeAt(long pos, byte[] buffer, int offset, int size) throws SQLException {
		if (!"rw".equals(toAccessMode(mode)))
			throw SQLState.SQLException("Failed to write file " + file.getName() + " for it is open to read only.", 393216);
		try {
			channel().seek(pos);
			channel.writeBytes(buffer, offset, size);
			channel.flush();
		} catch (IOException e) {
			throw failed("write", e);
		}
	}

	public synchronized void truncate(long newLength) throws SQLException {
		try {
			channel().setLength(newLength);
			length = newLength;
		} catch (IOException e) {
			throw failed("set the length of", e);
		}
	}

	/** Gives the channel back to the server. */
	public synchronized void close() throws SQLException {
		FileProxyChannel c = channel;
		channel = null;
		if (c != null)
			try {
				c.close();
			} catch (IOException e) {
				throw failed("close", e);
			}
	}
}
