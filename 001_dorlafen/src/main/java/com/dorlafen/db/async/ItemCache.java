/*
 * Abstract SequenceCounter that holds a list of items and a way to reach the session. findByKey
 * locks the list and scans it from the end for a CachedItem whose counter value equals the key. It
 * returns null when no item matches.
 */
package com.dorlafen.db.async;

import com.dorlafen.connection.Session2;
import com.dorlafen.connection.SequenceCounter;
import com.dorlafen.global.ObjectArrayList;

public abstract class ItemCache extends SequenceCounter {
	protected ObjectArrayList items;

	public abstract Session2 getDriver();

	public CachedItem findByKey(int key) {
		Object match = null;
		synchronized (items) {
			for (int i = items.size() - 1; i >= 0; i--) {
				Object item = items.get(i);
				if (((item instanceof CachedItem))
						&& (((CachedItem) item).getValue() == key))
					return (CachedItem) item;
			}

		}
		return null;
	}

	public ItemCache() {
		super();
		items = new ObjectArrayList(10);
	}
}
