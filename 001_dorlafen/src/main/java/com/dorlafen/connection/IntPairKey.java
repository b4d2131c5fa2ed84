package com.dorlafen.connection;

/**
 * Equality compares only the packed long, and hashCode folds its two 32-bit halves so equal keys
 * hash alike.
 */
public class IntPairKey {

	private long packedKey;

	public IntPairKey(final int key1, final int key2) {
		this.packedKey = (((long) key1) << 32) | (key2 & 0xFFFFFFFFL);
	}

	/**
	 * Returns hashCode() for this key;
	 *
	 * @return hashCode.
	 */
	public int hashCode() {
		return 7 * 37 + (int) (packedKey ^ (packedKey >>> 32));
	}

	/**
	 * Compare equality to another object.
	 *
	 * @return True if other is an IntPairKey with the same values as this.
	 */
	public boolean equals(Object other) {
		return (other instanceof IntPairKey) && ((IntPairKey) other).packedKey == packedKey;
	}
}
