package com.dorlafen.storage;

import java.io.IOException;

/**
 * A file opened on a FileProxy server (see FileProxyClient): reads and writes at the file's
 * position on the server, its length, and byte-range locks that the server keeps for this file id.
 */
class LockableFile {

	private FileProxyClient client;

	private final long id;

	private final String name;

	/**
	 * Opens the file through the store file's client; access 0 to 3 opens it for writing (a
	 * missing file is created), any other value only for reading.
	 */
	LockableFile(StoreFile file, int access) throws IOException {
		this.client = file.getClient();
		this.name = file.getFile().getAbsolutePath();
		if (client.isClosed())
			throw new IOException("The FileProxy connection is closed.");
		this.id = client.openFile(name, access);
		if (id <= 0)
			throw new IOException("FileProxy failed to open " + name + ".");
	}

	private FileProxyClient client() throws IOException {
		if (client == null)
			throw new IOException("Failed to access " + name + " for it has been closed.");
		return client;
	}

	void seek(long position) throws IOException {
		if (!client().setRange(id, position))
			throw new IOException("FileProxy failed to seek " + name + " to " + position + ".");
	}

	/** Reads at the position; -1 at the end of the file. */
	int read(byte[] b, int off, int len) throws IOException {
		int n = client().readFile(id, b, off, len);
		return n == 0 && len > 0 ? -1 : n;
	}

	void write(byte[] b, int off, int len) throws IOException {
		if (client().writeFile(id, b, off, len) != len)
			throw new IOException("FileProxy failed to write " + len + " bytes to " + name + ".");
	}

	void truncate(long length) throws IOException {
		if (!client().truncate(id, length))
			throw new IOException("FileProxy failed to set the length of " + name + " to " + length + ".");
	}

	long getLength() throws IOException {
		long length = client().getFileLength(id);
		if (length < 0)
			throw new IOException("FileProxy failed to get the length of " + name + ".");
		return length;
	}

	/** Locks the region if no other file id on the server holds a conflicting lock; no wait. */
	boolean tryLock(long position, long len, boolean shared) throws IOException {
		return client().createFile(id, position, len, shared);
	}

	/**
	 * Locks the region, retrying every 5 ms for up to flags milliseconds (0 means 1000); false
	 * when it stays locked by others or the wait is interrupted.
	 */
	boolean lockRegion(long position, long len, boolean shared, int flags) throws IOException {
		if (tryLock(position, len, shared))
			return true;
		if (flags == 0)
			flags = 1000;
		while (flags > 0) {
			flags -= 5;
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return false;
			}
			if (tryLock(position, len, shared))
				return true;
		}
		return false;
	}

	void unlock(long position, long len) throws IOException {
		if (!client().removeRange(id, position, len))
			throw new IOException("FileProxy failed to unlock the region[" + position + "," + (position + len) + "] of "
					+ name + ".");
	}

	/** Closes the file on the server (its locks go with it); a second call does nothing. */
	void close() throws IOException {
		FileProxyClient c = client;
		client = null;
		if (c != null && !c.isClosed())
			c.checkAvailable(id);
	}
}
