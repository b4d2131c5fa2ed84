package com.dorlafen.sql.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Assume;
import org.junit.Test;

/**
 * getTables on a JSON folder: a document whose root has no name (an array of objects) is listed
 * under its file's base name, the name a query uses for it. Skipped while the JSON connection
 * classes are not in the build.
 */
public class JsonTableListTest {

	@Test
	public void anArrayDocumentIsListedUnderItsFileName() throws Exception {
		try {
			Class.forName("com.dorlafen.sql.json.JsonConnection");
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue("JsonConnection is not built yet", false);
		}
		File folder = Files.createTempDirectory("json-list").toFile();
		File q = new File(folder, "q.json");
		Files.write(q.toPath(), "[{\"a\":1,\"b\":\"x\"}]".getBytes("UTF-8"));
		Class.forName("com.dorlafen.sql.json.JsonDriver");
		Connection c = DriverManager.getConnection("jdbc:json:" + folder.getPath());
		try {
			ResultSet rs = c.getMetaData().getTables(null, null, "q", null);
			assertTrue(rs.next());
			assertEquals("q", rs.getString("TABLE_NAME"));
			assertEquals("TABLE", rs.getString("TABLE_TYPE"));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
		q.delete();
		folder.delete();
	}
}
