package com.dorlafen.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class FileOpenerTest {

	private static Session session(String tmpdir) {
		Properties p = new Properties();
		if (tmpdir != null)
			p.setProperty("tmpdir", tmpdir);
		return new Session(1, null, p, null);
	}

	@Test
	public void localTableIsCreatedOpenedLockedAndClosed() throws Exception {
		File dir = Files.createTempDirectory("fop").toFile();
		Session s = session(null);
		FileNode t = FileOpener.open("t.dbf", dir.getPath(), s);
		assertEquals(new File(dir, "t.dbf").getCanonicalFile(), t.getFile());
		assertSame(s, t.getOptions());

		FileOpener.create(t, new byte[] { 3, 0, 0, 0 }, 0, s);
		AbstractLobStream a = FileOpener.open(t, 1, 0, s);
		AbstractLobStream b = FileOpener.open(t, 1, 0, s);
		assertEquals(3, b.readInt(0L));
		a.writeIntAt(4L, 77);
		assertEquals(8, b.getLength());
		assertEquals(77, b.readInt(4L));

		LobResource lock = a.openSegment(this, 4L, 4L, false, 0);
		assertTrue(b.tryLock(4L, 1L, true));
		try {
			b.openSegment(this, 0L, 6L, false, 10);
			fail("region locked twice");
		} catch (SQLException e) {
			assertEquals(721152, e.getErrorCode());
		}
		LobResource.releaseQuietly(lock);
		assertFalse(b.tryLock(4L, 1L, true));

		a.truncateAt(4L);
		assertEquals(4, b.getLength());
		a.flush();
		b.flush();
		try {
			a.readInt(0L);
			fail("read after close");
		} catch (SQLException e) {
			assertEquals(393216, e.getErrorCode());
		}
		assertEquals(4, t.length());
	}

	@Test
	public void memoryPathsTempFilesAndUrls() throws Exception {
		Session mem = session("_memory_");
		FileNode m = FileOpener.open("_memory_/fop/m.dat", (String) null, mem);
		assertTrue(m instanceof MemoryFile);
		FileOpener.create(m, "ab".getBytes("ISO8859_1"), 0, mem);
		assertEquals(2, m.length());
		assertEquals(m, FileOpener.open("m.DAT", "_memory_/fop", mem));

		FileNode tmp = FileOpener.createTempFile("Velmora", mem);
		assertTrue(tmp.getPath(), tmp.getPath().startsWith("_tmpdir_/Velmora"));
		assertTrue(tmp.isFile());

		File dir = Files.createTempDirectory("fopt").toFile();
		FileNode disk = FileOpener.createTempFile("Velmora", session(dir.getPath()));
		assertEquals(dir.getCanonicalFile(), disk.getFile().getParentFile().getCanonicalFile());
		assertTrue(disk.isFile());

		try {
			FileOpener.open("gopher://127.0.0.1/x.dbf", (String) null, mem);
			fail("opened a gopher url");
		} catch (SQLException e) {
			assertEquals(393216, e.getErrorCode());
		}
	}
}
