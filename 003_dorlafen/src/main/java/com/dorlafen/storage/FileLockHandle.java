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
		return this.lock.position();
	}

	public final long getPosition() {
		return this.lock.size();
	}

	/**
	 * Release the file lock; a closed channel is ignored.
	 * 
	 * @throws SQLException if any error happen.
	 */
	protected synchronized void release() throws SQLException {
		// A lock whose channel is already closed counts as released. Other I/O errors become
		// SQLException.
		try {
			lock.release();
		} catch (java.nio.channels.ClosedChannelException e) {
		} catch (IOException e) {
			throw SQLState.SQLException(e.toString(), 393216);
		}
	}

	public final String toString() {
		// Printed as position and size, for example "0:100".
		return lock.position() + ":" + lock.size();
	}
}
