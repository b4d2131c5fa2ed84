package com.dorlafen.global;

import java.util.LinkedHashMap;

/**
 * A map whose entries are kept in the order of their last use (or of their insertion, when made
 * with accessOrder false), oldest first. Keys are compared with equals. It drops nothing by
 * itself: its owners trim it when it grows too large. Every method is synchronized on the cache,
 * so owners may also lock it to do several steps at once.
 */
public class LruCache {

	private final LinkedHashMap map;

	public LruCache() {
		this(16, 0.75f, false);
	}

	public LruCache(int initialCapacity, boolean accessOrder) {
		this(initialCapacity, 0.75f, accessOrder);
	}

	public LruCache(int initialCapacity, float loadFactor, boolean accessOrder) {
		map = new LinkedHashMap(initialCapacity < 1 ? 1 : initialCapacity,
				loadFactor > 0 ? loadFactor : 0.75f, accessOrder);
	}

	/**
	 * The value stored under key, or null; with access order, the entry becomes the newest.
	 */
	public synchronized Object get(Object key) {
		return map.get(key);
	}

	/**
	 * Stores value under key and returns the value it replaces, or null.
	 */
	public synchronized Object put(Object key, Object value) {
		return map.put(key, value);
	}

	public synchronized Object remove(Object key) {
		return map.remove(key);
	}

	public synchronized boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	/**
	 * The values, oldest first, in a new array.
	 */
	public synchronized Object[] values() {
		return map.values().toArray();
	}

	/**
	 * The same as values().
	 */
	public synchronized Object[] toArray() {
		return values();
	}
}
