/*
 * Abstract SequenceCounter that exposes the ItemCache it belongs to.
 */
package com.dorlafen.db.async;

import com.dorlafen.connection.SequenceCounter;

public abstract class CachedItem extends SequenceCounter {

	public abstract ItemCache getCache();

	public CachedItem() {
		super();
	}
}
