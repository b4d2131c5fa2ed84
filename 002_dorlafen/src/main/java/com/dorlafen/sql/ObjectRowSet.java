/*
 * Keeps each row's values as an Object array on top of ChangeListener, leaving row-length
 * bookkeeping to subclasses; copyFrom overwrites row zero from another set, including its null
 * flags and row states.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;

public abstract class ObjectRowSet extends ChangeListener {

	public Object[][] values = (Object[][]) null;

	public ObjectRowSet(int rows, int columns) {

		super(rows, columns);

		values = new Object[rows][];

	}

	/**
	 * Sets value at row i
	 * 
	 * @param index
	 *            i
	 * @param value
	 *            of record i
	 */
	protected void setRowValues(int index, Object[] value) {

		if (value == null) {

			values[index] = null;

		} else if (values[index] != null && value.length == values[index].length) {

			// When the incoming array matches the stored length the existing array is refilled in
			// place, so other holders of that array see the new values; otherwise a copy replaces
			// it.
			System.arraycopy(value, 0, values[index], 0, value.length);

		} else {

			values[index] = ArrayUtils.copyOf(value);

		}

		markChanged(index, 1);
	}

	protected abstract int getRowLength(int index);

	protected abstract void setRowLength(int index, int length);

	/**
	 * Change values
	 */
	protected void copyFrom(ObjectRowSet s2) {

		// assuming there is one row only

		currentRow = 0;

		rowCount = 1;

		setRowLength(0, s2.getRowLength(0));

		if (s2.values[0] != null) {
			if (values[0] == null || values[0].length != s2.values[0].length) {
				values[0] = new Object[s2.values[0].length];
			}
			System.arraycopy(s2.values[0], 0, values[0], 0, values[0].length);
		} else {
			values[0] = null;
		}

		System.arraycopy(s2.nullFlags[0], 0, nullFlags[0], 0,
				nullFlags[0].length);
		System.arraycopy(s2.rowStates[0], 0, rowStates[0], 0,
				rowStates[0].length);
	}

}
