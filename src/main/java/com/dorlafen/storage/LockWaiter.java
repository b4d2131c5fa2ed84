package com.dorlafen.storage;

/**
 * A thread waiting in a LockManager for the lock on one value: it is found in the queue by that
 * value (it equals any number with the same long value) and gets the lock through signal().
 */
class LockWaiter extends TimedLatch {

	final long value;

	LockWaiter(long value) {
		this.value = value;
	}

	public boolean equals(Object o) {
		if (o instanceof LockWaiter)
			return ((LockWaiter) o).value == value;
		return o instanceof Number && ((Number) o).longValue() == value;
	}

	public int hashCode() {
		return (int) (value ^ (value >>> 32));
	}
}
