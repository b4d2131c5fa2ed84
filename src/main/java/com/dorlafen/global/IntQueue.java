package com.dorlafen.global;

/**
 * Growable list of ints used last in, first out: add puts a value on top, peek reads the top and
 * remove drops it.
 */
public class IntQueue {

	private int[]	values	= new int[8];

	private int		count;

	public void add(int value) {
		if (count == values.length) {
			int[] grown = new int[values.length * 2];
			System.arraycopy(values, 0, grown, 0, count);
			values = grown;
		}
		values[count++] = value;
	}

	public boolean hasNext() {
		return count > 0;
	}

	public int peek() {
		if (count == 0)
			throw new IllegalStateException("empty");
		return values[count - 1];
	}

	public int remove() {
		if (count == 0)
			throw new IllegalStateException("empty");
		return values[--count];
	}
}
