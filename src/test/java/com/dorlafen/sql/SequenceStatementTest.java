package com.dorlafen.sql;

import static com.dorlafen.sql.dbf.DbfFixtures.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * Sequences on a DBF folder: CREATE SEQUENCE keeps one in the folder, NEXTVAL steps it from its
 * start by its increment (once per call: the column's type is not worked out by calling it),
 * CURRVAL repeats the last value, DROP SEQUENCE removes it. Skipped while the DBF connection
 * class is not in the build.
 */
public class SequenceStatementTest {

	private static long value(Statement st, String sql) throws SQLException {
		ResultSet rs = st.executeQuery(sql);
		assertTrue(sql, rs.next());
		return rs.getLong(1);
	}

	@Test
	public void nextvalStepsFromTheStartByTheIncrement() throws Exception {
		java.io.File folder = java.nio.file.Files.createTempDirectory("dbf-seq").toFile();
		Connection c = connect(folder);
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE SEQUENCE s START 5 INCREMENT 2");
			assertEquals(5, value(st, "SELECT NEXTVAL('s')"));
			assertEquals(7, value(st, "SELECT NEXTVAL('s')"));
			assertEquals(7, value(st, "SELECT CURRVAL('s')"));
			st.executeUpdate("DROP SEQUENCE s");
			try {
				st.executeUpdate("DROP SEQUENCE s");
				fail("dropped twice");
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("doesn't exist"));
			}
		} finally {
			c.close();
		}
	}
}
