package com.dorlafen.storage;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;

/**
 * 003 storage RowSet (the file's comments call it CacheList): with a row limit, large values are
 * wrapped, the ones not touched lately are written to the list's LobStore and dropped from
 * memory, and reading them gives them back; sort (mergeFrom) orders the list and drops
 * duplicates.
 */
public class RowSetTest {

	private static String big(int i) {
		return "value number " + i + " padded to be cached...........";
	}

	@Test
	public void largeValuesGoToTheStoreAndComeBack() throws Exception {
		Session s = new Session(0, null, new Properties(), null);
		s.limit = 3;
		RowSet list = new RowSet(null, s, null);
		for (int i = 0; i < 10; i++)
			list.add(big(i));
		list.add("short");
		assertTrue(list.elements[0] instanceof WrappedValue);
		assertEquals("short", list.elements[10]);
		Field value = WrappedValue.class.getDeclaredField("value");
		value.setAccessible(true);
		assertNull("the oldest value left memory", value.get(list.elements[0]));
		for (int i = 0; i < 10; i++)
			assertEquals(big(i), list.get(i));
		list.release();

		RowSet keys = new RowSet(null, new Session(0, null, new Properties(), null), null);
		for (int k : new int[] { 5, 1, 5, 3, 1 })
			keys.add(Integer.valueOf(k));
		keys.sort(new CancelableOperation("merge"), null);
		assertEquals(3, keys.size());
		assertEquals(Integer.valueOf(1), keys.get(0));
		assertEquals(Integer.valueOf(3), keys.get(1));
		assertEquals(Integer.valueOf(5), keys.get(2));
	}
}
