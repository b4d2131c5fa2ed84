package com.dorlafen.sql.json;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.Test;

/**
 * An UPDATE without a condition over a JSON document table (an array of objects) changes the
 * member in every row, and a DELETE without one empties the array; the document is written back
 * when the pool lets the table go, shortly after the connection closes. Skipped while the JSON
 * table classes are not in the build.
 */
public class JsonTableUpdateTest {

	private static void requireClass(String name) {
		try {
			Class.forName(name);
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue(name + " is not built yet", false);
		}
	}

	private static String awaitDocument(File file, String expected) throws Exception {
		String doc = "";
		for (int i = 0; i < 100 && !doc.equals(expected); i++) {
			Thread.sleep(100);
			doc = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		}
		return doc;
	}

	@Test
	public void updateChangesEveryRowAndDeleteEmptiesTheDocument() throws Exception {
		requireClass("com.dorlafen.sql.json.JsonConnection");
		requireClass("com.dorlafen.sql.json.JsonTable");
		File folder = Files.createTempDirectory("json-update").toFile();
		File p = new File(folder, "p.json");
		File q = new File(folder, "q.json");
		Files.write(p.toPath(), "[{\"a\":1,\"b\":\"x\"},{\"a\":2,\"b\":\"y\"}]".getBytes("UTF-8"));
		Files.write(q.toPath(), "[{\"a\":1},{\"a\":2}]".getBytes("UTF-8"));
		Class.forName("com.dorlafen.sql.json.JsonDriver");
		Connection c = DriverManager.getConnection("jdbc:json:" + folder.getPath());
		try {
			Statement st = c.createStatement();
			assertEquals(2, st.executeUpdate("UPDATE p SET b = 'z'"));
			assertEquals(2, st.executeUpdate("DELETE FROM q"));
		} finally {
			c.close();
		}
		String updated = "[{\"a\":1,\"b\":\"z\"},{\"a\":2,\"b\":\"z\"}]";
		assertEquals(updated, awaitDocument(p, updated));
		assertEquals("[]", awaitDocument(q, "[]"));
		p.delete();
		q.delete();
		folder.delete();
	}
}
