package com.dorlafen.storage;

import static org.junit.Assert.*;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;

import com.dorlafen.stubs.FileProxyServer;
import com.dorlafen.transfer.FileFactory;
import com.dorlafen.transfer.PageContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives FileProxyClient against the replacement FileProxy server of stubs/ (a test source
 * root), serving a temporary folder on 127.0.0.1. The client's names for the commands:
 * setRange = seek (s), createFile = lock a region (T), removeRange = unlock (U), truncate = set
 * the length (S), checkAvailable = close the file (c).
 */
public class FileProxyClientTest {

	private File dir;
	private Closeable server;
	private int port;

	@Before
	public void startServer() throws Exception {
		dir = Files.createTempDirectory("fpxd").toFile();
		new File(dir, "sub").mkdir();
		FileProxyServer s = new FileProxyServer(dir, 0);
		server = s;
		port = s.getLocalPort();
		s.start();
	}

	@After
	public void stopServer() throws Exception {
		if (server != null)
			server.close();
	}

	@Test
	public void createWriteReadLockTruncate() throws Exception {
		FileProxyClient a = new FileProxyClient("127.0.0.1", port);
		FileProxyClient b = new FileProxyClient("127.0.0.1", port);
		long fa = a.openFile("t.dbf", 1);
		assertTrue(fa > 0);
		byte[] data = "0123456789".getBytes("ISO8859_1");
		assertEquals(10, a.writeFile(fa, data, 0, 10));
		assertEquals(10, a.getFileLength(fa));
		assertEquals(1, a.queryFileType(new File(dir, "t.dbf")));
		assertEquals(2, a.queryFileType(new File(dir, "sub")));
		assertEquals(4, a.queryFileType(new File(dir, "none.dbf")));
		assertEquals(4, a.queryFileType(dir.getParentFile()));

		// the second client reads what the first wrote, from a position it set
		long fb = b.openFile(new File(dir, "t.dbf").getAbsolutePath(), 4);
		assertTrue(b.setRange(fb, 4));
		byte[] buf = new byte[8];
		assertEquals(6, b.readFile(fb, buf, 1, 8));
		assertEquals("456789", new String(buf, 1, 6, "ISO8859_1"));
		assertEquals(0, b.readFile(fb, buf, 0, 8));

		// an exclusive lock keeps others out of the region until it is released
		assertTrue(a.createFile(fa, 2, 3, false));
		assertFalse(b.createFile(fb, 4, 1, true));
		assertTrue(b.createFile(fb, 5, 2, false));
		assertTrue(a.removeRange(fa, 2, 3));
		assertTrue(b.createFile(fb, 2, 3, true));
		assertTrue(a.createFile(fa, 3, 1, true));

		assertTrue(a.truncate(fa, 4));
		assertEquals(4, b.getFileLength(fb));
		assertTrue(a.checkAvailable(fa));
		assertFalse(a.checkAvailable(fa));
		assertEquals(-1, a.getFileLength(fa));
		try {
			a.readFile(fa, buf, 0, 4);
			fail("read a closed file id");
		} catch (java.io.IOException e) {
			assertEquals("Invalid block length: -1", e.getMessage());
		}
		assertTrue(a.openFile("../outside.dbf", 1) < 0);
		assertTrue(b.openFile("missing.dbf", 4) < 0);
		b.close();
		a.close();
		assertTrue(a.isClosed());
		assertEquals(4, a.queryFileType(new File(dir, "t.dbf")));
		assertEquals(4, new File(dir, "t.dbf").length());
	}

	@Test
	public void storeFileOpensOnTheServerAndLocksThere() throws Exception {
		// the connection properties DbfDatabase reads for access mode 5
		java.util.Properties props = new java.util.Properties();
		props.setProperty("serverType", "FileProxy");
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", String.valueOf(port));
		Session session = new Session(1, dir.getPath(), props, null);
		assertEquals(5, session.accessMode);
		FileProxyClient client = new FileProxyClient(session.serverHost, Integer.parseInt(session.serverPort));
		StoreFile root = new StoreFile(new com.dorlafen.transfer.LocalFile(dir, session), client);
		assertSame(session, root.getOptions());
		assertTrue(root.isDirectory());
		FileNode table = root.getChild("a.dbf");
		assertTrue(table instanceof StoreFile);
		assertFalse(table.exists());

		PageContext p = FileFactory.open(table, 1, 0, null);
		PageContext q = FileFactory.open(table, 1, 0, null);
		p.writeAt(0, "abcdef".getBytes("ISO8859_1"));
		assertTrue(table.isFile());
		assertEquals(6, table.length());
		byte[] b = new byte[4];
		assertEquals(3, q.read(3, b));
		assertEquals("def", new String(b, 0, 3, "ISO8859_1"));
		assertEquals(-1, q.read(6, b));

		LobResource lock = p.lockRegion(this, 1, 2, false, 0);
		assertTrue(q.testRegion(2, 1, true));
		try {
			q.lockRegion(this, 0, 3, true, 20);
			fail("locked twice");
		} catch (java.sql.SQLException e) {
			assertEquals(721152, e.getErrorCode());
		}
		LobResource.releaseQuietly(lock);
		assertFalse(q.testRegion(2, 1, true));

		q.setLength(2);
		assertEquals(2, p.length());
		p.close();
		q.close();
		client.close();
		assertEquals(2, new File(dir, "a.dbf").length());
	}

	/** A switch to another access mode reopens the file on the server: held regions stay locked. */
	@Test
	public void aRegionLockOutlivesTheReopenForWriting() throws Exception {
		Session session = new Session(1, dir.getPath(), new java.util.Properties(), null);
		FileProxyClient client = new FileProxyClient("127.0.0.1", port);
		FileNode table = new StoreFile(new com.dorlafen.transfer.LocalFile(dir, session), client).getChild("a.dbf");
		PageContext p = FileFactory.open(table, 1, 0, null);
		p.writeAt(0, "abcdef".getBytes("ISO8859_1"));
		LobResource lock = p.lockRegion(this, 1, 2, false, 0);
		p.setAccessMode(3);
		FileProxyClient other = new FileProxyClient("127.0.0.1", port);
		long o = other.openFile("a.dbf", 1);
		assertFalse(other.createFile(o, 2, 1, false));
		LobResource.releaseQuietly(lock);
		assertTrue(other.createFile(o, 2, 1, false));
		other.close();
		p.close();
		client.close();
	}

	@Test
	public void dbfConnectionThroughTheServer() throws Exception {
		try {
			Class.forName("com.dorlafen.sql.dbf.DBFDriver");
		} catch (ClassNotFoundException e) {
			org.junit.Assume.assumeTrue("the DBF driver is not built yet", false);
		}
		java.util.Properties props = new java.util.Properties();
		props.setProperty("serverType", "FileProxy");
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", String.valueOf(port));
		props.setProperty("lockTimeout", "100");
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:dbf:" + dir.getPath(), props);
		try {
			java.sql.Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE t (n INT, s VARCHAR(10))");
			st.executeUpdate("INSERT INTO t VALUES (1, 'one')");
			st.executeUpdate("INSERT INTO t VALUES (2, 'two')");
			java.sql.ResultSet rs = st.executeQuery("SELECT s FROM t WHERE n = 2");
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1));
			rs.close();
			assertTrue(new File(dir, "t.dbf").length() > 0);
			// the table's locks are the server's: a client holding all of t.dbf keeps the INSERT out
			FileProxyClient holder = new FileProxyClient("127.0.0.1", port);
			long h = holder.openFile("t.dbf", 1);
			assertTrue(holder.createFile(h, 0, 1L << 40, false));
			try {
				st.executeUpdate("INSERT INTO t VALUES (3, 'three')");
				fail("inserted into a table another client locked");
			} catch (java.sql.SQLException e) {
				assertEquals(e.getMessage(), 721152, e.getErrorCode());
			}
			assertTrue(holder.removeRange(h, 0, 1L << 40));
			holder.close();
			assertEquals(1, st.executeUpdate("INSERT INTO t VALUES (3, 'three')"));
			assertEquals(1, st.executeUpdate("DELETE FROM t WHERE n = 3"));
			// a second connection through the same server changes the table the first one reads
			java.sql.Connection d = java.sql.DriverManager.getConnection("jdbc:dbf:" + dir.getPath(), props);
			try {
				java.sql.Statement st2 = d.createStatement();
				assertEquals(1, st2.executeUpdate("UPDATE t SET s = 'zwei' WHERE n = 2"));
				assertEquals(1, st2.executeUpdate("DELETE FROM t WHERE n = 1"));
			} finally {
				d.close();
			}
			rs = st.executeQuery("SELECT n, s FROM t");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertEquals("zwei", rs.getString(2));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
	}
}
