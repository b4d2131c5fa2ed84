package com.dorlafen.global;

/**
 * A growable list of float values without boxing, e.g. the numbers of one line of text read by
 * AbstractStream.readFloatList.
 */
public class FloatList {

	private float[] values;

	private int size;

	public FloatList() {
		values = new float[16];
	}

	public int size() {
		return size;
	}

	/** Cuts the list to newSize values, or pads it with zeros up to newSize. */
	public void setSize(int newSize) {
		if (newSize > values.length)
			grow(newSize);
		for (int i = size; i < newSize; i++)
			values[i] = 0f;
		size = newSize;
	}

	public void add(float value) {
		if (size == values.length)
			grow(size + 1);
		values[size++] = value;
	}

	public float get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException(index + " of " + size);
		return values[index];
	}

	private void grow(int minCapacity) {
		int capacity = Math.max(minCapacity, values.length * 2);
		float[] a = new float[capacity];
		System.arraycopy(values, 0, a, 0, size);
		values = a;
	}
}
