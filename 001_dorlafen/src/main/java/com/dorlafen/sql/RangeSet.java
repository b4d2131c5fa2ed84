/*
 * Keeps integers as [low, high] pairs in a ValueArray, with a separate count that size returns.
 * add grows a range next to the new value or appends a one-value range. get and removeAt turn a
 * position into a value by summing range lengths in storage order. The static helpers intersect
 * two sets and turn a range list into a small IntList or a RangeSet.
 */
package com.dorlafen.sql;

import com.dorlafen.collection.ValueArray;
import com.dorlafen.global.IntList;
import com.dorlafen.global.IntSequence;

/**
 * Set of integers held as inclusive ranges.
 */
public class RangeSet implements IntSequence {
	private transient ValueArray ranges;
	/**
	 * Number of values held, kept in step by add and removeAt.
	 */
	private transient int modCount;

	public int size() {
		return this.modCount;
	}

	public int getByteLength() {
		return ranges.getData().length << 2;
	}

	public RangeSet(ValueArray ranges, int count) {
		this.ranges = ranges;
		this.modCount = count;
	}

	public RangeSet(RangeSet other) {
		synchronized (other) {
			this.modCount = other.modCount;
			this.ranges = new ValueArray(other.ranges);
		}
	}

	/**
	 * Duplicates are ignored. With [3,5], adding 6 gives [3,6] and adding 9 appends [9,9];
	 * touching ranges aren't merged, so [3,5] and [7,9] plus 6 become [3,6] and [7,9].
	 */
	public void add(int value) {
		if (!this.contains(value)) {
			++this.modCount;

			// extend an adjacent range if there is one
			for (int i = 0; i < this.ranges.rangeCount(); ++i) {
				if (value == this.ranges.getRange(i)[0] - 1
						|| value == this.ranges.getRange(i)[1] + 1) {
					if (value == this.ranges.getRange(i)[0] - 1) {
						--this.ranges.getRange(i)[0];
					} else {
						++this.ranges.getRange(i)[1];
					}

					return;
				}
			}

			this.ranges.addRange(value, value);
		}
	}

	private boolean contains(int value) {
		for (int i = 0; i < this.ranges.rangeCount(); ++i) {
			if (value >= this.ranges.getRange(i)[0] && value <= this.ranges.getRange(i)[1]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Position must lie in 0..size()-1. With ranges [3,5] and [9,10], position 4 skips the three
	 * values of the first range and yields 9 + 4 - 3 = 10.
	 */
	public int get(int position) {
		int rangeIndex = 0;

		int skipped;
		int length;
		for (skipped = 0; rangeIndex < this.ranges.rangeCount(); ++rangeIndex) {
			length = this.ranges.getRange(rangeIndex)[1] - this.ranges.getRange(rangeIndex)[0] + 1;
			if (length > 0) {
				if (skipped + length > position) {
					break;
				}

				skipped += length;
			}
		}

		int value = this.ranges.getRange(rangeIndex)[0] + position - skipped;
		return value;
	}

	/**
	 * An inner value splits its range and the upper part is appended at the end, so ranges don't
	 * stay in ascending order: [3,7] minus 5 leaves [3,4] and a later [6,7]. An end value shrinks
	 * its range, and an emptied range is deleted.
	 */
	public int removeAt(int position) {
		int rangeIndex = 0;

		int skipped;
		int length;
		for (skipped = 0; rangeIndex < this.ranges.rangeCount(); ++rangeIndex) {
			length = this.ranges.getRange(rangeIndex)[1] - this.ranges.getRange(rangeIndex)[0] + 1;
			if (length > 0) {
				if (skipped + length > position) {
					break;
				}

				skipped += length;
			}
		}

		int[] range = this.ranges.getRange(rangeIndex);
		int value = range[0] + position - skipped;
		if (value != range[0] && value != range[1]) {
			// split the range around the removed value
			this.ranges.addRange(value + 1, range[1]);
			range[1] = value - 1;
		} else {
			if (value == range[0]) {
				++range[0];
			} else {
				--range[1];
			}

			if (range[0] > range[1]) {
				this.ranges.removeRange(rangeIndex);
			}
		}

		--this.modCount;
		return value;
	}

	/**
	 * Collects every pairwise overlap of the two range lists; no overlap or a null argument gives
	 * an empty IntList, otherwise ofRanges picks the result type.
	 */
	protected static final Object intersect(RangeSet first, RangeSet second) {
		if (first != null && second != null) {
			ValueArray common = new ValueArray(first.ranges.rangeCount());

			for (int i = 0; i < first.ranges.rangeCount(); ++i) {
				for (int j = 0; j < second.ranges.rangeCount(); ++j) {
					int low = first.ranges.getRange(i)[0] >= second.ranges.getRange(j)[0]
							? first.ranges.getRange(i)[0]
							: second.ranges.getRange(j)[0];
					int high = first.ranges.getRange(i)[1] <= second.ranges.getRange(j)[1]
							? first.ranges.getRange(i)[1]
							: second.ranges.getRange(j)[1];
					if (low <= high) {
						common.addRange(low, high);
					}
				}
			}

			if (common.rangeCount() == 0) {
				return new IntList(0);
			} else {
				return ofRanges(common);
			}
		} else {
			return new IntList(new IntList(0));
		}
	}

	/**
	 * Fewer than five values come back as an IntList, so [2,3] and [8,9] give 2, 3, 8, 9; five or
	 * more give a RangeSet that keeps the passed ValueArray itself.
	 */
	public static final Object ofRanges(ValueArray ranges) {
		ranges.compact(new int[] { 0 }, new boolean[] { false });
		int count = 0;

		int i;
		for (i = 0; i < ranges.rangeCount(); ++i) {
			if (ranges.getRange(i)[0] <= ranges.getRange(i)[1]) {
				count += ranges.getRange(i)[1] - ranges.getRange(i)[0] + 1;
			}
		}

		// small sets are returned as a plain list
		if (count < 5) {
			IntList values = new IntList(count);
			if (count > 0) {
				for (i = 0; i < ranges.rangeCount(); ++i) {
					for (int value = ranges.getRange(i)[0]; value <= ranges.getRange(i)[1]; ++value) {
						values.add(value);
					}
				}
			}

			return new IntList(values);
		} else {
			return new RangeSet(ranges, count);
		}
	}

	protected static final IntList retainInRanges(IntList values, RangeSet set) {
		IntList result = new IntList(values.size());

		for (int i = 0; i < values.size(); ++i) {
			if (set.contains(values.get(i))) {
				result.add(values.get(i));
			}
		}

		return result;
	}

	/**
	 * Each get rescans the ranges, so the cost grows with size times range count.
	 */
	protected static final IntList retainInList(RangeSet set, IntList values) {
		IntList result = new IntList(values.size());

		for (int i = 0; i < set.size(); ++i) {
			if (values.contains(set.get(i))) {
				result.add(set.get(i));
			}
		}

		return result;
	}
}
