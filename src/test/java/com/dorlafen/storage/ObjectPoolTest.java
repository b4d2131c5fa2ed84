package com.dorlafen.storage;

import static org.junit.Assert.*;

import com.dorlafen.global.DbConstants;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class ObjectPoolTest {

	static class Entry extends ResourceRef {
		final ObjectPool pool;
		int closed;

		Entry(ObjectPool pool, String key, int priority) {
			super(key, "v:" + key, priority, 1000);
			this.pool = pool;
		}

		public void close() {
			closed++;
		}

		protected ObjectPool getPool() {
			return pool;
		}
	}

	static class Factory implements ObjectFactory {
		ObjectPool pool;
		int created;
		Object lastOld;

		public Object create(String key, int mask, Object creator, int priority, Session session, Object old) {
			created++;
			lastOld = old;
			return new Entry(pool, key, priority);
		}
	}

	private static Session session() {
		Session s = new Session(1, null, new Properties(), null);
		s.lockTimeout = 1000;
		return s;
	}

	@Test
	public void reserveReleaseReuseAndReload() throws SQLException {
		Factory f = new Factory();
		ObjectPool pool = f.pool = new ObjectPool(f);
		Session s = session();
		Entry a = (Entry) pool.getOrCreate("k", 1, null, 6, s);
		assertTrue(a.isInUse());
		// a second caller reserves the cached entry instead of creating one
		assertSame(a, pool.getOrCreate("k", 1, null, 6, s));
		assertEquals(1, f.created);
		a.release(6, 1000);
		a.release(6, 1000);
		assertFalse(a.isInUse());
		assertSame(a, pool.get("k"));
		assertEquals(0, a.closed);
		// the last use given back with a negative delay closes it; the pool keeps its value
		a.reserve(6);
		a.release(6, -1);
		assertEquals(1, a.closed);
		assertTrue(a.needsLoad());
		assertEquals("v:k", pool.get("k"));
		try {
			a.reserve(6);
			fail("closed entry reserved");
		} catch (SQLException expected) {
		}
		Object b = pool.getOrCreate("k", 1, null, 6, s);
		assertNotSame(a, b);
		assertEquals(2, f.created);
		assertEquals("v:k", f.lastOld);
	}

	@Test
	public void waitingOnAClaimedKeyTimesOut() throws SQLException {
		Factory f = new Factory();
		ObjectPool pool = f.pool = new ObjectPool(f);
		assertTrue(pool.acquireWithTimeout("t", 100));
		assertFalse(pool.acquireWithTimeout("t", 20));
		assertSame(DbConstants.SENTINEL_OBJECT, pool.getOrCreateWithTimeout("t", 1, null, 6, session(), 0));
		assertEquals(0, f.created);
		assertTrue(pool.acquire("t"));
		assertTrue(pool.getOrCreate("t", 1, null, 6, session()) instanceof Entry);
	}

	@Test(timeout = 10000)
	public void claimingTheKeyOfAnEntryInUseTimesOut() throws SQLException {
		Factory f = new Factory();
		ObjectPool pool = f.pool = new ObjectPool(f);
		pool.getOrCreate("k", 1, null, 6, session());
		assertFalse(pool.acquireWithTimeout("k", 20));
	}
}
