package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * A large value of a RowSet (RowSet.wrapValue): when it expires it is written once to the
 * list's LobStore (a temporary file) and dropped from memory; getValue reads it back from there.
 * Without a store (an unbounded list) the value always stays in memory.
 */
public class WrappedValue implements CacheEntry {

	private Object value;

	private final LobStore store;

	/** Where the value stands in the store, or -1 while it was never written there. */
	private long offset = -1;

	private int lastAccess;

	public WrappedValue(Object value, LobStore store) {
		this.value = value;
		this.store = store;
	}

	public int getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(int access) {
		lastAccess = access;
	}

	/** A value that can't be written to the store stays in memory. */
	public synchronized void expire() {
		if (store == null || value == null)
			return;
		try {
			if (offset < 0)
				offset = store.appendObject(value);
			value = null;
		} catch (SQLException e) {
			// kept in memory
		}
	}

	public synchronized Object getValue() {
		if (value == null && offset >= 0) {
			try {
				value = store.readObjectAtOffset(offset);
			} catch (SQLException e) {
				throw new IllegalStateException("Failed to read a cached value back: " + e.getMessage(), e);
			}
		}
		return value;
	}
}
