package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * The evaluation version's limits stay in force: a SELECT gives at most 1000 rows (the cap
 * dispatchStatement puts on maxRows for a file driver), and the statements of a driver type are
 * counted per JVM (a SELECT adds 10) until the connection refuses them with the product's error
 * (40960). The counters are static, so this class runs in a JVM of its own (surefire forks per class).
 */
public class EvaluationLimitsTest {

	@Test
	public void rowsAreCappedAndStatementsCountedToTheLimit() throws Exception {
		File dir = Files.createTempDirectory("evaluation").toFile();
		StringBuilder csv = new StringBuilder("id\n");
		for (int i = 1; i <= 1200; i++)
			csv.append(i).append('\n');
		Files.write(new File(dir, "many.csv").toPath(), csv.toString().getBytes("UTF-8"));
		Class.forName("com.dorlafen.sql.text.TextDriver");
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT id FROM many");
			int rows = 0;
			while (rs.next())
				rows++;
			assertEquals(1000, rows);
			int selects = 1;
			try {
				for (; selects < 100; selects++)
					st.executeQuery("SELECT id FROM many WHERE id = 1").close();
				fail("no limit after 100 statements");
			} catch (SQLException e) {
				assertEquals(40960, e.getErrorCode());
				assertTrue(e.getMessage(), e.getMessage().startsWith("The evaluation version of the Text JDBC driver ("));
				assertTrue(e.getMessage(), e.getMessage().endsWith(") has reached its limit of statements in this JVM."));
			}
			assertEquals(49, selects);
		} finally {
			c.close();
		}
	}

	/** INSERTs count one each: the 499th of the JVM's DBF connections is refused. */
	@Test
	public void insertsAreCountedToTheirOwnLimit() throws Exception {
		File dir = Files.createTempDirectory("evaluation-dbf").toFile();
		Class.forName("com.dorlafen.sql.dbf.DBFDriver");
		Connection c = DriverManager.getConnection("jdbc:dbf:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE t (id INT)");
			java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?)");
			int inserts = 0;
			try {
				for (; inserts < 600; inserts++) {
					ps.setInt(1, inserts);
					ps.executeUpdate();
				}
				fail("no limit after 600 inserts");
			} catch (SQLException e) {
				assertEquals(40960, e.getErrorCode());
				assertTrue(e.getMessage(), e.getMessage().startsWith("The evaluation version of the DBF JDBC driver ("));
			}
			assertEquals(498, inserts);
		} finally {
			c.close();
		}
	}
}
