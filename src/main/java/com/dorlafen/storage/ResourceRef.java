package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * A counted pool entry: callers take uses with acquire/reserve and give them back with release.
 * When the last use is given back with a negative delay the entry is closed at once (through its
 * pool when it has one); otherwise it stays open for the next caller.
 */
public abstract class ResourceRef implements Reservable {
	public static final int STATE_CLOSED = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_CLOSING = 2;

	/** The key the entry stands under in its pool. */
	public final String key;
	/** The value the pool keeps under key once the entry is closed (e.g. the full path). */
	protected String value;
	protected final int type;
	protected int waitTimeout;
	protected int state = STATE_READY;
	private int uses;
	protected long lastUse = System.currentTimeMillis();

	/** type is the count taken by the caller that creates the entry (the pool's priority). */
	protected ResourceRef(String key, String value, int type, int waitTimeout) {
		this.key = key;
		this.uses = type;
		this.value = value;
		this.type = type;
		this.waitTimeout = waitTimeout;
	}

	public abstract void close() throws SQLException;

	/** The pool that owns the entry; null when it was made outside a pool. */
	protected ObjectPool getPool() {
		return null;
	}

	public final ObjectPool getOwner() {
		return getPool();
	}

	public String getValue() {
		return value;
	}

	public final String getSize() {
		return getValue();
	}

	public synchronized boolean isBusy() {
		return state == STATE_CLOSING;
	}

	public synchronized boolean isInUse() {
		return uses > 0;
	}

	/** A closed entry must be opened again before it is handed out. */
	public synchronized boolean needsLoad() {
		return state == STATE_CLOSED;
	}

	public void acquire(int count) throws SQLException {
		reserve(count);
	}

	public synchronized void reserve(int count) throws SQLException {
		// An entry that another thread is closing is waited for (up to 5 s): once closed, its pool
		// no longer maps it and ObjectPool.getOrCreateWithTimeout retries with a new one.
		long end = System.currentTimeMillis() + 5000L;
		boolean interrupted = false;
		while (state == STATE_CLOSING && System.currentTimeMillis() < end) {
			try {
				wait(20L);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
		if (state != STATE_READY)
			throw SQLState.SQLException("Resource " + key + " is " + (state == STATE_CLOSED ? "closed" : "being closed") + ".", 270336);
		uses += count;
		lastUse = System.currentTimeMillis();
	}

	public void release(int count, int delay) throws SQLException {
		boolean idle;
		synchronized (this) {
			uses -= count;
			if (uses < 0)
				uses = 0;
			lastUse = System.currentTimeMillis();
			idle = uses == 0;
		}
		if (idle)
			onIdle(delay);
	}

	/** The last use was given back: a negative delay closes the entry now. */
	protected void onIdle(int delay) throws SQLException {
		if (delay < 0)
			closeEntry(true);
	}

	/** Close the entry, dropping it from its pool when it has one. */
	public void closeNow() throws SQLException {
		closeEntry(false);
	}

	/** Close the entry; when idleOnly is true it is left open if a use is held again. */
	private void closeEntry(boolean idleOnly) throws SQLException {
		synchronized (this) {
			if (state != STATE_READY || (idleOnly && uses > 0))
				return;
			state = STATE_CLOSING;
		}
		try {
			ObjectPool pool = getOwner();
			if (pool != null)
				pool.releaseEntry(this, false);
			else
				close();
		} finally {
			synchronized (this) {
				state = STATE_CLOSED;
			}
		}
	}

	/** Forget the uses of an entry whose close has run; it must be loaded again. */
	public synchronized void reset() {
		uses = 0;
		state = STATE_CLOSED;
	}
}
