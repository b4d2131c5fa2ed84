package com.dorlafen.sql.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.junit.Test;

/**
 * Metadata of a text folder: getTypeInfo, getTables/getColumns with name patterns (a table is listed under its
 * file name without the suffix, as SQL names it), the sampled column types in
 * ResultSetMetaData and ParameterMetaData, INFORMATION_SCHEMA.COLUMNS.
 */
public class TextMetaDataTest {

	@Test
	public void tablesColumnsAndStatementsOfACsvFileAreDescribed() throws Exception {
		File dir = Files.createTempDirectory("text-meta").toFile();
		Files.write(new File(dir, "items.csv").toPath(), "id,name\n1,one\n2,two\n".getBytes("UTF-8"));
		Files.write(new File(dir, "other.csv").toPath(), "x\n1\n".getBytes("UTF-8"));
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			DatabaseMetaData md = c.getMetaData();
			StringBuilder types = new StringBuilder();
			for (ResultSet ti = md.getTypeInfo(); ti.next();)
				types.append(ti.getString("TYPE_NAME")).append('=').append(ti.getInt("DATA_TYPE")).append(' ');
			assertTrue(types.toString(), types.indexOf("VARCHAR=12 ") >= 0 && types.indexOf("BIGINT=-5 ") >= 0);
			ResultSet rs = md.getTables(null, null, "i%", null);
			assertTrue(rs.next());
			assertEquals("items", rs.getString("TABLE_NAME")); // as SQL and getColumns name it
			assertFalse(rs.next());
			rs = md.getColumns(null, null, "items", "n%");
			assertTrue(rs.next());
			assertEquals("name", rs.getString("COLUMN_NAME"));
			assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
			assertEquals(2, rs.getInt("ORDINAL_POSITION"));
			assertFalse(rs.next());
			ResultSetMetaData rm = c.createStatement().executeQuery("SELECT name AS n FROM items").getMetaData();
			assertEquals("n", rm.getColumnLabel(1));
			assertEquals("name", rm.getColumnName(1));
			assertEquals(Types.VARCHAR, rm.getColumnType(1));
			assertEquals(Types.BIGINT, c.prepareStatement("SELECT name FROM items WHERE id = ?").getParameterMetaData().getParameterType(1));
			rs = c.createStatement().executeQuery("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = 'x'");
			assertTrue(rs.next());
			assertEquals("other", rs.getString(1));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
	}
}
