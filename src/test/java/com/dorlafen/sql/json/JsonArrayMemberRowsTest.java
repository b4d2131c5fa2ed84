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
 * Objects with an array member are read as one row per array element; a DELETE or UPDATE of such
 * a row changes the object it was read from and no other (the row id is mapped back to the
 * stored object). Skipped while the JSON table classes are not in the build.
 */
public class JsonArrayMemberRowsTest {

	private static String awaitChange(File file, String before) throws Exception {
		String doc = before;
		for (int i = 0; i < 100 && doc.equals(before); i++) {
			Thread.sleep(100);
			doc = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		}
		return doc;
	}

	@Test
	public void deleteAndUpdateChangeOnlyTheMatchingObject() throws Exception {
		try {
			Class.forName("com.dorlafen.sql.json.JsonTable");
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue("JsonTable is not built yet", false);
		}
		String doc = "[{\"id\":1,\"name\":\"ann\",\"tags\":[\"a\",\"b\"]},{\"id\":2,\"name\":\"bob\",\"tags\":[\"c\"]},"
				+ "{\"id\":3,\"name\":\"cy\",\"tags\":[\"d\",\"e\"]}]";
		File folder = Files.createTempDirectory("json-array-rows").toFile();
		File u = new File(folder, "u.json");
		File v = new File(folder, "v.json");
		Files.write(u.toPath(), doc.getBytes("UTF-8"));
		Files.write(v.toPath(), doc.getBytes("UTF-8"));
		Class.forName("com.dorlafen.sql.json.JsonDriver");
		Connection c = DriverManager.getConnection("jdbc:json:" + folder.getPath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("DELETE FROM u WHERE name = 'ann'");
			st.executeUpdate("UPDATE v SET name = 'zz' WHERE id = 3");
		} finally {
			c.close();
		}
		assertEquals("[{\"id\":2,\"name\":\"bob\",\"tags\":[\"c\"]},{\"id\":3,\"name\":\"cy\",\"tags\":[\"d\",\"e\"]}]",
				awaitChange(u, doc));
		assertEquals(doc.replace("\"cy\"", "\"zz\""), awaitChange(v, doc));
		u.delete();
		v.delete();
		folder.delete();
	}
}
