package com.dorlafen.storage;

import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;

/**
 * A byte range locked in a store by its lockRegion (a PageContext) or openSegment (an
 * AbstractLobStream): releasing it gives the range back to the store (once; later releases do
 * nothing).
 */
public class LockedRegion extends LobResource {

	private PageContext store;

	private AbstractLobStream lob;

	private final long position;

	private final long length;

	private final boolean shared;

	public LockedRegion(Object holder, PageContext store, long position, long length, boolean shared) {
		super(holder);
		this.store = store;
		this.position = position;
		this.length = length;
		this.shared = shared;
	}

	public LockedRegion(Object holder, AbstractLobStream lob, long position, long length, boolean shared) {
		super(holder);
		this.lob = lob;
		this.position = position;
		this.length = length;
		this.shared = shared;
	}

	public long getLength() {
		return length;
	}

	public long getPosition() {
		return position;
	}

	protected synchronized void release() throws SQLException {
		if (store != null) {
			PageContext s = store;
			store = null;
			s.releaseRegion(position, length);
		} else if (lob != null) {
			AbstractLobStream l = lob;
			lob = null;
			l.setRegionLength(position, length);
		}
	}

	/**
	 * Locks the region again in lf, the store's file reopened on the server (the old file id's locks
	 * went with it); false when another holds it now. A released region is left free. Not synchronized:
	 * the store calls it under its monitor, which release takes after this object's.
	 */
	boolean relock(LockableFile lf) throws java.io.IOException {
		return store == null || lf.tryLock(position, length, shared);
	}

	public String toString() {
		return position + ":" + length;
	}
}
