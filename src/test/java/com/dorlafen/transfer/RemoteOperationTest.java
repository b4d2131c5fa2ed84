package com.dorlafen.transfer;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

import com.dorlafen.storage.Session;

public class RemoteOperationTest {

	/** A pooled operation over a file that counts its opens and closes. */
	static class Op extends FileOperation {
		volatile int opened, closed;

		Op(DatabaseFile f, Session s) throws SQLException {
			super("op", f, 1, 0x1000, s, 60);
			open(1, s);
		}

		protected void initialize(int timeout, Session options) {
			opened++;
		}

		public void close() {
			closed++;
		}
	}

	private static Session session() {
		Properties p = new Properties();
		p.setProperty("connectTimeout", "3000");
		return new Session(9, ".", p, null);
	}

	@Test
	public void releasedOperationStaysOpenForItsDelayOrClosesAtOnce() throws Exception {
		Session s = session();
		DatabaseFile f = new LocalFile(new java.io.File("."), s);
		Op keep = new Op(f, s);
		assertEquals(1, keep.opened);
		s.timeout = 0; // 0: the delay given at construction (60 ms)
		FileOperation.releaseOperation(keep, s);
		assertEquals(0, keep.closed);
		assertTrue(keep.isOpen());
		for (int i = 0; i < 300 && keep.closed == 0; i++)
			Thread.sleep(10);
		assertEquals(1, keep.closed);
		assertFalse(keep.isOpen());
		try {
			keep.ensureOpen();
			fail("a closed operation must not be used");
		} catch (SQLException expected) {
		}

		Op again = new Op(f, s);
		FileOperation.releaseOperation(again, s); // scheduled to close after 60 ms
		again.reserve(1); // taken again before that: the cleaner drops it without closing
		Thread.sleep(400);
		assertEquals(0, again.closed);
		assertTrue(again.isOpen());

		Op now = new Op(f, s);
		s.timeout = -1; // negative: closed by the releasing call
		FileOperation.releaseOperation(now, s);
		assertEquals(1, now.closed);
	}

	@Test
	public void unreachableSftpServerGivesAnErrorEachTime() throws Exception {
		int port;
		ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		port = ss.getLocalPort();
		ss.close();
		Session s = session();
		DatabaseFile f = FileFactory.fromPath("sftp://user:pw@127.0.0.1:" + port + "/db/t.mdb", null, s);
		assertEquals("t.mdb", f.getName());
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0)
					f.exists();
				else
					FileFactory.open(f, 0, 0, s);
				fail("no server listens there");
			} catch (SQLException e) {
				assertEquals(393216, e.getErrorCode());
			}
		}
	}
}
