package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.sql.SQLException;

/**
 * A pooled resource holding a file lock.
 * 
 *
 */
public class FileLockHandle extends LobResource {
	private FileLock lock;

	// Set by release, so a reopened file does not take the region again.
	private boolean released;

	/**
	 * Construct this object with the given type.
	 * 
	 * @param type the pool object
	 */
	protected FileLockHandle(Object type, FileLock lock) {
		super(type);
		this.lock = lock;
	}

	public final long getLength() {
		return this.lock.size();
	}

	public final long getPosition() {
		return this.lock.position();
	}

	/**
	 * Release the file lock; a closed channel is ignored.
	 * 
	 * @throws SQLException if any error happen.
	 */
	protected synchronized void release() throws SQLException {
		// A lock whose channel is already closed counts as released. Other I/O errors become
		// SQLException.
		released = true;
		try {
			lock.release();
		} catch (java.nio.channels.ClosedChannelException e) {
		} catch (IOException e) {
			throw SQLState.SQLException(e.toString(), 393216);
		}
	}

	/**
	 * Takes the region again on channel, the reopened file's (closing the old channel dropped the
	 * lock); false when another program or channel got it first, or an exclusive region meets a
	 * read-only channel. A released region is left free.
	 */
	final synchronized boolean retake(java.nio.channels.FileChannel channel) throws IOException {
		if (released)
			return true;
		try {
			FileLock again = channel.tryLock(lock.position(), lock.size(), lock.isShared());
			if (again == null)
				return false;
			lock = again;
			return true;
		} catch (java.nio.channels.OverlappingFileLockException | java.nio.channels.NonWritableChannelException e) {
			return false;
		}
	}

	public final String toString() {
		// Printed as position and size, for example "0:100".
		return lock.position() + ":" + lock.size();
	}
}
