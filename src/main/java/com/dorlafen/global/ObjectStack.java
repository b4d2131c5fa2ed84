package com.dorlafen.global;

import java.util.EmptyStackException;

/**
 * Stack of objects indexed from the bottom: get(0) is the oldest entry and get(size()-1) the top,
 * so a parser action reads the entries of a rule as get(top-K).
 */
public class ObjectStack implements ParseStack {

	private Object[]	items;

	private int			count;

	public ObjectStack() {
		this(16);
	}

	public ObjectStack(int capacity) {
		items = new Object[Math.max(capacity, 1)];
	}

	public void push(Object value) {
		if (count == items.length) {
			Object[] grown = new Object[items.length * 2];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		items[count++] = value;
	}

	public Object pop() {
		if (count == 0)
			throw new EmptyStackException();
		Object value = items[--count];
		items[count] = null;
		return value;
	}

	public Object peek() {
		if (count == 0)
			throw new EmptyStackException();
		return items[count - 1];
	}

	public Object get(int index) {
		if (index < 0 || index >= count)
			throw new ArrayIndexOutOfBoundsException(index);
		return items[index];
	}

	public Object at(int index) {
		return get(index);
	}

	public int size() {
		return count;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	public void clear() {
		for (int i = 0; i < count; i++)
			items[i] = null;
		count = 0;
	}
}
