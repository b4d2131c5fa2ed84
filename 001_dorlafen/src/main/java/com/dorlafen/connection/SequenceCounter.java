/*
 * Hands out process-wide sequence numbers from a clock-seeded counter, and also wraps one int
 * value that doubles as its id.
 */
package com.dorlafen.connection;

import com.dorlafen.global.Clock;

public class SequenceCounter {

	private static final transient Object idLock = new Object();

	private static transient int sequence = ((int) Clock.timestamp()) & 0x7fffffff;

	/**
	 * Takes idLock; wraps from Integer.MAX_VALUE back to 1, so every result is positive.
	 */
	public static int nextSequence() {
		int result;
		synchronized (idLock) {
			if (sequence == Integer.MAX_VALUE) {
				sequence = 0;
			}
			result = ++sequence;
		}
		return result;
	}

	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int val) {
		value = val;
	}

	/** The value, as the id by which caches find this entry. */
	public int getId() {
		return value;
	}
}
