/*
 * Holds a set of row numbers in a RangeSet, with copy-on-write sharing controlled by the inherited
 * shared flag. While the flag is set, each mutator first replaces the buffer with a new RangeSet
 * built from it and clears the flag, so holders of the original set do not see the change. The
 * static factories wrap an intersection or a scope list, and they return an IntListValue instead
 * whenever the RangeSet helper hands back an IntList.
 */
package com.dorlafen.sql;

import com.dorlafen.data.ValueArray;

public class ByteValue extends ResultChain {
	protected transient RangeSet buffer;

	public int size() {
		return this.buffer.size();
	}

	public ByteValue(RangeSet ranges, boolean isShared, int type) {
		super(isShared, type);
		this.buffer = ranges;
	}

	/**
	 * The bytes are decoded to an int by ByteCodec.toInt and then added exactly as writeInt would
	 * add them.
	 */
	public void writeBytes(byte[] bytes) {
		int value = com.dorlafen.global.ByteCodec.toInt(bytes);
		this.writeInt(value);
	}

	public synchronized void writeInt(int value) {
		if (this.shared) {
			this.buffer = new RangeSet(this.buffer);
			this.shared = false;
		}

		this.buffer.add(value);
	}

	public synchronized void seek(int value) {
		if (this.shared) {
			this.buffer = new RangeSet(this.buffer);
			this.shared = false;
		}

		this.buffer.removeAt(value);
	}

	public synchronized void seekAndWrite(int value, byte[] data) {
		if (this.shared) {
			this.buffer = new RangeSet(this.buffer);
			this.shared = false;
		}

		// The removal runs before the add, so it acts on the buffer as it stood before the decoded
		// value joins it.
		this.buffer.removeAt(value);
		this.buffer.add(com.dorlafen.global.ByteCodec.toInt(data));
	}

	protected int valueAt(int index) {
		return this.buffer.get(index);
	}

	/**
	 * Returns the intersection of the two range sets, unshared and with type 0; the wrapper class
	 * depends on what RangeSet.intersect returns.
	 */
	protected static final ResultChain concatValues(ByteValue first, ByteValue second) {
		Object result = RangeSet.intersect(first.buffer, second.buffer);
		if (result instanceof com.dorlafen.global.IntList) {
			return new IntListValue((com.dorlafen.global.IntList) result, false, 0);
		} else {
			return new ByteValue((RangeSet) result, false, 0);
		}
	}

	protected static final ResultChain concatStream(ByteValue first, ListValue second) {
		return new IntListValue(com.dorlafen.global.IntList.intersect(first.buffer, second.list.values()), false, 0);
	}

	/**
	 * Builds the set from a scope list, using the same unshared, type-0 wrapping as the
	 * intersection factories.
	 */
	public static final ResultChain fromQuery(ValueArray scopes) {
		Object result = RangeSet.ofRanges(scopes);
		if (result instanceof com.dorlafen.global.IntList) {
			return new IntListValue((com.dorlafen.global.IntList) result, false, 0);
		} else {
			return new ByteValue((RangeSet) result, false, 0);
		}
	}
}
