package com.dorlafen.sql.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.Test;

/**
 * A row inserted into a table kept as a JSON document (t.json: its column list and its rows)
 * lands in the document, each value under its column whatever the order the INSERT names them.
 * The document is written back when the pool lets the table go, shortly after the connection
 * closes. Skipped while the JSON table classes are not in the build.
 */
public class JsonTableInsertTest {

	private static void requireClass(String name) {
		try {
			Class.forName(name);
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue(name + " is not built yet", false);
		}
	}

	@Test
	public void insertedRowLandsInTheDocument() throws Exception {
		requireClass("com.dorlafen.sql.json.JsonConnection");
		requireClass("com.dorlafen.sql.json.JsonTable");
		File folder = Files.createTempDirectory("json-insert").toFile();
		File table = new File(folder, "t.json");
		String columns = "\"__columns__\":[{\"name\":\"id\",\"type\":4,\"display_size\":0,\"scale\":0},"
				+ "{\"name\":\"name\",\"type\":12,\"display_size\":20,\"scale\":0}]";
		Files.write(table.toPath(), ("{" + columns + ",\"__rows__\":[{\"id\":7,\"name\":\"seven\"}]}").getBytes("UTF-8"));
		Class.forName("com.dorlafen.sql.json.JsonDriver");
		Connection c = DriverManager.getConnection("jdbc:json:" + folder.getPath());
		try {
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("INSERT INTO t (name, id) VALUES ('one', 1)"));
		} finally {
			c.close();
		}
		String expected = "\"__rows__\":[{\"id\":7,\"name\":\"seven\"},{\"id\":1,\"name\":\"one\"}]";
		String doc = "";
		for (int i = 0; i < 100 && !doc.contains(expected); i++) {
			Thread.sleep(100);
			doc = new String(Files.readAllBytes(table.toPath()), "UTF-8");
		}
		assertTrue(doc, doc.contains(expected));
		table.delete();
		folder.delete();
	}
}
