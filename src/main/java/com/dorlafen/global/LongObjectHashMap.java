package com.dorlafen.global;

/**
 * A hash table from long keys to objects, without boxing the keys: each bucket is a chain of
 * LongHashEntry nodes. The table doubles when it holds more entries than three quarters of its
 * buckets. Not synchronized.
 */
public class LongObjectHashMap {

	private LongHashEntry[] table;

	private int size;

	public LongObjectHashMap(int initialCapacity) {
		table = new LongHashEntry[initialCapacity < 1 ? 1 : initialCapacity];
	}

	private static int index(long key, int length) {
		int h = (int) (key ^ (key >>> 32));
		return (h & 0x7FFFFFFF) % length;
	}

	/** The object stored under key, or null. */
	public Object get(long key) {
		for (LongHashEntry e = table[index(key, table.length)]; e != null; e = e.next)
			if (e.key == key)
				return e.object;
		return null;
	}

	public boolean containsKey(long key) {
		for (LongHashEntry e = table[index(key, table.length)]; e != null; e = e.next)
			if (e.key == key)
				return true;
		return false;
	}

	/** Stores object under key; the object stored there before, or null. */
	public Object put(long key, Object object) {
		int i = index(key, table.length);
		for (LongHashEntry e = table[i]; e != null; e = e.next)
			if (e.key == key) {
				Object old = e.object;
				e.object = object;
				return old;
			}
		if (size >= table.length * 3 / 4) {
			rehash(table.length * 2 + 1);
			i = index(key, table.length);
		}
		table[i] = new LongHashEntry(key, object, table[i]);
		size++;
		return null;
	}

	/** Removes key; the object that was stored under it, or null. */
	public Object remove(long key) {
		int i = index(key, table.length);
		LongHashEntry prev = null;
		for (LongHashEntry e = table[i]; e != null; prev = e, e = e.next)
			if (e.key == key) {
				if (prev == null)
					table[i] = e.next;
				else
					prev.next = e.next;
				size--;
				return e.object;
			}
		return null;
	}

	private void rehash(int capacity) {
		LongHashEntry[] old = table;
		table = new LongHashEntry[capacity];
		for (int i = 0; i < old.length; i++)
			for (LongHashEntry e = old[i]; e != null;) {
				LongHashEntry next = e.next;
				int j = index(e.key, capacity);
				e.next = table[j];
				table[j] = e;
				e = next;
			}
	}
}
