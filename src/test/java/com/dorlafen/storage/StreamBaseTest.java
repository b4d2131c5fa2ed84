package com.dorlafen.storage;

import static org.junit.Assert.*;

import java.sql.SQLException;

import org.junit.Test;

public class StreamBaseTest {

	static class Stream extends StreamBase {
		volatile int closed;

		Stream(int releaseDelay) throws SQLException {
			super("s", "v", 1, 1000, releaseDelay);
		}

		protected void onStart(int mode, Session session) {
		}

		public void close() {
			closed++;
		}
	}

	private static void waitFor(Stream s, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (s.closed == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	@Test
	public void idleStreamClosesAfterItsDelayUnlessTakenAgain() throws Exception {
		Stream s = new Stream(60);
		s.release(1, 0); // 0: the delay given at construction
		assertEquals(0, s.closed);
		waitFor(s, 3000);
		assertEquals(1, s.closed);
		assertTrue(s.needsLoad());

		Stream t = new Stream(60);
		t.release(1, 40);
		t.reserve(1); // taken again before the delay ran out
		Thread.sleep(400);
		assertEquals(0, t.closed);
		t.release(1, -1); // negative: close at once
		assertEquals(1, t.closed);
	}
}
