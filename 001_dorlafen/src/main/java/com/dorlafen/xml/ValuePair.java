/*
 * Mutable pair of an integer index and an object value. It offers equality on both parts, matching
 * hashing, and a clone that shares the same value object.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ValuePair implements Serializable {

	private static final long VERSION = 1L;

	private transient int index;

	private transient Object value;

	public ValuePair(int i, Object obj) {
		super();
		index = i;
		value = obj;
	}

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int newIndex) {
		index = newIndex;
	}

	public final Object getValue() {
		return value;
	}

	public final void setValue(Object newValue) {
		value = newValue;
	}

	public final Object clone() {
		return new ValuePair(index, value);
	}

	public final boolean equals(Object obj) {
		if (obj instanceof ValuePair) {
			ValuePair pair = (ValuePair) obj;
			return index == pair.getIndex()
					&& value.equals(pair.getValue());
		}
		return false;
	}

	public final int hashCode() {
		// For example, index 2 with a value hashing to 5 gives 31*2+5 = 67; a null value counts as
		// 0.
		return 31 * index + (value == null ? 0 : value.hashCode());
	}

	/**
	 * Index is written before value, and readState reads them back in the same order.
	 */
	private synchronized void writeState(ObjectOutputStream out)
			throws IOException {
		out.writeInt(index);
		out.writeObject(value);
	}

	private synchronized void readState(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		index = in.readInt();
		value = in.readObject();
	}

}
