/*
 * Provides boxing helpers and a cache that hands back shared instances of values. The static
 * helpers allocate a new object on each call, except boxInt, which serves 0 to 5000 from an array
 * filled once by the static initializer. The private intern methods share the chained table
 * inherited from BaseCache. Each derives an int hash, walks the chain at (hash & 0x7FFFFFFF) %
 * table.length, and compares a type-specific key. On a match it returns the cached object;
 * otherwise it rehashes if count has reached threshold and pushes a new CacheEntry(hash, key,
 * value, next) onto the chain head.
 */
package com.dorlafen.global;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ValueCache extends BaseCache {
	private static final int MAX_CACHED = 5000;
	/**
	 * Index i holds the Integer for i, so the array has MAX_CACHED + 1 slots covering 0 through
	 * 5000.
	 */
	private static Integer[] cachedInt = new Integer[MAX_CACHED + 1];

	static {
		initCache();
	}

	private ValueCache(int capacity) {
		super(capacity);
	}

	private static void initCache() {
		synchronized (cachedInt) {
			for (int i = 0; i <= MAX_CACHED; ++i) {
				cachedInt[i] = new Integer(i);
			}
		}
	}

	/**
	 * Values in 0..5000 return the shared cached instance, so 42 always yields the same object,
	 * while -1 or 5001 get a new Integer on every call.
	 */
	public static Integer boxInt(int Val) {
		if ((Val <= MAX_CACHED) && (Val >= 0)) {
			return cachedInt[Val];
		}
		return new Integer(Val);
	}

	public static Long boxLong(long Val) {
		return new Long(Val);
	}

	public static Date toDate(long Val) {
		return new Date(Val);
	}

	public static Timestamp toTimestamp(long Val) {
		return new Timestamp(Val);
	}

	/**
	 * Val is a raw IEEE 754 bit pattern, not a numeric value, decoded with
	 * Double.longBitsToDouble.
	 */
	public static Double toDouble(long Val) {
		return new Double(Double.longBitsToDouble(Val));
	}

	public static final Double boxDouble(double obj)
	{
		return new Double(obj);
	}

	public static String newString(char[] chars, int off, int len) {
		return new String(chars, off, len);
	}

	public static String asString(String s) {
		return s;
	}

	public static BigDecimal toBigDecimal(String Val) throws SQLException {
		return ValueUtils.parseBigDecimal(Val);
	}

	// Internalize methods
	private synchronized Integer internInt(int Val) {
		int hash = Val;
		int index = (hash & 0x7FFFFFFF) % this.table.length;

		for (CacheEntry e = table[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				Integer key = (Integer) e.key;
				if (key.intValue() == Val) {
					return key;
				}
			}
		}

		if (count >= threshold) {
			rehash();
		}

		Integer result = new Integer(Val);
		CacheEntry entry = new CacheEntry(hash, result, result, table[index]);
		table[index] = entry;
		++count;
		return result;
	}

	private synchronized Long internLong(long Val) {
		// Folds the upper 32 bits into the lower ones, the same mix Long.hashCode uses. For
		// example, 0x100000001L becomes 0x100000000, which truncates to hash 0; the Date,
		// Timestamp and Double variants hash the same way.
		int hash = (int) (Val ^ (Val >>> 32));
		int index = (hash & 0x7FFFFFFF) % this.table.length;

		for (CacheEntry e = table[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				Long key = (Long) e.key;
				if (key.longValue() == Val) {
					return key;
				}
			}
		}

		if (count >= threshold) {
			rehash();
		}

		Long result = new Long(Val);
		CacheEntry entry = new CacheEntry(hash, result, result, table[index]);
		table[index] = entry;
		++count;
		return result;
	}

	private synchronized Date internDate(long Val) {
		int hash = (int) (Val ^ (Val >>> 32));
		int index = (hash & 0x7FFFFFFF) % this.table.length;

		for (CacheEntry e = table[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				Date key = (Date) e.key;
				if (key.getTime() == Val) {
					return key;
				}
			}
		}

		if (count >= threshold) {
			rehash();
		}

		Date result = new Date(Val);
		CacheEntry entry = new CacheEntry(hash, result, result, table[index]);
		table[index] = entry;
		++count;
		return result;
	}

	private synchronized Timestamp internTimestamp(long Val) {
		int hash = (int) (Val ^ (Val >>> 32));
		int index = (hash & 0x7FFFFFFF) % this.table.length;

		for (CacheEntry e = table[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				Timestamp key = (Timestamp) e.key;
				if (key.getTime() == Val) {
					return key;
				}
			}
		}

		if (count >= threshold) {
			rehash();
		}

		Timestamp result = new Timestamp(Val);
		CacheEntry entry = new CacheEntry(hash, result, result, table[index]);
		table[index] = entry;
		++count;
		return result;
	}

	/**
	 * The entry's key is the Long bit pattern and its value is the Double, so matching compares
	 * bits. 0.0 and -0.0 have different bits and get separate entries, while a NaN matches only a
	 * NaN with identical bits.
	 */
	private synchronized Double internDouble(long Val) {
		int hash = (int) (Val ^ (Val >>> 32));
		int index = (hash & 0x7FFFFFFF) % this.table.length;

		for (CacheEntry e = table[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				Long key = (Long) e.key;
				if (key.longValue() == Val) {
					return (Double) e.value;
				}
			}
		}
		if (count >= threshold) {
			rehash();
		}
		Long longKey = boxLong(Val);
		Double result = new Double(Double.longBitsToDouble(Val));
		CacheEntry entry = new CacheEntry(hash, longKey, result, table[index]);
		table[index] = entry;
		++count;
		return result;
	}

	/**
	 * Compares against the stored String value but stores the string's characters as the key, the
	 * char[] form that internChars compares. It returns the JVM-interned instance.
	 */
	private synchronized String internString(String Val) {
		int hash = Val.hashCode();
		int index = (hash & 0x7FFFFFFF) % this.table.length;

		for (CacheEntry e = table[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				Object key = e.value;
				if (Val.equals(key)) {
					return (String) e.value;
				}
			}
		}
		if (count >= threshold) {
			rehash();
		}
		String result = Val.intern();
		CacheEntry entry = new CacheEntry(hash, result.toCharArray(), result, table[index]);
		table[index] = entry;
		++count;
		return result;
	}

	private synchronized String internChars(char[] chars, int off, int len) {
		int hash = ValueUtils.hashChars(chars, off, len);
		int index = (hash & 0x7FFFFFFF) % this.table.length;
		for (CacheEntry e = table[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				char[] key = (char[]) e.key;
				// Checks the length first, then compares char by char; i only reaches len when
				// every character matched.
				if (key.length == len) {
					int i;
					for (i = 0; i < len; ++i) {
						if (chars[off + i] != key[i]) {
							break;
						}
					}
					if (i == len) {
						return (String) e.value;
					}
				}
			}
		}

		if (count >= threshold) {
			rehash();
		}

		String result = new String(chars, off, len).intern();
		// The key is a private copy of the slice, so off 1 and len 3 of "xabcx" store "abc". Later
		// writes to the caller's array cannot alter a cached key.
		char[] charsCopy = new char[len];
		System.arraycopy(chars, off, charsCopy, 0, len);

		CacheEntry entry = new CacheEntry(hash, charsCopy, result, table[index]);
		table[index] = entry;
		++count;
		return result;
	}

	/**
	 * The key is the input text itself, so distinct strings get distinct entries whatever number
	 * they parse to.
	 */
	private synchronized BigDecimal internBigDecimal(String Val)
			throws SQLException {
		int hash = Val.hashCode();
		int index = (hash & 0x7FFFFFFF) % this.table.length;

		for (CacheEntry e = table[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				Object key = e.key;
				if (Val.equals(key)) {
					return (BigDecimal) e.value;
				}
			}
		}
		if (count >= threshold) {
			rehash();
		}
		// A SQLException from parsing leaves no new entry, though the table may already have been
		// rehashed.
		BigDecimal result = ValueUtils.parseBigDecimal(Val);
		CacheEntry entry = new CacheEntry(hash, Val, result, table[index]);
		table[index] = entry;
		++count;
		return result;
	}
}
