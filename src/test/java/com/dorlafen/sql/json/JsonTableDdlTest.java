package com.dorlafen.sql.json;

import static com.dorlafen.sql.json.JsonFixtures.connect;
import static com.dorlafen.sql.json.JsonFixtures.delete;
import static com.dorlafen.sql.json.JsonFixtures.documentText;
import static com.dorlafen.sql.json.JsonFixtures.folderWith;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

/**
 * JSON DDL (TableDdlExecutor): TRUNCATE TABLE empties a table's rows, DROP TABLE takes a member
 * table out of its document (the other tables stay), ALTER TABLE ... RENAME TO renames the member,
 * ALTER TABLE ... DROP COLUMN takes the member out of every row;
 * each is in the file when its statement returns. Skipped while the JSON connection classes are not in the build.
 */
public class JsonTableDdlTest {

	/** Runs sql on db.json holding doc and checks that the document written back is expected. */
	private static void run(String doc, String sql, int count, String expected) throws Exception {
		File folder = folderWith("db.json", doc);
		Connection c = connect(folder, "com.dorlafen.sql.TableDdlExecutor");
		try {
			Statement st = c.createStatement();
			assertEquals(count, st.executeUpdate(sql));
		} finally {
			c.close();
		}
		assertEquals(expected, documentText(folder, "db.json"));
		delete(folder);
	}

	@Test
	public void truncateEmptiesTheTable() throws Exception {
		run("{\"p\":[{\"a\":1},{\"a\":2}],\"q\":[{\"z\":1}]}", "TRUNCATE TABLE db.p", 1,
				"{\"p\":[],\"q\":[{\"z\":1}]}");
	}

	/**
	 * A table made by CREATE TABLE and one emptied by TRUNCATE TABLE are in their files when the
	 * statement returns (a program may exit right after it), and no temporary file stays.
	 */
	@Test
	public void createAndTruncateAreWrittenWhenTheStatementReturns() throws Exception {
		File folder = folderWith("e.json", "[{\"id\":1},{\"id\":2}]");
		Connection c = connect(folder, "com.dorlafen.sql.TableDdlExecutor");
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE n (id INTEGER)");
			assertEquals("{\"__columns__\":[{\"name\":\"id\",\"type\":4,\"display_size\":0,\"scale\":0}],\"__rows__\":[]}",
					documentText(folder, "n.json"));
			assertEquals(1, st.executeUpdate("TRUNCATE TABLE e"));
			assertEquals("[]", documentText(folder, "e.json"));
			String[] files = folder.list();
			Arrays.sort(files);
			assertEquals("[e.json, n.json]", Arrays.toString(files));
		} finally {
			c.close();
		}
		delete(folder);
	}

	@Test
	public void dropTakesTheMemberTableOut() throws Exception {
		run("{\"p\":[{\"a\":1}],\"q\":[{\"z\":1}]}", "DROP TABLE db.q", 1,
				"{\"p\":[{\"a\":1}]}");
	}

	@Test
	public void renameRenamesTheMember() throws Exception {
		run("{\"p\":[{\"a\":1}],\"q\":[{\"z\":1}]}", "ALTER TABLE db.q RENAME TO qq", 1,
				"{\"p\":[{\"a\":1}],\"qq\":[{\"z\":1}]}");
	}

	@Test
	public void dropColumnTakesTheMemberOutOfEveryRow() throws Exception {
		run("{\"p\":[{\"a\":1,\"b\":\"x\"},{\"a\":2,\"b\":\"y\"}]}", "ALTER TABLE db.p DROP COLUMN b", 1,
				"{\"p\":[{\"a\":1},{\"a\":2}]}");
	}
}
