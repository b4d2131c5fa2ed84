package com.dorlafen.sql;

import com.dorlafen.global.BitMap;
import com.dorlafen.global.IntCollection;
import com.dorlafen.global.IntList;

/**
 * A bitmap of rows.
 */
public class RowBitmask extends ComparableValue {
	/* whether row[i] is marked */
	BitMap bits;

	public RowBitmask(RowList rhs, int rows) {
		super(rhs.value);
		bits = new BitMap(rows);
		IntList s = rhs.list;
		// Each row in rhs is marked. Row numbers must be below rows, the bitmap size.
		for (int itr = s.size() - 1; itr >= 0; --itr) {
			bits.set(s.get(itr));
		}
	}

	public RowBitmask(Object value, int index, int rows) {
		super(value);
		bits = new BitMap(rows);
		bits.set(index);
	}

	public void addBit(int base) {
		bits.set(base);
	}

	/**
	 * Unmarks row index; the bit is cleared, not set.
	 */
	public void setIndex(int index) {
		bits.clear(index);
	}

	/**
	 * Adds the rows of <code>obj</code> to <code>body</code>.
	 * <code>obj</code> may be a RowList or a RowBitmask.
	 */
	final public static void unionInto(BitMap body, ComparableValue obj) {
		// Any value that is not a RowBitmask is cast to RowList, so any other type throws
		// ClassCastException.
		if (obj instanceof RowBitmask) {
			body.union(((RowBitmask) obj).bits);
		} else {
			body.unionList(((RowList) obj).list);
		}
	}

	/**
	 * Copies the rows of <code>obj</code> into <code>body</code>.
	 * <code>obj</code> may be a RowList or a RowBitmask.
	 */
	final public static void copyInto(BitMap body, ComparableValue obj) {
		// Copies rather than unions, unlike unionInto above.
		if (obj instanceof RowBitmask) {
			((RowBitmask) obj).bits.copyTo((IntCollection) body);
		} else {
			body.copyFromList(((RowList) obj).list);
		}
	}
}
