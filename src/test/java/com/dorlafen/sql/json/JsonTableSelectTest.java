package com.dorlafen.sql.json;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Assume;
import org.junit.Test;

/**
 * A JSON document table's undeclared members are typed by sampling their values (a number column
 * reads as INTEGER, a text one as VARCHAR), and a stored table (__columns__/__rows__) counts every
 * row it holds. Skipped while the JSON table classes are not in the build.
 */
public class JsonTableSelectTest {

	private static void requireClass(String name) {
		try {
			Class.forName(name);
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue(name + " is not built yet", false);
		}
	}

	@Test
	public void sampledTypesAndAllStoredRows() throws Exception {
		requireClass("com.dorlafen.sql.json.JsonConnection");
		requireClass("com.dorlafen.sql.json.JsonTable");
		File folder = Files.createTempDirectory("json-types").toFile();
		File p = new File(folder, "p.json");
		File t = new File(folder, "t.json");
		Files.write(p.toPath(), "[{\"a\":1,\"b\":\"x\"},{\"a\":2,\"b\":\"y\"}]".getBytes("UTF-8"));
		Files.write(t.toPath(), ("{\"__columns__\":[{\"name\":\"id\",\"type\":4,\"display_size\":0,\"scale\":0}],"
				+ "\"__rows__\":[{\"id\":7},{\"id\":8},{\"id\":9}]}").getBytes("UTF-8"));
		Class.forName("com.dorlafen.sql.json.JsonDriver");
		Connection c = DriverManager.getConnection("jdbc:json:" + folder.getPath());
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT a, b FROM p");
			assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
			assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(2));
			rs = st.executeQuery("SELECT COUNT(*) FROM t");
			rs.next();
			assertEquals(3, rs.getInt(1));
		} finally {
			c.close();
		}
		p.delete();
		t.delete();
		folder.delete();
	}
}
