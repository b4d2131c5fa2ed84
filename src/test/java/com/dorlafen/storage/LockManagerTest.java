package com.dorlafen.storage;

import static org.junit.Assert.*;

import com.dorlafen.global.LongObjectHashMap;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class LockManagerTest {

	@Test
	public void aWaiterGetsTheLockWhenItIsReleasedAndATimedOutOneIsSkipped() throws Exception {
		final LockManager m = new LockManager();
		assertTrue(m.lock(5L, 0));
		assertTrue(m.remove(5L));
		assertFalse(m.lock(5L, 0));
		assertFalse(m.lock(5L, 20));
		final AtomicBoolean got = new AtomicBoolean();
		Thread t = new Thread() {
			public void run() {
				got.set(m.lock(5L, 5000));
			}
		};
		t.start();
		Thread.sleep(50);
		assertTrue(m.lock(6L, 0));
		assertTrue(m.unlock(5L));
		t.join(5000);
		assertTrue(got.get());
		// the lock went to the waiting thread, not back to free
		assertTrue(m.remove(5L));
		assertTrue(m.unlock(5L));
		assertFalse(m.remove(5L));
		assertFalse(m.unlock(5L));
		assertTrue(m.remove(6L));
	}

	@Test
	public void longObjectMapGrowsAndKeepsItsEntries() {
		LongObjectHashMap map = new LongObjectHashMap(3);
		for (long k = -100; k < 100; k++)
			assertNull(map.put(k * 1000003L, Long.valueOf(k)));
		assertEquals(Long.valueOf(7), map.put(7 * 1000003L, "x"));
		assertEquals("x", map.get(7 * 1000003L));
		assertEquals(Long.valueOf(-100), map.remove(-100 * 1000003L));
		assertFalse(map.containsKey(-100 * 1000003L));
		assertNull(map.get(1L));
		for (long k = -99; k < 100; k++)
			assertTrue(map.containsKey(k * 1000003L));
	}
}
