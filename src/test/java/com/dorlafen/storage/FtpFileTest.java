package com.dorlafen.storage;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import com.dorlafen.global.EvalContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 003 RemoteFile and FtpFile (ftp:// urls, pooled FtpClient connections) against Debian's FTP
 * server python3-pyftpdlib on 127.0.0.1, serving a temporary folder to one user: kind and size
 * probes, a passive and an active (";mode=active") download, a new file sent back when its store
 * closes, listing, rename and delete. Skipped when the server package is not installed.
 */
public class FtpFileTest {

	private static final String PYTHON = "/usr/bin/python3";

	private Process ftpd;
	private int port;
	private File dir;

	@Before
	public void startServer() throws Exception {
		assumeTrue(new File("/usr/lib/python3/dist-packages/pyftpdlib").isDirectory());
		dir = Files.createTempDirectory("ftpt").toFile();
		new File(dir, "d").mkdirs();
		Files.write(new File(dir, "d/t.dbf").toPath(), "0123456789".getBytes("ISO8859_1"));
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		ftpd = new ProcessBuilder(PYTHON, "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", String.valueOf(port), "-w", "-d",
				dir.getPath(), "-u", "usr", "-P", "pw").redirectErrorStream(true)
				.redirectOutput(new File(dir.getParentFile(), dir.getName() + ".log")).start();
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stopServer() throws Exception {
		if (ftpd != null) {
			ftpd.destroy();
			ftpd.waitFor();
		}
	}

	private static FileNode at(String url, Session session) throws java.sql.SQLException {
		return FileOpener.open(url, (EvalContext) null, session);
	}

	@Test
	public void readsWritesAndRenamesOnAnFtpServer() throws Exception {
		Session session = new Session(1, "ftp", new Properties(), null);
		String url = "ftp://usr:pw@127.0.0.1:" + port + "/d/";
		FileNode t = at(url + "t.dbf", session);
		assertTrue(t instanceof RemoteFile);
		assertTrue(t.isFile());
		assertEquals(10, t.length());
		AbstractLobStream lob = FileOpener.open(t, 4, 0, session);
		byte[] b = new byte[4];
		assertEquals(4, lob.readAt(3, b, 0, 4));
		assertEquals("3456", new String(b, "ISO8859_1"));
		lob.close();
		FileNode folder = t.getParent();
		assertTrue(folder.isDirectory());
		assertEquals(Arrays.asList("t.dbf"), Arrays.asList(folder.list()));

		// a new file is sent to the server when its store closes
		FileNode n = at(url + "n.dbf", session);
		assertFalse(n.exists());
		lob = FileOpener.open(n, 1, 0, session);
		lob.writeBytesAt(0, "abc".getBytes("ISO8859_1"));
		lob.close();
		assertEquals("abc", new String(Files.readAllBytes(new File(dir, "d/n.dbf").toPath()), "ISO8859_1"));
		FileNode r = at(url + "r.dbf", session);
		assertTrue(n.renameTo(r));
		assertTrue(new File(dir, "d/r.dbf").isFile());
		assertTrue(r.delete());
		assertFalse(new File(dir, "d/r.dbf").exists());

		// the data connection opened by the server (PORT/EPRT)
		FileNode active = at(url + "t.dbf;mode=active", session);
		lob = FileOpener.open(active, 4, 0, session);
		assertEquals(4, lob.readAt(0, b, 0, 4));
		assertEquals("0123", new String(b, "ISO8859_1"));
		lob.close();
		assertEquals("the server took the active data connection", 1, ((RemoteFile) active).target.flags & 1);

		try {
			at("ftp://usr:bad@127.0.0.1:" + port + "/d/t.dbf", session).exists();
			fail("logged in with a wrong password");
		} catch (java.sql.SQLException e) {
			assertEquals(163840, e.getErrorCode());
		}
	}

	/** A DBF connection on an ftp:// folder writes its table there; one in active mode reads it. */
	@Test
	public void dbfConnectionOnAnFtpFolder() throws Exception {
		try {
			Class.forName("com.dorlafen.sql.dbf.DBFDriver");
		} catch (ClassNotFoundException e) {
			org.junit.Assume.assumeTrue("the DBF driver is not built yet", false);
		}
		new File(dir, "e").mkdir();
		String url = "jdbc:dbf:ftp://usr:pw@127.0.0.1:" + port + "/e";
		java.sql.Connection c = java.sql.DriverManager.getConnection(url);
		try {
			java.sql.Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE ft (n INT, s VARCHAR(10))");
			st.executeUpdate("INSERT INTO ft VALUES (1, 'one')");
			st.executeUpdate("INSERT INTO ft VALUES (2, 'two')");
		} finally {
			c.close();
		}
		assertTrue(new File(dir, "e/ft.dbf").length() > 0);
		c = java.sql.DriverManager.getConnection(url + ";mode=active");
		try {
			java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT s FROM ft WHERE n = 2");
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
	}
}
