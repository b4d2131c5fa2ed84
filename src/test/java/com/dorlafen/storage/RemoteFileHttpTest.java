package com.dorlafen.storage;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 003 RemoteFile for http:// urls against the JDK's HttpServer on 127.0.0.1: the content is read
 * into a buffer and opened as a store, names are found again with the other case of their
 * extension, credentials of the url go as Basic authorization, and an entry of a zip archive on
 * the server is read through the archive.
 */
public class RemoteFileHttpTest {

	private HttpServer server;
	private String base;
	private String lastAuthorization;
	/** A DBF table the server gives as /db/t.dbf (set by the test that reads it). */
	private volatile byte[] dbfTable;

	@Before
	public void start() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(zip);
		z.putNextEntry(new ZipEntry("db/t.dbf"));
		z.write("zipped".getBytes("ISO8859_1"));
		z.close();
		final byte[] zipped = zip.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
				String p = ex.getRequestURI().getPath();
				byte[] body = p.equals("/d/t.dbf") ? "0123456789".getBytes("ISO8859_1")
						: p.equals("/d/data.zip") ? zipped : p.equalsIgnoreCase("/db/t.dbf") ? dbfTable
						: p.equals("/j/t.json") ? "[{\"a\":1},{\"a\":2}]".getBytes("UTF-8") : null;
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				OutputStream out = ex.getResponseBody();
				if (body != null)
					out.write(body);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static FileNode at(String url, Session session) throws SQLException {
		return FileOpener.open(url, (com.dorlafen.global.EvalContext) null, session);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** https:// (kind 4): the same reading over TLS, with a key made here by the JDK's keytool. */
	@Test
	public void readsThroughHttps() throws Exception {
		java.io.File ks = new java.io.File(java.nio.file.Files.createTempDirectory("tls").toFile(), "k.p12");
		String keytool = new java.io.File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12",
				"-storepass", "secret", "-keypass", "secret", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-ext", "san=ip:127.0.0.1", "-validity", "1").redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
		java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
		java.io.FileInputStream in = new java.io.FileInputStream(ks);
		store.load(in, "secret".toCharArray());
		in.close();
		javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "secret".toCharArray());
		javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("SunX509");
		tmf.init(store);
		javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
		https.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
				byte[] body = "secure".getBytes("ISO8859_1");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		https.start();
		try {
			Session session = new Session(1, "https", new Properties(), null);
			FileNode t = at("https://u:p@127.0.0.1:" + https.getAddress().getPort() + "/d/t.dbf", session);
			assertEquals(6, t.length());
			assertEquals("Basic dTpw", lastAuthorization);
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void readsThroughHttp() throws Exception {
		Session session = new Session(1, base, new Properties(), null);
		FileNode t = at(base + "/d/t.dbf", session);
		assertTrue(t instanceof RemoteFile);
		assertEquals("t.dbf", t.getName());
		assertTrue(t.isFile());
		assertEquals(10, t.length());
		AbstractLobStream lob = FileOpener.open(t, 4, 0, session);
		byte[] b = new byte[4];
		assertEquals(4, lob.readAt(3, b, 0, 4));
		assertEquals("3456", new String(b, "ISO8859_1"));
		lob.close();
		assertNull(lastAuthorization);

		// a name asked with an extension in the other case is found with the server's case
		FileNode folder = t.getParent();
		assertEquals(base + "/d", ((LobHandle) folder).getUrl());
		assertTrue(folder.contains(t));
		assertFalse(t.contains(folder));
		assertTrue(folder.getParent().isRootDir());
		FileNode upper = ((LobHandle) folder).resolveChild("t", "DBF");
		assertEquals("t.DBF", upper.getName());
		assertEquals(10, upper.length());

		// the url's user goes as Basic authorization
		FileNode secure = at("http://u:p%40ss@127.0.0.1:" + server.getAddress().getPort() + "/d/t.dbf", session);
		assertEquals(10, secure.length());
		assertEquals("Basic dTpwQHNz", lastAuthorization);

		// an entry of an archive on the server
		FileNode entry = at(base + "/d/data.zip/db/t.dbf", session);
		assertTrue(entry instanceof FileEntry);
		assertEquals(6, entry.length());

		try {
			FileOpener.open(at(base + "/d/none.dbf", session), 4, 0, session);
			fail("a missing file was read");
		} catch (SQLException e) {
			assertEquals(393216, e.getErrorCode());
		}
	}

	/**
	 * An http:// file is read only: a JSON table changed over one is not written back when the pool
	 * lets it go (which failed, with no local file behind the url, in the pool's cleaner thread).
	 */
	@Test
	public void aJsonDocumentChangedOverHttpKillsNoThread() throws Exception {
		final Throwable[] uncaught = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				uncaught[0] = e;
			}
		});
		try {
			java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:json:" + base + "/j");
			try {
				c.createStatement().executeUpdate("DELETE FROM t WHERE a = 1");
			} finally {
				c.close();
			}
			com.dorlafen.sql.json.JsonDriver.shutdown();
			Thread.sleep(500);
			assertNull(uncaught[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	/** A DBF connection whose path is an http:// folder reads the tables there. */
	@Test
	public void dbfConnectionReadsOverHttp() throws Exception {
		try {
			Class.forName("com.dorlafen.sql.dbf.DBFDriver");
		} catch (ClassNotFoundException e) {
			org.junit.Assume.assumeTrue("the DBF driver is not built yet", false);
		}
		java.io.File local = java.nio.file.Files.createTempDirectory("httpdbf").toFile();
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:dbf:" + local.getPath());
		java.sql.Statement st = c.createStatement();
		st.executeUpdate("CREATE TABLE t (n INT, s VARCHAR(10))");
		st.executeUpdate("INSERT INTO t VALUES (1, 'one')");
		st.executeUpdate("INSERT INTO t VALUES (2, 'two')");
		c.close();
		java.io.File f = new java.io.File(local, "t.dbf");
		dbfTable = java.nio.file.Files.readAllBytes(f.toPath());
		f.delete();
		local.delete();

		c = java.sql.DriverManager.getConnection("jdbc:dbf:" + base + "/db/");
		try {
			java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT s FROM t WHERE n = 2");
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
	}
}
