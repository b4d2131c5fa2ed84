/*
 * Holds rows of key and value byte arrays on top of ChangeListener, either with fixed-length value
 * buffers made up front or with per-row arrays copied on each write; setValue marks its row
 * changed after storing.
 */
package com.dorlafen.sql;

import com.dorlafen.global.CodecTables;
import com.dorlafen.global.ArrayUtils;

public class ByteRowSet extends ChangeListener {

	public byte[][] keys = (byte[][]) null;

	public byte[][] values = (byte[][]) null;

	public int[] lengths;

	public int fixedLength;

	public transient ValueStream[] streams = null;

	public ByteRowSet(int rows, int columns, int length) {
		super(rows, columns);

		this.fixedLength = length;
		keys = new byte[rows][];
		lengths = new int[rows];

		// With a positive length every row gets its own buffer of that size, which setValue later
		// overwrites in place; otherwise value rows start null.
		if (length > 0) {
			values = new byte[rows][length];
			for (int i = 0; i < rows; i++) {
				lengths[i] = length;
			}
		} else {
			values = new byte[rows][];
		}

	}

	/**
	 * Sets values
	 * 
	 * @param index
	 *            row index
	 * @param value
	 *            field values
	 */
	protected void setValue(int index, byte[] value) {

		if (fixedLength > 0) {
			System.arraycopy(value, 0, values[index], 0, fixedLength);
		} else {
			values[index] = ArrayUtils.copyOf(value);
		}

		if (streams != null && streams[0] instanceof ValueStream) {
			streams[0].reset();
		}

		markChanged(index, 1);
	}

	/**
	 * Change values
	 */
	protected void copyFrom(ByteRowSet s2) {

		// assuming there is one row only

		currentRow = 0;

		rowCount = 1;

		keys[0] = s2.keys[0];

		// The empty-value marker is kept by reference so identity checks against it still hold;
		// other values reuse the existing buffer when the lengths match.
		if (s2.values[0] != CodecTables.EMPTY_VALUE) {
			if (values[0] == null || values[0].length != s2.values[0].length) {
				values[0] = new byte[s2.values[0].length];
			}
			System.arraycopy(s2.values[0], 0, values[0], 0, values[0].length);
		} else {
			values[0] = CodecTables.EMPTY_VALUE;
		}

		if (streams != null && streams[0] instanceof ValueStream) {
			streams[0].assign(s2.streams[0]);
		}

		System.arraycopy(s2.nullFlags[0], 0, nullFlags[0], 0, nullFlags[0].length);
		System.arraycopy(s2.rowStates[0], 0, rowStates[0], 0, rowStates[0].length);
	}

}
