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
 * JSON DDL (TableDdlExecutor): TRUNCATE TABLE empties a table's rows, DROP TABLE takes a member
 * table out of its document (the other tables stay), ALTER TABLE ... RENAME TO renames the member,
 * ALTER TABLE ... DROP COLUMN takes the member out of every row;
 * each is written back when the pool lets the document go. Skipped while the JSON connection classes are not in the build.
 */
public class JsonTableDdlTest {

	private static void requireClass(String name) {
		try {
			Class.forName(name);
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue(name + " is not built yet", false);
		}
	}

	private static String run(String doc, String sql, int count) throws Exception {
		requireClass("com.dorlafen.sql.json.JsonConnection");
		requireClass("com.dorlafen.sql.TableDdlExecutor");
		File folder = Files.createTempDirectory("json-ddl").toFile();
		File file = new File(folder, "db.json");
		Files.write(file.toPath(), doc.getBytes("UTF-8"));
		Class.forName("com.dorlafen.sql.json.JsonDriver");
		Connection c = DriverManager.getConnection("jdbc:json:" + folder.getPath());
		try {
			Statement st = c.createStatement();
			assertEquals(count, st.executeUpdate(sql));
		} finally {
			c.close();
		}
		String text = doc;
		for (int i = 0; i < 100 && text.equals(doc); i++) {
			Thread.sleep(100);
			text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		}
		file.delete();
		folder.delete();
		return text;
	}

	@Test
	public void truncateEmptiesTheTable() throws Exception {
		assertEquals("{\"p\":[],\"q\":[{\"z\":1}]}",
				run("{\"p\":[{\"a\":1},{\"a\":2}],\"q\":[{\"z\":1}]}", "TRUNCATE TABLE db.p", 1));
	}

	@Test
	public void dropTakesTheMemberTableOut() throws Exception {
		assertEquals("{\"p\":[{\"a\":1}]}",
				run("{\"p\":[{\"a\":1}],\"q\":[{\"z\":1}]}", "DROP TABLE db.q", 1));
	}

	@Test
	public void renameRenamesTheMember() throws Exception {
		assertEquals("{\"p\":[{\"a\":1}],\"qq\":[{\"z\":1}]}",
				run("{\"p\":[{\"a\":1}],\"q\":[{\"z\":1}]}", "ALTER TABLE db.q RENAME TO qq", 1));
	}

	@Test
	public void dropColumnTakesTheMemberOutOfEveryRow() throws Exception {
		assertEquals("{\"p\":[{\"a\":1},{\"a\":2}]}",
				run("{\"p\":[{\"a\":1,\"b\":\"x\"},{\"a\":2,\"b\":\"y\"}]}", "ALTER TABLE db.p DROP COLUMN b", 1));
	}
}
