package com.dorlafen.sql.json;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.Test;

/**
 * SELECT over a JSON document table (an array of objects): WHERE and ORDER BY work on the
 * members, and a nested object's member is a column of its own (c.d as cd). Skipped while the
 * JSON table classes are not in the build.
 */
public class JsonNestedSelectTest {

	private static void requireClass(String name) {
		try {
			Class.forName(name);
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue(name + " is not built yet", false);
		}
	}

	@Test
	public void whereAndOrderByOverNestedMembers() throws Exception {
		requireClass("com.dorlafen.sql.json.JsonConnection");
		requireClass("com.dorlafen.sql.json.JsonTable");
		File folder = Files.createTempDirectory("json-select").toFile();
		File p = new File(folder, "p.json");
		Files.write(p.toPath(), ("[{\"a\":1,\"b\":\"x\",\"c\":{\"d\":5}},{\"a\":2,\"b\":\"y\",\"c\":{\"d\":3}},"
				+ "{\"a\":3,\"b\":\"z\",\"c\":{\"d\":9}}]").getBytes("UTF-8"));
		Class.forName("com.dorlafen.sql.json.JsonDriver");
		Connection c = DriverManager.getConnection("jdbc:json:" + folder.getPath());
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT b, cd FROM p WHERE a > 1 ORDER BY cd DESC");
			StringBuilder got = new StringBuilder();
			while (rs.next())
				got.append(rs.getString(1)).append('=').append(rs.getInt(2)).append(' ');
			assertEquals("z=9 y=3 ", got.toString());
		} finally {
			c.close();
		}
	}
}
