package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/**
 * The program's start: each driver prints its evaluation banner, registers itself when loaded, and
 * is the one DriverManager picks for its own URLs only. A driver whose class is not in the build
 * yet is skipped.
 */
public class DriverStartTest {

	private static Class driverClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue(name + " is not built yet", false);
			return null;
		}
	}

	private static String banner(Class driver) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			driver.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	private static void check(String className, String product, String word, String otherWord)
			throws Exception {
		Class type = driverClass(className);
		String text = banner(type);
		assertTrue(text, text.startsWith(product + " JDBC3.0 Driver (Version "));
		assertTrue(text, text.contains("For Evaluation Purpose"));

		Driver driver = DriverManager.getDriver("jdbc:" + word + ":/tmp/start-test");
		assertSame(type, driver.getClass());
		assertTrue(driver.acceptsURL("JDBC:" + word.toUpperCase() + ":data?charSet=Cp1252"));
		assertFalse(driver.acceptsURL("jdbc:" + otherWord + ":/tmp/start-test"));
		String version = " " + driver.getMajorVersion() + "." + driver.getMinorVersion() + ".";
		assertTrue(driver + " has version" + version, driver.toString().contains(version));
	}

	@Test
	public void dbfDriverStarts() throws Exception {
		check("com.dorlafen.sql.dbf.DBFDriver", "Acme DBF", "dbf", "access");
	}

	@Test
	public void accessDriverStarts() throws Exception {
		check("com.dorlafen.sql.access.AccessDriver", "Acme Access", "access", "json");
	}

	@Test
	public void jsonDriverStarts() throws Exception {
		check("com.dorlafen.sql.json.JsonDriver", "Acme Json", "json", "dbf");
	}

	/**
	 * The driver base routes by URL: another product's URL gives null (JDBC's rule), the URL's
	 * parameters become properties, and a DBF URL opens the DBF connection class on the folder, or
	 * fails naming it while that class is not in the build.
	 */
	@Test
	public void dbfUrlIsParsedAndRouted() throws Exception {
		DorlafenDriver driver = new DorlafenDriver(1);
		assertNull(driver.connect("jdbc:json:/tmp/start-test", new Properties()));
		DriverPropertyInfo[] props = driver.getPropertyInfo(
				"jdbc:dbf:/tmp/start-test?charSet=Cp1252&readOnly", new Properties());
		assertEquals(2, props.length);
		for (int i = 0; i < props.length; i++)
			assertEquals(props[i].name, props[i].name.equals("charSet") ? "Cp1252" : "true",
					props[i].value);
		java.io.File folder = java.nio.file.Files.createTempDirectory("dbf-start").toFile();
		boolean built = true;
		try {
			Class.forName("com.dorlafen.sql.dbf.DbfDatabase");
		} catch (ClassNotFoundException e) {
			built = false;
		}
		try {
			Connection c = driver.connect("jdbc:dbf:" + folder.getPath() + "/", new Properties());
			assertTrue("connected without DbfDatabase", built);
			assertNotNull(c);
			c.close();
		} catch (SQLException e) {
			assertFalse(e.toString(), built);
			assertTrue(e.getMessage(), e.getMessage().contains("com.dorlafen.sql.dbf.DbfDatabase"));
		} finally {
			folder.delete();
		}
	}

	/**
	 * The job of the program's start: a DBF URL opens a connection on a folder, and a table
	 * created there takes rows inserted with parameters and gives back the one a WHERE selects,
	 * from the .dbf file written in the folder; the embedded driver connects the same way.
	 * Skipped while the DBF connection class is not in the build.
	 */
	@Test
	public void dbfFolderTakesRowsAndSelects() throws Exception {
		driverClass("com.dorlafen.sql.dbf.DBFDriver");
		driverClass("com.dorlafen.sql.dbf.DbfDatabase");
		java.io.File folder = java.nio.file.Files.createTempDirectory("dbf-rows").toFile();
		Connection c = DriverManager.getConnection("jdbc:dbf:" + folder.getPath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20))");
			PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
			ps.setInt(1, 1);
			ps.setString(2, "one");
			assertEquals(1, ps.executeUpdate());
			ps.setInt(1, 2);
			ps.setString(2, "two");
			assertEquals(1, ps.executeUpdate());
			ResultSet rs = st.executeQuery("SELECT name FROM t WHERE id = 2");
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1).trim());
			assertFalse(rs.next());
		} finally {
			c.close();
		}
		String[] names = folder.list();
		boolean written = false;
		for (int i = 0; i < names.length; i++)
			written |= names[i].equalsIgnoreCase("t.dbf");
		assertTrue(java.util.Arrays.toString(names), written);

		Driver embedded = (Driver) driverClass("com.dorlafen.sql.dbf.EmbeddedDriver").newInstance();
		Connection e = embedded.connect("jdbc:dbf:" + folder.getPath(), new Properties());
		try {
			ResultSet rs = e.createStatement().executeQuery("SELECT id FROM t WHERE name = 'one'");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		} finally {
			e.close();
		}
	}

	/**
	 * The JSON driver on a folder: CREATE TABLE writes the table as a JSON document t.json (its
	 * column list and an empty row list), which the connection reads back: creating t again fails
	 * because it exists. Skipped while the JSON connection class is not in the build.
	 */
	@Test
	public void jsonFolderKeepsATableAsAJsonDocument() throws Exception {
		driverClass("com.dorlafen.sql.json.JsonDriver");
		driverClass("com.dorlafen.sql.json.JsonConnection");
		java.io.File folder = java.nio.file.Files.createTempDirectory("json-rows").toFile();
		Connection c = DriverManager.getConnection("jdbc:json:" + folder.getPath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20))");
			try {
				st.executeUpdate("CREATE TABLE t (id INT)");
				assertTrue("t created twice", false);
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("because it exists"));
			}
		} finally {
			c.close();
		}
		// the document is written back when its pooled database is released, which may come a
		// little after close
		java.io.File file = new java.io.File(folder, "t.json");
		String text = "";
		for (int i = 0; i < 100 && !text.contains("__rows__"); i++) {
			if (i > 0)
				Thread.sleep(50);
			text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		}
		assertTrue(text, text.startsWith("{\"__columns__\":[{\"name\":\"id\",\"type\":4,"));
		assertTrue(text, text.endsWith(",\"__rows__\":[]}"));
	}

	/**
	 * A view on a DBF folder: kept as its CREATE VIEW text, opened by name when a query or the
	 * metadata names it (the pooled table of CachedTable2), it gives its SELECT's rows and
	 * columns in the view's order. Skipped while the DBF connection class is not in the build.
	 */
	@Test
	public void dbfViewIsQueriedAndListed() throws Exception {
		driverClass("com.dorlafen.sql.dbf.DbfDatabase");
		java.io.File folder = java.nio.file.Files.createTempDirectory("dbf-view").toFile();
		Connection c = DriverManager.getConnection("jdbc:dbf:" + folder.getPath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20))");
			st.executeUpdate("INSERT INTO t VALUES (7, 'seven')");
			st.executeUpdate("CREATE VIEW v AS SELECT name, id FROM t");
			ResultSet rs = st.executeQuery("SELECT * FROM v");
			assertTrue(rs.next());
			assertEquals("seven", rs.getString(1).trim());
			assertEquals(7, rs.getInt(2));
			assertFalse(rs.next());
			ResultSet cols = c.getMetaData().getColumns(null, null, "v", "%");
			assertTrue(cols.next());
			assertEquals("name", cols.getString(4));
			assertEquals(java.sql.Types.VARCHAR, cols.getInt(5));
			assertTrue(cols.next());
			assertEquals("id", cols.getString(4));
			assertFalse(cols.next());
		} finally {
			c.close();
		}
	}

	/**
	 * A JSON table document in a folder (its column list and rows) is queried: a WHERE picks a
	 * row's value (JsonSelectTest counts a stored table's rows). Skipped while the JSON connection
	 * class is not in the build.
	 */
	@Test
	public void jsonTableDocumentIsQueried() throws Exception {
		driverClass("com.dorlafen.sql.json.JsonConnection");
		java.io.File folder = java.nio.file.Files.createTempDirectory("json-select").toFile();
		java.nio.file.Files.write(new java.io.File(folder, "t.json").toPath(), ("{\"__columns__\":["
				+ "{\"name\":\"id\",\"type\":4,\"display_size\":0,\"scale\":0},"
				+ "{\"name\":\"name\",\"type\":12,\"display_size\":20,\"scale\":0}],"
				+ "\"__rows__\":[{\"id\":7,\"name\":\"seven\"},{\"id\":8,\"name\":\"eight\"}]}")
				.getBytes("UTF-8"));
		Connection c = DriverManager.getConnection("jdbc:json:" + folder.getPath());
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT name FROM t WHERE id = 8");
			assertTrue(rs.next());
			assertEquals("eight", rs.getString(1));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
	}

	/**
	 * The JSON URL driver reads its document from a url (here an HTTP server on 127.0.0.1): the
	 * file t.json is the table t. Skipped while the JSON connection class is not in the build.
	 */
	@Test
	public void jsonUrlDriverQueriesADocumentOverHttp() throws Exception {
		Class type = driverClass("com.dorlafen.sql.json.JsonUrlDriver");
		driverClass("com.dorlafen.sql.json.JsonConnection");
		final byte[] body = ("{\"__columns__\":[{\"name\":\"id\",\"type\":4,\"display_size\":0,"
				+ "\"scale\":0},{\"name\":\"name\",\"type\":12,\"display_size\":20,\"scale\":0}],"
				+ "\"__rows__\":[{\"id\":7,\"name\":\"seven\"},{\"id\":8,\"name\":\"eight\"}]}")
				.getBytes("UTF-8");
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data/t.json", new com.sun.net.httpserver.HttpHandler() {
			public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		try {
			Driver driver = (Driver) type.newInstance();
			Connection c = driver.connect("jdbc:json:http://127.0.0.1:" + server.getAddress().getPort()
					+ "/data/t.json", new Properties());
			try {
				ResultSet rs = c.createStatement().executeQuery("SELECT name FROM t WHERE id = 8");
				assertTrue(rs.next());
				assertEquals("eight", rs.getString(1));
				assertFalse(rs.next());
			} finally {
				c.close();
			}
		} finally {
			server.stop(0);
		}
	}
}
