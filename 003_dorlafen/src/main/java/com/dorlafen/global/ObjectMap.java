/*
 * A synchronized chained hash map from arbitrary keys to payloads, where keys are hashed by hashOf
 * and matched by ValueConverter.valuesEqual under a per-map case flag. Each node stores its key's
 * hash, so the hash ints are compared before valuesEqual is called. Each lookup hit raises a
 * per-node use count. compact then evicts entries with low counts and halves the counts of those
 * it keeps. putOrRefresh adds expiry by storing ExpiringValue payloads.
 */
package com.dorlafen.global;

public class ObjectMap implements Duplicable, CopyableMap {

	/**
	 * Holds the upper-case forms of chars 0 to 255, filled once at class load; chars above that
	 * range call Character.toUpperCase directly.
	 */
	private static int[] UPPERCASE_TABLE = new int[256];

	static {
		for (char ch = 0; ch < 256; ch++) {
			UPPERCASE_TABLE[ch] = Character.toUpperCase(ch);
		}
	}

	protected transient ListNode[] buckets;
	protected transient int size;
	protected int threshold;
	private float loadFactor;
	private transient int capacity;
	private boolean caseSensitive;

	/**
	 * A ColumnSource is first replaced by the result of its joinAll. With the flag true, a String
	 * hashes from sampled chars, starting at index 1 and stepping by 1 + length/5. A length-10
	 * string therefore uses indexes 1, 4 and 7, index 0 is never read, and a string shorter than 2
	 * hashes to 0. With the flag false a String uses String.hashCode, and null gives 0.
	 */
	public static final int hashOf(Object oValue, boolean caseSensitive) {
		if (oValue instanceof ColumnSource) {
			oValue = ((ColumnSource) oValue).joinAll();
		}
		if (oValue instanceof String) {
			if (caseSensitive) {
				// samples characters and folds them to upper case
				String sValue = (String) oValue;
				int iHashValue = 0;
				int length = sValue.length();
				int step = 1 + (length / 5);
				for (int idx = 1; idx < length; idx += step) {
					char chValue = sValue.charAt(idx);
					iHashValue = 31 * iHashValue + (chValue < 256 ? UPPERCASE_TABLE[chValue] : Character.toUpperCase(chValue));
				}
				return iHashValue;
			}
			return oValue.hashCode();
		} else if (oValue instanceof byte[]) {
			return hashBytes((byte[]) oValue);
		}
		if (oValue == null) {
			return 0;
		} else if (oValue instanceof short[]) {
			return hashShorts((short[]) oValue);
		} else if (oValue instanceof int[]) {
			return hashInts((int[]) oValue);
		} else if (oValue instanceof long[]) {
			return hashLongs((long[]) oValue);
		}
		return oValue.hashCode();
	}

	private static final int hashBytes(byte[] buffer) {
		int result = 0;
		for (int idx = 0; idx < buffer.length; idx++) {
			// Masking with 0xFF adds each byte as 0 to 255, so a byte of -1 adds 255.
			result = 31 * result + (buffer[idx] & 0xFF);
		}
		return result;
	}

	private static final int hashShorts(short[] values) {
		int result = 0;
		for (int idx = 0; idx < values.length; idx++) {
			// Unlike hashBytes, each element is added signed, so a short of -1 adds -1.
			result = 31 * result + values[idx];
		}
		return result;
	}

	private static final int hashInts(int[] values) {
		int result = 0;
		for (int idx = 0; idx < values.length; idx++) {
			result = 31 * result + values[idx];
		}
		return result;
	}

	private static final int hashLongs(long[] values) {
		long result = 0;
		for (int idx = 0; idx < values.length; idx++) {
			// Only the low 32 bits survive the cast, and those depend only on the elements' low
			// bits, so arrays that differ only in high bits share a hash.
			result = 31 * result + values[idx];
		}
		return (int) result;
	}

	public synchronized int size() {
		return size;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * A negative capacity becomes 11, zero becomes 1, and a non-positive or NaN load factor
	 * becomes 0.75. For example, capacity 10 gives threshold 7, so the eighth new key rehashes the
	 * map to 21 buckets with threshold 15.
	 */
	public ObjectMap(int initialCapacity, float loadFactor, boolean caseSensitive) {
		if (initialCapacity < 0) {
			initialCapacity = 11;
		} else if (initialCapacity == 0) {
			initialCapacity = 1;
		}
		this.capacity = initialCapacity;
		if ((loadFactor <= 0) || (Float.isNaN(loadFactor))) {
			loadFactor = 0.75f;
		}
		this.loadFactor = loadFactor;
		this.buckets = new ListNode[initialCapacity];
		this.threshold = (int) (initialCapacity * loadFactor);
		this.caseSensitive = caseSensitive;
	}

	public ObjectMap(int initialCapacity, boolean caseSensitive) {
		this(initialCapacity, 0.75f, caseSensitive);
	}

	public ObjectMap() {
		this(11, 0.75f, false);
	}

	public ObjectMap(int initialCapacity) {
		this(initialCapacity, 0.75f, false);
	}

	public ObjectMap(int size, float loadFactor) {
		this(size, loadFactor, false);
	}

	/**
	 * Relinks the existing nodes by their stored hash without calling hashOf again. Each node is
	 * pushed onto its new bucket head, which reverses the order of nodes that land together.
	 */
	private void rehash() {
		int oldCapacity = this.buckets.length;
		ListNode[] oldBuckets = this.buckets;

		int newCapacity = oldCapacity * 2 + 1;
		ListNode[] newBuckets = new ListNode[newCapacity];

		this.threshold = (int) (newCapacity * loadFactor);
		this.buckets = newBuckets;

		for (int i = oldCapacity; i-- > 0;) {
			for (ListNode old = oldBuckets[i]; old != null;) {
				ListNode e = old;
				old = old.next;

				int index = (e.key & 0x7FFFFFFF) % this.buckets.length;
				e.next = newBuckets[index];
				newBuckets[index] = e;
			}
		}
	}

	public Object addKey(Object oValue) {
		return put(oValue, oValue);
	}

	/**
	 * The chain is searched first, so replacing a key never grows the table, and after a rehash
	 * the index is recomputed. The method returns null for a new key, and also when the replaced
	 * payload was null.
	 */
	public synchronized Object put(Object value, Object payload) {
		int hashCode = hashOf(value);
		int index = (hashCode & 0x7FFFFFFF) % buckets.length;
		for (ListNode entry = buckets[index]; entry != null; entry = entry.next) {
			if (entry.key == hashCode && ValueConverter.valuesEqual(entry.value, value, caseSensitive)) {
				Object old = entry.payload;
				entry.payload = payload;
				return old;
			}
		}
		if (size >= threshold) {
			rehash();
			index = (hashCode & 0x7FFFFFFF) % buckets.length;
		}
		ListNode entry = new ListNode(hashCode, value, payload, buckets[index]);
		buckets[index] = entry;
		size++;
		return null;
	}

	/**
	 * A match leaves the stored payload in place and returns it, so null means the new payload was
	 * stored or the existing one was null.
	 */
	public synchronized Object putIfAbsent(Object value, Object payload) {
		int hashCode = hashOf(value);
		int index = (hashCode & 0x7FFFFFFF) % buckets.length;
		for (ListNode entry = buckets[index]; entry != null; entry = entry.next) {
			if (entry.key == hashCode && ValueConverter.valuesEqual(entry.value, value, caseSensitive)) {
				return entry.payload;
			}
		}
		if (size >= threshold) {
			rehash();
			index = (hashCode & 0x7FFFFFFF) % buckets.length;
		}
		ListNode entry = new ListNode(hashCode, value, payload, buckets[index]);
		buckets[index] = entry;
		size++;
		return null;
	}

	/**
	 * The hash is computed outside the lock. A match whose payload is not an ExpiringValue, or has
	 * not expired, is returned unchanged. An expired payload is replaced and null is returned,
	 * just as for a new key, so null means the key was just stored with a fresh expiry.
	 */
	public Object putOrRefresh(Object keyOfValue, int maxAgeSeconds) {
		int hashCode = hashOf(keyOfValue);
		synchronized (this) {
			int index = (hashCode & 0x7FFFFFFF) % buckets.length;
			for (ListNode entry = buckets[index]; entry != null; entry = entry.next) {
				if (entry.key == hashCode && ValueConverter.valuesEqual(entry.value, keyOfValue, caseSensitive)) {
					if (!(entry.payload instanceof ExpiringValue) || !((ExpiringValue) entry.payload).isExpired()) {
						return entry.payload;
					}
					// The expired entry is reused in place with a fresh ExpiringValue.
					entry.payload = new ExpiringValue(maxAgeSeconds);
					return null;
				}
			}
			if (size >= threshold) {
				rehash();
				index = (hashCode & 0x7FFFFFFF) % buckets.length;
			}
			ListNode entry = new ListNode(hashCode, keyOfValue, new ExpiringValue(maxAgeSeconds), buckets[index]);
			buckets[index] = entry;
			size++;
		}
		return null;
	}

	/**
	 * Every entry goes through this map's put, so it is rehashed and matched under this map's case
	 * flag, not the source's.
	 */
	public synchronized void putAll(ObjectMap t) {
		for (int i = 0; i < t.buckets.length; i++) {
			for (ListNode e = t.buckets[i]; e != null; e = e.next) {
				put(e.value, e.payload);
			}
		}
	}

	public synchronized void forEachEntry(EntryVisitor visitor) {
		for (int i = 0; i < buckets.length; i++) {
			for (ListNode e = buckets[i]; e != null; e = e.next) {
				visitor.visit(e.value, e.payload);
			}
		}
	}

	/**
	 * The bucket array keeps its current length.
	 */
	public synchronized void clear() {
		if (size > 0) {
			for (int i = buckets.length; --i >= 0;) {
				buckets[i] = null;
			}
			size = 0;
		}
	}

	protected int hashOf(Object data) {
		return hashOf(data, caseSensitive);
	}

	public Object getValue(Object value) {
		return lookup(value, caseSensitive);
	}

	/**
	 * Hashing uses the map's own flag, and the parameter changes only the equality test. When the
	 * parameter is true and the stored String is a different object from the argument, the
	 * argument replaces the stored key.
	 */
	public synchronized Object lookup(Object value, boolean caseSensitive) {
		if (size > 0) {
			int hashCode = hashOf(value);
			int index = (hashCode & 0x7FFFFFFF) % buckets.length;
			for (ListNode e = buckets[index]; e != null; e = e.next) {
				if (e.key == hashCode && ValueConverter.valuesEqual(e.value, value, caseSensitive)) {
					e.mark += 1;
					if (caseSensitive && e.value != value && e.value instanceof String) {
						e.value = value;
					}
					return e.payload;
				}
			}
		}
		return null;
	}

	/**
	 * A linear scan that returns the key of the first matching payload in bucket order.
	 */
	public synchronized Object keyForValue(Object payload) {
		if (size > 0) {
			for (int i = 0; i < buckets.length; i++) {
				for (ListNode entry = buckets[i]; entry != null; entry = entry.next) {
					if (ValueConverter.valuesEqual(entry.payload, payload, caseSensitive)) {
						return entry.value;
					}
				}
			}
		}
		return null;
	}

	public boolean equals(Object other) {
		return contentEquals(other, caseSensitive);
	}

	/**
	 * A null payload requires both a null from getValue and the presence of the key, which tells a
	 * stored null apart from a missing key. Each getValue call also raises use counts in this map.
	 */
	public synchronized boolean contentEquals(Object other, boolean caseSensitive) {
		if (other == this)
			return true;

		if (!(other instanceof ObjectMap)) {
			return false;
		}

		ObjectMap that = (ObjectMap) other;
		if (that.size() != this.size()) {
			return false;
		}

		for (int i = 0; i < that.buckets.length; i++) {
			for (ListNode thatEntry = that.buckets[i]; thatEntry != null; thatEntry = thatEntry.next) {
				if (thatEntry.payload == null) {
					if (this.getValue(thatEntry.value) != null) {
						return false;
					} else if (!this.containsKey(thatEntry.value)) {
						return false;
					}
				} else if (!ValueConverter.valuesEqual(thatEntry.payload, this.getValue(thatEntry.value), caseSensitive)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Matches are appended to the caller's list without clearing it first.
	 */
	public synchronized void collectKeysByValue(ObjectArrayList dest, Object payload) {
		if (size > 0) {
			for (int i = 0; i < buckets.length; i++) {
				for (ListNode e = buckets[i]; e != null; e = e.next) {
					if (ValueConverter.valuesEqual(e.payload, payload, caseSensitive)) {
						dest.add(e.value);
					}
				}
			}
		}
	}

	/**
	 * Unlike lookup, this leaves the use count unchanged.
	 */
	public synchronized boolean containsKey(Object value) {
		if (size > 0) {
			int hashCode = hashOf(value);
			int index = (hashCode & 0x7FFFFFFF) % buckets.length;
			for (ListNode e = buckets[index]; e != null; e = e.next) {
				if (e.key == hashCode && ValueConverter.valuesEqual(e.value, value, caseSensitive)) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized Object remove(Object value) {
		if (size > 0) {
			int hashCode = hashOf(value);
			int index = (hashCode & 0x7FFFFFFF) % buckets.length;
			ListNode e = buckets[index];
			ListNode pe = null;
			while (e != null) {
				if (e.key == hashCode && ValueConverter.valuesEqual(e.value, value, caseSensitive)) {
					if (pe != null) {
						pe.next = e.next;
					} else {
						buckets[index] = e.next;
					}
					size--;
					Object old = e.payload;
					e.payload = null;
					return old;
				}
				pe = e;
				e = e.next;
			}
		}
		return null;
	}

	/** getValue under the name table code uses. */
	public Object get(Object key) {
		return getValue(key);
	}

	/** getValues under the name table code uses. */
	public Object[] values() {
		return getValues();
	}

	public synchronized Object[] getValues() {
		Object[] keys = new Object[size];
		if (size > 0) {
			int idx = 0;
			for (int i = 0; i < buckets.length; i++) {
				ListNode pe = buckets[i];
				while (pe != null) {
					keys[idx++] = pe.payload;
					pe = pe.next;
				}
			}
		}
		return keys;
	}

	public synchronized Object[] getKeys() {
		Object[] keys = new Object[size];
		if (size > 0) {
			int idx = 0;
			for (int i = 0; i < buckets.length; i++) {
				ListNode pe = buckets[i];
				while (pe != null) {
					keys[idx++] = pe.value;
					pe = pe.next;
				}
			}
		}
		return keys;
	}

	/**
	 * Acts only once size reaches targetSize. For example, targetSize 300 gives gap 200, and
	 * passes run at minMark 2, 4, 8 and so on, alternating scan direction, until size is at most
	 * 200. Each pass holds the lock, but other calls can run between passes.
	 */
	public void compact(int targetSize) {
		if (size >= targetSize) {
			int gap = (targetSize * 2) / 3;
			int minMark = 2;
			boolean rotate = true;
			while (size > gap) {
				evictLeastUsed(gap, minMark, rotate);
				minMark <<= 1;
				rotate = !rotate;
			}
		}
	}

	private synchronized void evictLeastUsed(int targetSize, int minMark, boolean rotate) {
		int inc, begin, end;
		if (rotate) {
			inc = 1;
			begin = 0;
			end = buckets.length;
		} else {
			inc = -1;
			begin = buckets.length - 1;
			end = 0;
		}
		// With end set to 0 and the test i >= end, the backward scan still visits bucket 0.
		for (int i = begin; (rotate && i < end) || (!rotate && i >= end); i += inc) {
			ListNode entry = buckets[i];
			ListNode lastEntry = null;
			while (entry != null) {
				if (entry.mark <= minMark) {
					if (lastEntry == null) {
						buckets[i] = entry.next;
					} else {
						lastEntry.next = entry.next;
					}
					size--;
					// The rest of the chain stays linked here, because the removed node's next was
					// already given to its predecessor or to the bucket head.
					if (size <= targetSize) {
						// The pass ends once the target size is reached.
						return;
					}
				} else {
					// An unsigned shift halves the count: a count of 5 survives the minMark-2 pass
					// as 2 and is removed on the minMark-4 pass.
					entry.mark = entry.mark >>> 1;
					if (lastEntry == null) {
						lastEntry = entry;
						buckets[i] = lastEntry;
					} else {
						lastEntry.next = entry;
						lastEntry = entry;
					}
				}
				entry = entry.next;
			}
		}
	}

	public synchronized Object[][] entries() {
		Object[] keys = new Object[size];
		Object[] values = new Object[size];
		if (size > 0) {
			int idx = 0;
			for (int i = 0; i < buckets.length; i++) {
				ListNode pe = buckets[i];
				while (pe != null) {
					keys[idx] = pe.value;
					values[idx++] = pe.payload;
					pe = pe.next;
				}
			}
		}
		return new Object[][] { keys, values };
	}

	public synchronized Object clone() {
		// The copy keeps the bucket length, load factor and case setting. Chains are copied with
		// ListNode.clone, while deepCopy below uses ListNode.duplicate.
		ObjectMap result = new ObjectMap(buckets.length, loadFactor, caseSensitive);
		for (int idx = buckets.length; --idx >= 0;) {
			result.buckets[idx] = (buckets[idx] != null ? (ListNode) buckets[idx].clone() : null);
		}
		// size is copied rather than counted, and threshold comes from the constructor's bucket
		// length.
		result.size = size;
		return result;
	}

	public synchronized Object deepCopy() {
		ObjectMap result = new ObjectMap(buckets.length, loadFactor, caseSensitive);
		for (int idx = buckets.length; --idx >= 0;) {
			result.buckets[idx] = (buckets[idx] != null ? (ListNode) buckets[idx].duplicate() : null);
		}
		result.size = size;
		return result;
	}
}
