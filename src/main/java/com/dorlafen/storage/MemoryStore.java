package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An open memory file (MemoryFile): reads and writes go to its buffer at the store's position.
 * Byte-range locks are kept here, per file, among the stores open on it in this JVM.
 */
class MemoryStore extends PageContext {

	/** A locked region and the store that holds it. */
	private static final class Region {
		final long position;
		final long length;
		final boolean shared;
		final MemoryStore owner;

		Region(long position, long length, boolean shared, MemoryStore owner) {
			this.position = position;
			this.length = length;
			this.shared = shared;
			this.owner = owner;
		}
	}

	/** Locked regions of each buffer. */
	private static final Map<AbstractStream, List<Region>> locks = new HashMap<AbstractStream, List<Region>>();

	private AbstractStream data;

	private long position;

	MemoryStore(String name, AbstractStream data, int access, int blockSize) {
		super(name, access, blockSize);
		this.data = data;
	}

	private AbstractStream data() throws SQLException {
		if (data == null)
			throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
		return data;
	}

	public void seek(long position) throws SQLException {
		data();
		this.position = position;
	}

	public int readBytes(byte[] b, int offset, int len) throws SQLException {
		int n = data().readAt(position, b, offset, len);
		if (n > 0)
			position += n;
		return n;
	}

	public void writeBytes(byte[] b, int offset, int len) throws SQLException {
		if (getCapacity() < 0 || getCapacity() > 3)
			throw SQLState.SQLException("Failed to write file " + name + " for it is open to read only.", 393216);
		data().writeAt(position, b, offset, len);
		position += len;
	}

	protected void setEnd(long newLength) throws SQLException {
		data().truncate(newLength);
		if (position > newLength)
			position = newLength;
	}

	public long getLength() throws SQLException {
		return data().getLength();
	}

	/** The bytes stay in the memory namespace; only this store's locks go. */
	protected void closeStore() throws SQLException {
		if (data != null) {
			synchronized (locks) {
				List<Region> list = locks.get(data);
				if (list != null) {
					for (Iterator<Region> it = list.iterator(); it.hasNext();)
						if (it.next().owner == this)
							it.remove();
					if (list.isEmpty())
						locks.remove(data);
				}
			}
			data = null;
		}
	}

	public void setAccessMode(int access) throws SQLException {
		setCapacity(access);
	}

	/**
	 * Locks the region (keep) or only tells whether it could be locked: no other store holds an
	 * overlapping region, unless both are shared.
	 */
	private boolean tryLock(long position, long len, boolean shared, boolean keep) throws SQLException {
		AbstractStream d = data();
		synchronized (locks) {
			List<Region> list = locks.get(d);
			if (list != null)
				for (Region l : list)
					if (l.owner != this && position < l.position + l.length && l.position < position + len
							&& !(shared && l.shared))
						return false;
			if (keep) {
				if (list == null)
					locks.put(d, list = new ArrayList<Region>());
				list.add(new Region(position, len, shared, this));
			}
			return true;
		}
	}

	/** Retries every 5 ms for up to flags milliseconds (0 means 1000). */
	public LobResource lockRegion(Object holder, long position, long len, boolean shared, int flags)
			throws SQLException {
		if (flags == 0)
			flags = 1000;
		while (!tryLock(position, len, shared, true)) {
			if (flags <= 0)
				throw SQLState.SQLException("Failed to lock the data region[" + position + "," + (position + len) + "] of "
						+ name, 721152);
			flags -= 5;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				flags = 0;
			}
		}
		return new LockedRegion(holder, this, position, len, shared);
	}

	public boolean testRegion(long position, long len, boolean shared) throws SQLException {
		return !tryLock(position, len, shared, false);
	}

	protected void onUnlock(long position, long len) throws SQLException {
		synchronized (locks) {
			List<Region> list = data == null ? null : locks.get(data);
			if (list != null)
				for (Iterator<Region> it = list.iterator(); it.hasNext();) {
					Region l = it.next();
					if (l.owner == this && l.position == position && l.length == len) {
						it.remove();
						break;
					}
				}
		}
	}
}
