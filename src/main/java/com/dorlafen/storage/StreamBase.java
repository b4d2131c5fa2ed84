package com.dorlafen.storage;

import com.dorlafen.global.CacheCleaner;
import com.dorlafen.global.CacheKey;

import java.sql.SQLException;

/**
 * A pooled stream that stays open for a while after its last use: releasing the last use with a
 * positive delay hands it to a CacheCleaner, which closes it once the delay ran out unless it was
 * taken again meanwhile. A zero delay means the delay given at construction.
 */
public abstract class StreamBase extends ResourceRef implements CacheKey {
	protected boolean shared = true;
	private int timeout;
	private static final Object lock = new Object();
	private static CacheCleaner sharedCleaner = null;
	private static CacheCleaner exclusiveCleaner = null;

	protected StreamBase(String key, String value, int type, int waitTimeout, int timeout) throws SQLException {
		super(key, value, type, waitTimeout);
		this.timeout = timeout;
	}

	/** Open (or reopen) the stream in the given mode through the subclass's open hook. */
	protected void initialize(int mode, Session session) throws SQLException {
		onStart(mode, session);
		synchronized (this) {
			state = STATE_READY;
		}
	}

	/** A stream closed by its pool must not be used again (PooledStatement.flush). */
	protected void flushAll() throws SQLException {
		if (needsLoad())
			throw com.dorlafen.global.SQLState.SQLException("Resource " + key + " is closed.", 270336);
	}

	/** The subclass's open hook. */
	protected abstract void onStart(int mode, Session session) throws SQLException;

	/** The pool hands the stream out again: its idle time starts over. */
	public synchronized void touch(int priority) {
		lastUse = System.currentTimeMillis();
	}

	protected void onIdle(int delay) throws SQLException {
		if (delay == 0)
			delay = this.timeout;
		if (delay < 0) {
			super.onIdle(delay);
			return;
		}
		CacheCleaner cleaner;
		synchronized (lock) {
			if (shared)
				cleaner = (sharedCleaner == null) ? (sharedCleaner = new CacheCleaner()) : sharedCleaner;
			else
				cleaner = (exclusiveCleaner == null) ? (exclusiveCleaner = new CacheCleaner()) : exclusiveCleaner;
		}
		cleaner.putEntry(this, type, delay, shared);
	}

	/** Nothing left to wait for: the stream was taken again or is closed already. */
	public boolean isInterrupted(int slot) {
		return isInUse() || needsLoad();
	}

	/** Another caller is closing the stream. */
	public boolean isTimedOut(int slot) {
		return isBusy();
	}

	/** The delay ran out: close the stream unless it was taken again. */
	public void setTimeout(int slot) {
		if (!isInUse()) {
			try {
				closeNow();
			} catch (SQLException e) {
			}
		}
	}
}
