package com.dorlafen.sql.json;

import static com.dorlafen.sql.json.JsonFixtures.connect;
import static com.dorlafen.sql.json.JsonFixtures.delete;
import static com.dorlafen.sql.json.JsonFixtures.folderWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.junit.Test;

/**
 * Metadata of a JSON folder: getTypeInfo, getColumns with a name pattern (the sampled member types),
 * ResultSetMetaData, ParameterMetaData, INFORMATION_SCHEMA and INFORMATION_PARSER.
 */
public class JsonMetaDataTest {

	@Test
	public void columnsAndStatementsOfADocumentAreDescribed() throws Exception {
		File folder = folderWith("items.json", "[{\"id\":1,\"name\":\"ab\"},{\"id\":2,\"name\":\"c\"}]");
		Connection c = connect(folder);
		try {
			DatabaseMetaData md = c.getMetaData();
			StringBuilder types = new StringBuilder();
			for (ResultSet ti = md.getTypeInfo(); ti.next();)
				types.append(ti.getString("TYPE_NAME")).append('=').append(ti.getInt("DATA_TYPE")).append(' ');
			assertTrue(types.toString(), types.indexOf("VARCHAR=12 ") >= 0 && types.indexOf("JSON=1132 ") >= 0);
			ResultSet rs = md.getColumns(null, null, "items", "n%");
			assertTrue(rs.next());
			assertEquals("name", rs.getString("COLUMN_NAME"));
			assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
			assertFalse(rs.next());
			ResultSetMetaData rm = c.createStatement().executeQuery("SELECT id AS k, name FROM items").getMetaData();
			assertEquals("k", rm.getColumnLabel(1));
			assertEquals("id", rm.getColumnName(1));
			assertEquals(Types.INTEGER, rm.getColumnType(1));
			assertEquals("items", rm.getTableName(2));
			PreparedStatement ps = c.prepareStatement("SELECT name FROM items WHERE id = ?");
			assertEquals(Types.INTEGER, ps.getParameterMetaData().getParameterType(1));
			rs = c.createStatement().executeQuery("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = 'id'");
			assertTrue(rs.next());
			assertEquals("items", rs.getString(1));
			assertFalse(rs.next());
			ps = c.prepareStatement("SELECT OBJECT_TYPE, OBJECT_NAME FROM INFORMATION_PARSER.SQL WHERE SQL_COMMAND = ?");
			ps.setString(1, "SELECT name FROM items WHERE id = ?");
			rs = ps.executeQuery();
			StringBuilder parts = new StringBuilder();
			while (rs.next())
				parts.append(rs.getString(1)).append(':').append(rs.getString(2)).append(' ');
			assertEquals("TABLE:items COLUMN:name WHERE:(id = ?) ", parts.toString());
		} finally {
			c.close();
		}
		delete(folder);
	}

	/** A string member's precision is its longest sampled value, not its first. */
	@Test
	public void stringPrecisionIsTheLongestValue() throws Exception {
		File folder = folderWith("items.json", "[{\"name\":\"c\"},{\"name\":\"abc\"}]");
		Connection c = connect(folder);
		try {
			ResultSetMetaData rm = c.createStatement().executeQuery("SELECT name FROM items").getMetaData();
			assertEquals(3, rm.getPrecision(1));
		} finally {
			c.close();
		}
		delete(folder);
	}
}
