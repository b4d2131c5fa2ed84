/*
 * Stores parallel arrays of per-slot data; swapEntries exchanges slots 0 and 1 in objects,
 * keyLists, labels and flags, but only when objects has exactly two entries, and leaves indexes
 * untouched.
 */
package com.dorlafen.sql;

/**
 * Holds two parallel entries that can be swapped.
 */
public class SlotPair {

	public int[] indexes;

	public Object[] objects;

	public int[][] keyLists;

	public String[] labels;

	public int[] flags;

	public void swapEntries() {
		if (objects.length == 2) {
			Object firstObject = objects[0];
			objects[0] = objects[1];
			objects[1] = firstObject;

			int firstKeys[] = keyLists[0];
			keyLists[0] = keyLists[1];
			keyLists[1] = firstKeys;

			String firstLabel = labels[0];
			labels[0] = labels[1];
			labels[1] = firstLabel;

			int firstFlag = flags[0];
			flags[0] = flags[1];
			flags[1] = firstFlag;
		}
	}
}
