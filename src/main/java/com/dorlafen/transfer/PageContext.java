package com.dorlafen.transfer;

import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.LobResource;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An open database file: reads and writes at a position, its length, and byte-range locks.
 * Subclasses give the primitives (seek, readBytes, writeBytes, getLength, setEnd, closeStore,
 * lockRegion, testRegion, onUnlock, setAccessMode); the positional operations here run a seek and
 * its read or write under the monitor, so two threads never split them.
 * <p>
 * It is the engine's storage.AbstractLobStream too (the storage code's name for an open file), whose
 * primitives map onto these: truncateTo = setAccessMode, syncAll = close, getEndPosition =
 * length, openSegment = lockRegion, tryLock = testRegion, setRegionLength = releaseRegion. So a
 * RandomAccessStore or LockableFileStore is an AbstractLobStream as well. AbstractLobStream's own
 * positional helpers (readAt, writeAt, writeStream ...) hold lockRange rather than the monitor:
 * use one family or the other on one file.
 */
public abstract class PageContext extends com.dorlafen.storage.AbstractLobStream {

	/** Guards the file handle of the subclass; positional operations hold it. */
	protected final Object monitor = new Object();

	/** Name used in messages, normally the path. */
	protected String name;

	/** What the file was opened for; dropped when it is closed. */
	protected Object context;

	/** Access mode the file is open in (0 to 3 write, other values read-only). */
	private int capacity;

	/** Size of the blocks the caller reads and writes, e.g. 4096 for database pages. */
	private final int blockSize;

	/** Key of the file in FileFactory's count of open files, while it counts this one. */
	String openKey;

	/** Set by the first close. */
	private boolean closed;

	/** Held while the file handle is swapped (see lockRange). */
	private final ReentrantLock rangeLock = new ReentrantLock();

	protected PageContext(String name, int access, int blockSize) {
		this.name = name;
		this.capacity = access;
		this.blockSize = blockSize;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int access) {
		this.capacity = access;
	}

	public final int getBlockSize() {
		return blockSize;
	}

	public String toString() {
		return name;
	}

	/**
	 * Blocks every positional operation of this file from position on until unlockRange; the
	 * stores pass 0, which covers the whole file, while they reopen their handle.
	 */
	protected void lockRange(long position) {
		rangeLock.lock();
	}

	protected void unlockRange() {
		rangeLock.unlock();
	}

	/** Wraps an I/O failure of this file as an SQLException. */
	protected SQLException flushAndWrap(IOException ex) {
		return SQLState.SQLException("Failed to access file " + name + ": " + ex.getMessage(), ex, 393216);
	}

	public abstract void seek(long position) throws SQLException;

	public abstract int readBytes(byte[] b, int offset, int len) throws SQLException;

	public abstract void writeBytes(byte[] b, int offset, int len) throws SQLException;

	protected abstract void setEnd(long newLength) throws SQLException;

	public abstract long getLength() throws SQLException;

	protected abstract void closeStore() throws SQLException;

	public abstract void setAccessMode(int access) throws SQLException;

	/**
	 * Locks len bytes from position, waiting up to flags milliseconds (0 means 1000). The handle
	 * returned carries holder as its owner and gives the region back when released.
	 */
	public abstract LobResource lockRegion(Object holder, long position, long len, boolean shared, int flags)
			throws SQLException;

	/** True when the region cannot be locked now, false when it is free. */
	public abstract boolean testRegion(long position, long len, boolean shared) throws SQLException;

	/** Called when a region taken by lockRegion is given back. */
	protected abstract void onUnlock(long position, long len) throws SQLException;

	/** Gives back a region taken by lockRegion (the LockedRegion handles call it). */
	public final void releaseRegion(long position, long len) throws SQLException {
		onUnlock(position, len);
	}

	public final boolean isRegionLocked(long position, long len, boolean shared) throws SQLException {
		return testRegion(position, len, shared);
	}

	public final long length() throws SQLException {
		rangeLock.lock();
		try {
			synchronized (monitor) {
				return getLength();
			}
		} finally {
			rangeLock.unlock();
		}
	}

	public final void setLength(long newLength) throws SQLException {
		rangeLock.lock();
		try {
			synchronized (monitor) {
				setEnd(newLength);
			}
		} finally {
			rangeLock.unlock();
		}
	}

	public final void close() throws SQLException {
		synchronized (monitor) {
			// a second close (e.g. AbstractLobStream's finalizer after an explicit close) does nothing
			if (closed)
				return;
			closed = true;
		}
		try {
			closeStore();
		} finally {
			FileFactory.closed(this);
		}
	}

	/**
	 * Reads from position until b is full or the file ends. Returns the number of bytes read, or
	 * -1 when position is at or past the end.
	 */
	public final int read(long position, byte[] b) throws SQLException {
		return read(position, b, 0, b.length);
	}

	public final int read(long position, byte[] b, int offset, int len) throws SQLException {
		rangeLock.lock();
		try {
			synchronized (monitor) {
				seek(position);
				int done = 0;
				while (done < len) {
					int n = readBytes(b, offset + done, len - done);
					if (n <= 0)
						break;
					done += n;
				}
				return done == 0 && len > 0 ? -1 : done;
			}
		} finally {
			rangeLock.unlock();
		}
	}

	public final void write(long position, byte[] b, int offset, int len) throws SQLException {
		rangeLock.lock();
		try {
			synchronized (monitor) {
				seek(position);
				writeBytes(b, offset, len);
			}
		} finally {
			rangeLock.unlock();
		}
	}

	public final void writeAt(long position, byte[] b) throws SQLException {
		write(position, b, 0, b.length);
	}

	public final void writeBytes(long position, byte[] b, int offset, int len) throws SQLException {
		write(position, b, offset, len);
	}

	/**
	 * Sets the one-byte field at position to value (its low byte), e.g. the format version byte of
	 * a database header.
	 */
	public final void setOption(long position, int value) throws SQLException {
		write(position, new byte[] { (byte) value }, 0, 1);
	}

	/**
	 * Makes a shorter file reach lastPosition: the byte there is written with value, so the file
	 * grows to lastPosition + 1 bytes (an index file allocating its next block). A file already as
	 * long is left as it is.
	 */
	public final void extend(long lastPosition, int value) throws SQLException {
		if (length() <= lastPosition)
			setOption(lastPosition, value);
	}

	/** Writes value as four little-endian bytes at position. */
	public final void writeValue(long position, int value) throws SQLException {
		byte[] b = new byte[4];
		ByteCodec.writeInt(value, b, 0, 4);
		write(position, b, 0, 4);
	}

	/** Writes the header at position and the block right after it. */
	public final void writeHeader(long position, byte[] header, byte[] block) throws SQLException {
		write(position, header, 0, header.length);
		write(position + header.length, block, 0, block.length);
	}

	/** Copies source from sourcePosition to its end into this file from position. */
	public final long writeFrom(long position, PageContext source, long sourcePosition) throws SQLException {
		byte[] buf = new byte[blockSize > 0 ? blockSize : 4096];
		long pos = position;
		long from = sourcePosition;
		int n;
		while ((n = source.read(from, buf)) > 0) {
			write(pos, buf, 0, n);
			pos += n;
			from += n;
		}
		return pos - position;
	}

	/**
	 * Reads the line that starts at position into out, without its end (LF or CR LF), reading
	 * the file through buf. Returns the bytes the line took with its end, 0 at the end of the file.
	 */
	public final int readInto(long position, ByteArrayBuilder out, byte[] buf) throws SQLException {
		long pos = position;
		int n;
		while ((n = read(pos, buf)) > 0) {
			for (int i = 0; i < n; i++) {
				if (buf[i] == '\n') {
					out.write(buf, 0, i);
					if (out.length() > 0 && out.buffer()[out.length() - 1] == '\r')
						out.setLength(out.length() - 1);
					return (int) (pos - position) + i + 1;
				}
			}
			out.write(buf, 0, n);
			pos += n;
		}
		return (int) (pos - position);
	}

	/** AbstractLobStream's name for setAccessMode. */
	public void truncateTo(int access) throws SQLException {
		setAccessMode(access);
	}

	/** AbstractLobStream's name for close. */
	protected void syncAll() throws SQLException {
		close();
	}

	protected long getEndPosition() throws SQLException {
		return length();
	}

	public LobResource openSegment(Object holder, long position, long len, boolean shared, int flags)
			throws SQLException {
		return lockRegion(holder, position, len, shared, flags);
	}

	public boolean tryLock(long position, long len, boolean shared) throws SQLException {
		return testRegion(position, len, shared);
	}

	protected void setRegionLength(long position, long len) throws SQLException {
		releaseRegion(position, len);
	}
}
