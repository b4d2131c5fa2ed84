package com.dorlafen.transfer;

/**
 * Byte ranges of a file, in the order they are added: a value stored in pieces (such as a long
 * Access value spread over the rows of several pages) read as one run of bytes.
 */
public class RangeSet {

	private long[] positions = new long[8];

	private int[] lengths = new int[8];

	private int count;

	private long totalLength;

	/** Adds length bytes from position after the ranges added so far; an empty range is skipped. */
	public void addRange(long position, int length) {
		if (length <= 0)
			return;
		if (count == positions.length) {
			long[] p = new long[count * 2];
			int[] l = new int[count * 2];
			System.arraycopy(positions, 0, p, 0, count);
			System.arraycopy(lengths, 0, l, 0, count);
			positions = p;
			lengths = l;
		}
		positions[count] = position;
		lengths[count] = length;
		count++;
		totalLength += length;
	}

	public int size() {
		return count;
	}

	public long getPosition(int index) {
		return positions[index];
	}

	public int getLength(int index) {
		return lengths[index];
	}

	/** The bytes of all ranges together. */
	public long getTotalLength() {
		return totalLength;
	}
}
