package com.dorlafen.storage;

/**
 * An element of a RowSet (CacheList in its comments) that remembers when the list last touched it (the list's access
 * count) and can give up its value when it has not been used for a while (expire); getValue
 * gives the value back, fetching it again when it was given up.
 */
public interface CacheEntry {

	int getLastAccess();

	void setLastAccess(int access);

	/** Lets the value go from memory where it can be had again later. */
	void expire();

	Object getValue();
}
