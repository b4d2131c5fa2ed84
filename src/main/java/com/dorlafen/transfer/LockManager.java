package com.dorlafen.transfer;

import com.dorlafen.storage.LobResource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The page locks one open database takes in its lock file. A file lock belongs to the whole JVM,
 * and the JVM refuses a second lock on a range it already holds, so shared locks on the same range
 * are counted here: the first taker locks the range in the file, later shared takers join it, and
 * the range is given back when the last one releases. Exclusive locks always go to the file (and
 * so wait for every holder, in this JVM or another program).
 */
public class LockManager {

	/** Shared file locks held now, by range ("position:length"). */
	private final Map shared = new HashMap();

	public LockManager() {
	}

	/**
	 * Locks len bytes of file from position for owner, waiting up to timeout ms.
	 */
	public LobResource lockPage(PageContext file, Object owner, long position, long len, boolean isShared,
			int timeout) throws SQLException {
		if (!isShared)
			return file.lockRegion(owner, position, len, false, timeout);
		String key = position + ":" + len;
		synchronized (shared) {
			SharedLock lock = (SharedLock) shared.get(key);
			if (lock == null) {
				lock = new SharedLock(key, file.lockRegion(owner, position, len, true, timeout));
				shared.put(key, lock);
			}
			lock.users++;
			return new PageLock(owner, lock);
		}
	}

	private void release(SharedLock lock) throws SQLException {
		synchronized (shared) {
			if (--lock.users > 0)
				return;
			shared.remove(lock.key);
		}
		LobResource.releaseQuietly(lock.region);
	}

	/** One range locked shared in the file and the number of its takers. */
	private static final class SharedLock {
		final String key;
		final LobResource region;
		int users;

		SharedLock(String key, LobResource region) {
			this.key = key;
			this.region = region;
		}
	}

	/** One taker's share of a shared lock; released once. */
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
