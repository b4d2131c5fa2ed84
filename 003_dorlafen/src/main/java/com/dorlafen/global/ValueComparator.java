package com.dorlafen.global;

/**
 * Compares two objects. 
 */
public interface ValueComparator {
	/**
	 * The arguments are untyped, so implementations must cast to the types they expect.
	 */
	public int compare(Object a, Object b);
}
