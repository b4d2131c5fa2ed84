package com.dorlafen.transfer;

import com.dorlafen.storage.LobResource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The page locks one open database takes in its lock file. A file lock belongs to the whole JVM,
 * and the JVM refuses a second lock on a range it already holds, so the locks on one range are
 * counted here: the first taker locks the range in the file, later takers join it, and the range
 * is given back when the last one releases. A range held shared is joined only by shared takers;
 * an exclusive taker goes to the file (and so waits for every holder, in this JVM or another
 * program).
 */
public class LockManager {

	/** File locks held now, by range ("position:length"). */
	private final Map held = new HashMap();

	/** Ranges being locked in the file now, outside the monitor of held. */
	private final Set taking = new HashSet();

	public LockManager() {
	}

	/**
	 * Locks len bytes of file from position for owner, waiting up to timeout ms.
	 */
	public LobResource lockPage(PageContext file, Object owner, long position, long len, boolean isShared,
			int timeout) throws SQLException {
		String key = position + ":" + len;
		synchronized (held) {
			while (taking.contains(key)) {
				try {
					held.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SQLException("Interrupted while waiting for a page lock");
				}
			}
			SharedLock lock = (SharedLock) held.get(key);
			if (lock != null && !(lock.shared && !isShared)) {
				lock.users++;
				return new PageLock(owner, lock);
			}
			taking.add(key);
		}
		SharedLock lock = null;
		try {
			lock = new SharedLock(key, isShared, file.lockRegion(owner, position, len, isShared, timeout));
		} finally {
			synchronized (held) {
				taking.remove(key);
				if (lock != null) {
					held.put(key, lock);
					lock.users++;
				}
				held.notifyAll();
			}
		}
		return new PageLock(owner, lock);
	}

	private void release(SharedLock lock) throws SQLException {
		synchronized (held) {
			if (--lock.users > 0)
				return;
			held.remove(lock.key);
		}
		LobResource.releaseQuietly(lock.region);
	}

	/** One range locked in the file, shared or not, and the number of its takers. */
	private static final class SharedLock {
		final String key;
		final boolean shared;
		final LobResource region;
		int users;

		SharedLock(String key, boolean shared, LobResource region) {
			this.key = key;
			this.shared = shared;
			this.region = region;
		}
	}

	/** One taker's share of a held lock; released once. */
	private final class PageLock extends LobResource {
		private SharedLock lock;

		PageLock(Object owner, SharedLock lock) {
			super(owner);
			this.lock = lock;
		}

		public long getLength() {
			return lock == null ? 0 : lock.region.getLength();
		}

		public long getPosition() {
			return lock == null ? 0 : lock.region.getPosition();
		}

		protected synchronized void release() throws SQLException {
			if (lock != null) {
				SharedLock l = lock;
				lock = null;
				LockManager.this.release(l);
			}
		}
	}
}
