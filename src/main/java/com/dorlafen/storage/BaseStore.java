package com.dorlafen.storage;

import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the stores that keep their bytes elsewhere than in a file of their own (FileLob: the
 * buffered content of a remote file): the name of the file, its access mode (getCapacity; 0 to 3
 * write, other values read only) and the lock the positioned operations of AbstractLobStream hold
 * between seek and transfer. Subclasses give the position (setPosition) and the reads
 * (readChars); the rest of AbstractLobStream's primitives are theirs too.
 */
public abstract class BaseStore extends AbstractLobStream {

	/** Guards the subclass's state against a concurrent close. */
	protected final Object lock = new Object();

	/** What the store was opened through; cleared when it closes. */
	protected Object resource;

	protected String fileName;

	private int capacity;

	private final int blockSize;

	private final ReentrantLock range = new ReentrantLock();

	protected BaseStore(String fileName, int access, int blockSize) {
		this.fileName = fileName;
		this.capacity = access;
		this.blockSize = blockSize;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public String toString() {
		return fileName;
	}

	protected void lockRange(long topPosition) {
		range.lock();
	}

	protected void unlockRange() {
		range.unlock();
	}

	/** The access mode the store is open in. */
	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int access) {
		this.capacity = access;
	}

	public void seek(long pos) throws SQLException {
		setPosition(pos);
	}

	public int readBytes(byte[] b, int off, int len) throws SQLException {
		return readChars(b, off, len);
	}

	public abstract void setPosition(long pos) throws SQLException;

	public abstract int readChars(byte[] buffer, int offset, int count) throws SQLException;
}
