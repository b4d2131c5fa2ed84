package com.dorlafen.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class StreamHandleCacheTest {

	@Test
	public void sameRegionIsSharedAndHeldUntilEveryBorrowerReleases() throws Exception {
		File dir = Files.createTempDirectory("shc").toFile();
		Session s = new Session(1, null, new Properties(), null);
		FileNode t = FileOpener.open("t.dbf", dir.getPath(), s);
		FileOpener.create(t, new byte[] { 3, 0, 0, 0, 0, 0, 0, 0 }, 0, s);
		AbstractLobStream a = FileOpener.open(t, 1, 0, s);
		AbstractLobStream b = FileOpener.open(t, 1, 0, s);

		StreamHandleCache cache = new StreamHandleCache();
		LobResource first = cache.acquire(a, this, 4L, 4L, false, 0);
		LobResource second = cache.acquire(a, this, 4L, 4L, false, 0);
		assertSame(first, second);
		assertEquals(4L, first.getPosition());
		assertEquals(4L, first.getLength());
		assertNotSame(first, cache.acquire(a, this, 0L, 2L, false, 0));

		LobResource.release(first);
		assertTrue(b.tryLock(4L, 1L, true));
		LobResource.release(second);
		assertFalse(b.tryLock(4L, 1L, true));
		// the released region is no longer cached: a new borrower gets a new handle
		LobResource third = cache.acquire(a, this, 4L, 4L, false, 0);
		assertNotSame(first, third);
		LobResource.release(third);
		a.flush();
		b.flush();
	}
}
