package com.dorlafen.sql.json;

import static com.dorlafen.sql.json.JsonFixtures.connect;
import static com.dorlafen.sql.json.JsonFixtures.delete;
import static com.dorlafen.sql.json.JsonFixtures.folderWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

/**
 * Reading JSON documents in a folder: SELECT with WHERE and ORDER BY over members (a nested
 * object's member is a column of its own), the types of undeclared members, the rows of a stored
 * table, and the names getTables lists. Skipped while the JSON classes are not in the build.
 */
public class JsonSelectTest {

	/**
	 * SELECT over a JSON document table (an array of objects): WHERE and ORDER BY work on the
	 * members, and a nested object's member is a column of its own (c.d as cd).
	 */
	@Test
	public void whereAndOrderByOverNestedMembers() throws Exception {
		File folder = folderWith("p.json", "[{\"a\":1,\"b\":\"x\",\"c\":{\"d\":5}},{\"a\":2,\"b\":\"y\",\"c\":{\"d\":3}},"
				+ "{\"a\":3,\"b\":\"z\",\"c\":{\"d\":9}}]");
		Connection c = connect(folder);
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

	/**
	 * A JSON document table's undeclared members are typed by sampling their values (a number
	 * column reads as INTEGER, a text one as VARCHAR, a decimal one as DOUBLE and sorts by value),
	 * and a stored table (__columns__/__rows__) counts every row it holds.
	 */
	@Test
	public void sampledTypesAndAllStoredRows() throws Exception {
		File folder = folderWith("p.json", "[{\"a\":1,\"b\":\"x\",\"c\":1200.5},{\"a\":2,\"b\":\"y\",\"c\":15.75},"
				+ "{\"a\":3,\"b\":\"z\",\"c\":990.25}]",
				"t.json", "{\"__columns__\":[{\"name\":\"id\",\"type\":4,\"display_size\":0,\"scale\":0}],"
				+ "\"__rows__\":[{\"id\":7},{\"id\":8},{\"id\":9}]}");
		Connection c = connect(folder);
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT a, b, c FROM p ORDER BY c");
			assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
			assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(2));
			assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(3));
			StringBuilder got = new StringBuilder();
			while (rs.next())
				got.append(rs.getDouble(3)).append(' ');
			assertEquals("15.75 990.25 1200.5 ", got.toString());
			rs = st.executeQuery("SELECT COUNT(*) FROM t");
			rs.next();
			assertEquals(3, rs.getInt(1));
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * Objects with an array member give a row per element, and the member's column reads that
	 * element: in the select list and in WHERE.
	 */
	@Test
	public void anArrayMemberReadsTheRowsElement() throws Exception {
		File folder = folderWith("t.json", "[{\"id\":1,\"tags\":[\"a\",\"b\"]},{\"id\":2,\"tags\":[\"c\"]}]");
		Connection c = connect(folder);
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT id, tags FROM t");
			StringBuilder got = new StringBuilder();
			while (rs.next())
				got.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
			assertEquals("1=a 1=b 2=c ", got.toString());
			rs = st.executeQuery("SELECT id FROM t WHERE tags = 'b'");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
		delete(folder);
	}

	/** An object value (a member holding one, the row's __self__) reads with getString as its JSON text. */
	@Test
	public void anObjectValueReadsAsJsonText() throws Exception {
		File folder = folderWith("o.json", "[{\"id\":1,\"addr\":{\"city\":\"Oslo\",\"zip\":\"0150\"},\"n\":[[1,2]]}]");
		Connection c = connect(folder);
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT __self__, addr FROM o");
			assertTrue(rs.next());
			assertEquals("{\"id\":1,\"addr\":{\"city\":\"Oslo\",\"zip\":\"0150\"},\"n\":[[1,2]]}", rs.getString(1));
			assertEquals("{\"city\":\"Oslo\",\"zip\":\"0150\"}", rs.getString(2));
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * A member of a one-member object (b.c as bc) is typed by its values, INTEGER, and sorts by
	 * value; the object itself reads as text (LONGVARCHAR), as an object with more members does.
	 */
	@Test
	public void aOneMemberObjectsMemberIsTypedByItsValues() throws Exception {
		File folder = folderWith("v.json", "[{\"id\":1,\"b\":{\"c\":10}},{\"id\":2,\"b\":{\"c\":9}},{\"id\":3,\"b\":{\"c\":100}}]");
		Connection c = connect(folder);
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT b, bc FROM v ORDER BY bc");
			assertEquals(Types.LONGVARCHAR, rs.getMetaData().getColumnType(1));
			assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(2));
			StringBuilder got = new StringBuilder();
			while (rs.next())
				got.append(rs.getInt(2)).append(' ');
			assertEquals("9 10 100 ", got.toString());
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * An object member reads as an object's JSON text whatever its first member holds (an object,
	 * an array).
	 */
	@Test
	public void anObjectWhoseFirstMemberHoldsAnObjectReadsAsAnObject() throws Exception {
		File folder = folderWith("nest.json", "[{\"id\":1,\"x\":{\"p\":1,\"q\":{\"r\":2}}},{\"id\":2,\"x\":{\"q\":{\"r\":2},\"p\":1}},"
				+ "{\"id\":3,\"x\":{\"q\":[1]}}]");
		Connection c = connect(folder);
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT id, x FROM nest ORDER BY id");
			StringBuilder got = new StringBuilder();
			while (rs.next())
				got.append(rs.getString(2)).append(' ');
			assertEquals("{\"p\":1,\"q\":{\"r\":2}} {\"q\":{\"r\":2},\"p\":1} {\"q\":[1]} ", got.toString());
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * getTables on a JSON folder: a document whose root has no name (an array of objects) is
	 * listed under its file's base name, the name a query uses for it.
	 */
	@Test
	public void anArrayDocumentIsListedUnderItsFileName() throws Exception {
		File folder = folderWith("q.json", "[{\"a\":1,\"b\":\"x\"}]");
		Connection c = connect(folder);
		try {
			ResultSet rs = c.getMetaData().getTables(null, null, "q", null);
			assertTrue(rs.next());
			assertEquals("q", rs.getString("TABLE_NAME"));
			assertEquals("TABLE", rs.getString("TABLE_TYPE"));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * With several documents in the folder, getTables lists each under its own file as catalog
	 * (the folder, which holds no tables itself, takes no row and shifts no pairing).
	 */
	@Test
	public void eachDocumentIsListedUnderItsOwnFile() throws Exception {
		File folder = folderWith("p.json", "[{\"a\":1}]", "q.json", "[{\"c\":1}]");
		Connection c = connect(folder);
		try {
			ResultSet rs = c.getMetaData().getTables(null, null, "%", null);
			StringBuilder got = new StringBuilder();
			while (rs.next())
				got.append(rs.getString("TABLE_CAT")).append(':').append(rs.getString("TABLE_NAME")).append(' ');
			assertEquals("p.json:p q.json:q ", got.toString());
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * A document over 8 MB is parsed in the background: a syntax error met before its root exists
	 * is the error the query gets, not a wait for the root that times out.
	 */
	@Test
	public void aLargeDocumentsSyntaxErrorReachesTheQuery() throws Exception {
		char[] spaces = new char[9 << 20];
		java.util.Arrays.fill(spaces, ' ');
		File folder = folderWith("p.json", "]" + new String(spaces));
		Connection c = connect(folder);
		try {
			c.createStatement().executeQuery("SELECT COUNT(*) FROM p");
			fail("no error");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Syntax error"));
		} finally {
			c.close();
		}
		delete(folder);
	}

	/** SELECT ... INTO OUTFILE on a JSON folder writes the rows as CSV (csv suffix, header line). */
	@Test
	public void selectIntoOutfileWritesCsv() throws Exception {
		File folder = folderWith("p.json", "[{\"a\":1,\"b\":\"x\"},{\"a\":2,\"b\":\"y\"}]");
		Connection c = connect(folder);
		try {
			c.createStatement().executeQuery("SELECT a, b INTO OUTFILE 'out' FROM p ORDER BY a").close();
			assertEquals("a,b\n1,x\n2,y\n", new String(java.nio.file.Files.readAllBytes(new File(folder, "out.csv").toPath()), "UTF-8"));
		} finally {
			c.close();
		}
		delete(folder);
	}
}
