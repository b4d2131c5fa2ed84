package com.dorlafen.storage;

/**
 * Key holding a long value; equal to another <code>LongKey</code> or any
 * <code>Number</code> with the same long value.
 *
 */

/* package */
class LongKey extends KeyBase {
	long value; 
	
	LongKey(long value) { this.value = value; }
	
	/**
	 * The match is one-way and truncating. new Double(5.7) equals LongKey(5), because its
	 * longValue is 5, but Integer.valueOf(5).equals(new LongKey(5)) is false.
	 */
	public boolean equals(Object ke) {
		if (ke != null) {
			if (ke instanceof LongKey) {
				return (this.value == ((LongKey)ke).value);	
			} else if (ke instanceof Number) {
				return (this.value == ((Number) ke).longValue());
			}
		}
		return false;
	}
}
