/*
 * Keeps row positions for one comparable value in an IntList, starting with one position; the
 * static helpers add or intersect a value's rows into a target list, whether the value holds a
 * list or a bitmask.
 */
package com.dorlafen.sql;

import com.dorlafen.global.IntList;
import com.dorlafen.global.KeyVisitor;

/**
 * Holds a list of row positions.
 */
public class RowList extends ComparableValue {
	IntList list = new IntList();

	public RowList(Object source, int position) {
		super(source);
		list.add(position);
	}

	public void addEntry(int entry) {
		list.add(entry);
	}

	public void setIndex(int offset) {
		list.remove(offset);
	}

	public static final void copyTo(IntList target, ComparableValue value) {
		if (value instanceof RowBitmask) {
			((RowBitmask) value).bits.addTo(target);
		} else {
			target.addAll(((RowList) value).list);
		}
	}

	public static final void copyFrom(IntList target, ComparableValue value) {
		if (value instanceof RowBitmask) {
			((RowBitmask) value).bits.accept((KeyVisitor)target);
		} else {
			// retainAll keeps only the target entries also present in this list.
			target.retainAll(((RowList) value).list);
		}
	}
}
