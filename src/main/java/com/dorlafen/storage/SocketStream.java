package com.dorlafen.storage;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * The buffer a connection that does not keep its temporary data in memory fills from a remote
 * input (see AbstractStream.create): the first limit bytes stay in memory; once the data grows
 * past them it moves to a temporary file (in the directory of property "tmpdir", else the JVM's),
 * which prepare() deletes.
 */
public class SocketStream extends AbstractStream {

	private final int limit;

	private final File directory;

	private ByteArrayBuffer memory;

	private File file;

	private RandomAccessFile raf;

	private long size;

	private boolean released;

	public SocketStream(Session session, int limit) {
		this.limit = limit < 0 ? 0 : limit;
		String dir = session == null ? null : session.getProperty("tmpdir");
		this.directory = dir == null || dir.length() == 0 ? null : new File(dir);
		this.memory = new ByteArrayBuffer(Math.min(this.limit, 65536) + 1);
	}

	public File getFile() {
		return file;
	}

	/** Drops the data and deletes the temporary file; isReady reports true from then on. */
	public synchronized void prepare() {
		released = true;
		memory = null;
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
			}
			raf = null;
		}
		if (file != null) {
			file.delete();
			file = null;
		}
	}

	public boolean isReady() {
		return released;
	}

	public long getLength() throws SQLException {
		if (!hasNoInput()) {
			if (length == Long.MAX_VALUE) {
				waitForBytes(length);
			}
			return length;
		}
		return size;
	}

	private void checkOpen() throws SQLException {
		if (released)
			throw SQLState.SQLException("Failed to access the buffer of remote data for it has been released.", 393216);
	}

	private SQLException wrap(IOException e) {
		return SQLState.SQLException("Failed to access the buffer file " + file + ": " + e.getMessage(), e, 393216);
	}

	/** Moves the data from memory to a new temporary file. */
	private void spill() throws SQLException {
		try {
			file = File.createTempFile("rmt", ".tmp", directory);
			file.deleteOnExit();
			raf = new RandomAccessFile(file, "rw");
			raf.write(memory.getBuffer(), 0, (int) size);
			memory = null;
		} catch (IOException e) {
			throw wrap(e);
		}
	}

	public synchronized void truncate(long newLength) throws SQLException {
		checkOpen();
		try {
			if (raf != null)
				raf.setLength(newLength);
			else if (newLength > limit) {
				spill();
				raf.setLength(newLength);
			} else
				memory.setLength((int) newLength);
		} catch (IOException e) {
			throw wrap(e);
		}
		size = newLength;
	}

	public synchronized void writeAt(long pos, byte[] buf, int off, int len) throws SQLException {
		checkOpen();
		if (raf == null && pos + len > limit)
			spill();
		if (raf != null) {
			try {
				raf.seek(pos);
				raf.write(buf, off, len);
			} catch (IOException e) {
				throw wrap(e);
			}
		} else
			memory.write((int) pos, buf, off, len);
		if (pos + len > size)
			size = pos + len;
	}

	/** Waits until pos + len bytes have arrived or the input ends; -1 at the end of the data. */
	public int readAt(long pos, byte[] buf, int off, int len) throws SQLException {
		waitForBytes(pos + len);
		synchronized (this) {
			checkOpen();
			if (pos >= size)
				return -1;
			int n = (int) Math.min(len, size - pos);
			if (raf == null)
				return memory.read((int) pos, buf, off, n);
			try {
				raf.seek(pos);
				raf.readFully(buf, off, n);
			} catch (IOException e) {
				throw wrap(e);
			}
			return n;
		}
	}
}
