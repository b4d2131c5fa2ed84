/*
 * Maps int keys to object values using separate chaining. Each bucket of table holds a singly
 * linked list of IntObjectNode, and a node's hash field stores the key itself. The bucket is (key
 * & 0x7FFFFFFF) % table.length. put, get, containsKey and remove walk only the chain that this
 * index selects, while keyOf, values, keys, putAll and equals walk every bucket. count tracks the
 * number of nodes, and put calls rehash once count reaches threshold. Every public method except
 * the constructors is synchronized on the instance.
 */
package com.dorlafen.global;

/**
 * Hashtable with int keys.
 */

public class IntHashtable {
	protected transient IntObjectNode table[];
	/**
	 * Number of nodes across all chains. values and keys size their arrays from it, so it must
	 * equal the number of linked nodes.
	 */
	protected transient int count;
	/**
	 * put grows the table once count reaches this value. It is (int)(capacity * loadFactor), so 11
	 * * 0.75 = 8.25 truncates to 8.
	 */
	protected int threshold;
	private float loadFactor;
	/** * \u9ed8\u8ba4\u5bb9\u91cf * **/
	private transient int capacity;

	public synchronized int getCount() {
		return this.count;
	}

	/**
	 * A negative capacity falls back to 11 and zero falls back to 1, and a non-positive or NaN
	 * load factor becomes 0.75. With capacity 1 the threshold truncates to 0, so the first put
	 * already rehashes to 3 buckets with threshold 2.
	 */
	public IntHashtable(int initialCapacity, float loadFactor) {
		if (initialCapacity < 0) {
			initialCapacity = 11;
		} else if (initialCapacity == 0) {
			initialCapacity = 1;
		}
		this.capacity = initialCapacity;

		if ((loadFactor <= 0) || Float.isNaN(loadFactor)) {
			loadFactor = 0.75f;
		}
		this.loadFactor = loadFactor;
		this.table = new IntObjectNode[initialCapacity];
		this.threshold = (int) (initialCapacity * loadFactor);
	}

	public IntHashtable(int initialCapacity) {
		this(initialCapacity, 0.75f);
	}

	public IntHashtable() {
		this(11, 0.75f);
	}

	/**
	 * Relinks the existing nodes into 2n+1 buckets, so 11 becomes 23 with threshold 17 at 0.75.
	 * Old buckets are visited from last to first and each node is pushed onto the head of its new
	 * chain, so chain order is not kept. put calls this while holding its lock.
	 */
	protected void rehash() {
		int oldCapacity = table.length;
		IntObjectNode[] oldTable = table;

		int newCapacity = (oldCapacity * 2) + 1;
		IntObjectNode newTable[] = new IntObjectNode[newCapacity];

		this.threshold = (int) (newCapacity * loadFactor);
		this.table = newTable;

		int start = oldCapacity;
		while (start-- > 0) {
			for (IntObjectNode old = oldTable[start]; old != null;) {
				IntObjectNode e = old;
				old = old.next;

				int index = (e.hash & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
	}

	public synchronized Object put(int key, Object value) {
		int index = (key & 0x7FFFFFFF) % table.length;

		for (IntObjectNode e = table[index]; e != null; e = e.next) {
			// For an existing key the value is replaced in place and count is unchanged. A null
			// return therefore means either a new key or a previous null value.
			if (e.hash == key) {
				Object old = e.value;
				e.value = value;
				return old;
			}
		}
		// The threshold check comes before insertion, and the index is recomputed because rehash
		// has changed table.length.
		if (count >= threshold) {
			rehash();
			index = (key & 0x7FFFFFFF) % table.length;
		}

		IntObjectNode n = new IntObjectNode(key, value, table[index]);
		table[index] = n;
		count++;
		return null;
	}

	public synchronized void putAll(IntHashtable hashtable) {
		// Reads the other table's buckets directly and sends each entry through put, so keys
		// already present here get the source's values.
		for (int i = 0; i < hashtable.table.length; i++)
			for (IntObjectNode entry = hashtable.table[i]; entry != null; entry = entry.next)
				this.put(entry.hash, entry.value);
	}

	public synchronized void clear() {
		// Buckets are nulled, but the array keeps its grown size and threshold.
		if (this.count > 0) {
			IntObjectNode tbl[] = table;
			int index = tbl.length;

			while (--index >= 0) {
				tbl[index] = null;
			}
			this.count = 0;
		}
	}

	public synchronized boolean containsKey(int key) {
		if (count > 0) {
			int index = (key & 0x7FFFFFFF) % table.length;
			for (IntObjectNode e = table[index]; e != null; e = e.next) {
				if (e.hash == key) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized Object get(int key) {
		// A null result covers both a missing key and a key mapped to null; containsKey tells the
		// two apart.
		if (count > 0) {
			int index = (key & 0x7FFFFFFF) % table.length;

			for (IntObjectNode e = table[index]; e != null; e = e.next) {
				if (e.hash == key) {
					return e.value;
				}
			}
		}
		return null;
	}

	/**
	 * Scans every bucket in order and returns the first key whose value ValueUtils.isEqual
	 * matches. Integer.MIN_VALUE is the not-found result.
	 */
	public synchronized int keyOf(Object value) {
		if (count > 0) {
			for (int i = 0; i < table.length; i++) {
				for (IntObjectNode e = table[i]; e != null; e = e.next) {
					if (ValueUtils.isEqual(e.value, value, false)) {
						return e.hash;
					}
				}
			}
		}
		return Integer.MIN_VALUE;
	}

	public synchronized Object remove(int key) {
		if (this.count > 0) {
			int index = (key & 0x7FFFFFFF) % table.length;
			IntObjectNode last = null;
			// last trails e, so a match is unlinked either from its predecessor or, when it is
			// first in the chain, from the bucket itself.
			for (IntObjectNode e = table[index]; e != null; last = e, e = e.next) {
				if (e.hash == key) {
					if (last != null) {
						last.next = e.next;
					} else {
						table[index] = e.next;
					}
					this.count--;
					Object value = e.value;
					// The value is cleared on the detached node before it is returned.
					e.value = null;
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Filled in bucket order, the same order keys uses, so the two arrays line up index by index
	 * while the table is unchanged.
	 */
	public synchronized Object[] values() {
		Object v[] = new Object[this.count];
		if (this.count > 0) {
			int i = 0;
			for (int j = 0; j < table.length; j++) {
				for (IntObjectNode e = table[j]; e != null; e = e.next) {
					v[i++] = e.value;
				}
			}
		}
		return v;
	}

	public synchronized int[] keys() {
		int k[] = new int[this.count];
		if (this.count > 0) {
			int i = 0;
			for (int j = 0; j < table.length; j++) {
				for (IntObjectNode e = table[j]; e != null; e = e.next) {
					k[i++] = e.hash;
				}
			}
		}
		return k;
	}

	public synchronized boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof IntHashtable)) {
			return false;
		}

		IntHashtable compare = (IntHashtable) obj;
		// Keys are unique within each table, so equal counts plus every key of this being found in
		// compare means both tables hold the same key set.
		if (compare.getCount() != this.getCount()) {
			return false;
		}

		for (int i = 0; i < table.length; i++) {
			for (IntObjectNode e = table[i]; e != null; e = e.next) {
				if (e.value == null) {
					// a null value only matches a present key that also maps to null
					if ((compare.get(e.hash) != null)
							|| (!compare.containsKey(e.hash))) {
						return false;
					}
				} else {
					if (!ValueUtils.isEqual(e.value, compare.get(e.hash), false)) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
