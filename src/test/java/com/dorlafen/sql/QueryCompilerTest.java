package com.dorlafen.sql;

import static com.dorlafen.sql.dbf.DbfFixtures.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The query compiler's rules, run through SQL on a folder of two dBase III tables written here:
 * sub-queries (IN, a plain value, more than one row, one reading the outer row), joins, GROUP BY
 * with HAVING, ORDER BY and DISTINCT, UPDATE and DELETE, and the parameter metadata of a prepared
 * statement. Skipped while the DBF connection class is not in the build.
 */
public class QueryCompilerTest {

	private Connection c;

	private java.io.File folder;

	@Before
	public void open() throws Exception {
		folder = java.nio.file.Files.createTempDirectory("qc").toFile();
		writeDbf(new java.io.File(folder, "t.dbf"), new String[] { "ID", "NAME" }, new char[] { 'N', 'C' },
				new int[] { 5, 10 }, new Object[][] { { 1, "one" }, { 2, "two" }, { 3, "three" } });
		writeDbf(new java.io.File(folder, "u.dbf"), new String[] { "ID", "V" }, new char[] { 'N', 'N' },
				new int[] { 5, 5 }, new Object[][] { { 3, 30 }, { 1, 10 }, { 1, 11 } });
		c = connect(folder);
	}

	/** A dBase III table: numeric fields right-aligned, character fields padded with blanks. */
	private static void writeDbf(java.io.File file, String[] names, char[] types, int[] widths, Object[][] rows)
			throws java.io.IOException {
		int recordLength = 1;
		for (int i = 0; i < widths.length; i++)
			recordLength += widths[i];
		int headerLength = 32 + 32 * names.length + 1;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(headerLength + recordLength * rows.length + 1)
				.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 3).put((byte) 126).put((byte) 12).put((byte) 17);
		b.putInt(rows.length).putShort((short) headerLength).putShort((short) recordLength);
		b.position(32);
		for (int i = 0; i < names.length; i++) {
			byte[] field = new byte[32];
			byte[] name = names[i].getBytes("US-ASCII");
			System.arraycopy(name, 0, field, 0, name.length);
			field[11] = (byte) types[i];
			field[16] = (byte) widths[i];
			b.put(field);
		}
		b.put((byte) 0x0D);
		for (int r = 0; r < rows.length; r++) {
			b.put((byte) ' ');
			for (int i = 0; i < names.length; i++) {
				String v = String.valueOf(rows[r][i]);
				StringBuffer cell = new StringBuffer();
				if (types[i] == 'N')
					for (int k = v.length(); k < widths[i]; k++)
						cell.append(' ');
				cell.append(v);
				while (cell.length() < widths[i])
					cell.append(' ');
				b.put(cell.toString().getBytes("US-ASCII"));
			}
		}
		b.put((byte) 0x1A);
		java.nio.file.Files.write(file.toPath(), b.array());
	}

	@After
	public void close() throws SQLException {
		if (c != null)
			c.close();
	}

	private static String rows(ResultSet rs) throws SQLException {
		StringBuffer b = new StringBuffer();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			b.append('[');
			for (int i = 1; i <= n; i++)
				b.append(i > 1 ? "," : "").append(String.valueOf(rs.getObject(i)).trim());
			b.append(']');
		}
		rs.close();
		return b.toString();
	}

	@Test
	public void subqueriesGiveTheirRowsAndValue() throws Exception {
		Statement st = c.createStatement();
		assertEquals("[one][three]", rows(st.executeQuery(
				"SELECT name FROM t WHERE id IN (SELECT id FROM u) ORDER BY id")));
		assertEquals("[two]", rows(st.executeQuery(
				"SELECT name FROM t WHERE id NOT IN (SELECT id FROM u)")));
		assertEquals("[three]", rows(st.executeQuery(
				"SELECT name FROM t WHERE id = (SELECT MAX(id) FROM u)")));
		assertEquals("[3]", rows(st.executeQuery("SELECT id FROM (SELECT id FROM u WHERE v >= 30) x")));
	}

	@Test
	public void aSubqueryReadingTheOuterRowRunsForEachRow() throws Exception {
		Statement st = c.createStatement();
		assertEquals("[one][three]", rows(st.executeQuery(
				"SELECT name FROM t WHERE EXISTS (SELECT 1 FROM u WHERE u.id = t.id) ORDER BY id")));
		assertEquals("[one,2][two,0][three,1]", rows(st.executeQuery(
				"SELECT name, (SELECT COUNT(*) FROM u WHERE u.id = t.id) FROM t ORDER BY id")));
	}

	@Test
	public void aPlainSubqueryOfTwoRowsIsAnError() throws Exception {
		try {
			rows(c.createStatement().executeQuery("SELECT name FROM t WHERE id = (SELECT id FROM u)"));
			fail("two rows taken as one value");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("more than one row") >= 0);
		}
	}

	@Test
	public void joinKeepsEachMatchingPairOnce() throws Exception {
		assertEquals("[one,10][one,11][three,30]", rows(c.createStatement().executeQuery(
				"SELECT t.name, u.v FROM t, u WHERE t.id = u.id ORDER BY u.v")));
		assertEquals("[one,10][one,11][three,30]", rows(c.createStatement().executeQuery(
				"SELECT t.name, u.v FROM t INNER JOIN u ON t.id = u.id ORDER BY u.v")));
	}

	/** An INNER JOIN of three tables gives the rows of the comma form (it failed: nodes is null). */
	@Test
	public void innerJoinOfThreeTables() throws Exception {
		assertEquals("[one,10,1][one,11,1][three,30,3]", rows(c.createStatement().executeQuery(
				"SELECT a.name, b.v, x.id FROM t a INNER JOIN u b ON b.id = a.id JOIN t x ON x.id = b.id ORDER BY b.v")));
	}

	/** An outer join whose optional side is a join gives NULLs where that side has no row. */
	@Test
	public void outerJoinOfAJoinGivesNullsWhereNoRowMatches() throws Exception {
		assertEquals("[1,10,one][1,11,one][2,null,null][3,30,three]", rows(c.createStatement().executeQuery(
				"SELECT x.id, u.v, y.name FROM t x LEFT JOIN (u LEFT JOIN t y ON y.id = u.id) ON u.id = x.id ORDER BY x.id, u.v")));
	}

	@Test
	public void orderByDescendingAndDistinct() throws Exception {
		Statement st = c.createStatement();
		assertEquals("[3][2][1]", rows(st.executeQuery("SELECT id FROM t ORDER BY id DESC")));
		assertEquals("[1][3]", rows(st.executeQuery("SELECT DISTINCT id FROM u ORDER BY id")));
	}

	/** EXCEPT (MINUS) drops the left rows found on the right; EXCEPT ALL keeps the repeats of the others. */
	@Test
	public void exceptRemovesTheRowsOfTheRightSide() throws Exception {
		Statement st = c.createStatement();
		assertEquals("[2]", rows(st.executeQuery("SELECT id FROM t EXCEPT SELECT id FROM u")));
		assertEquals("[1][2]", rows(st.executeQuery("SELECT id FROM t MINUS SELECT id FROM u WHERE v = 30")));
		assertEquals("[1][1]", rows(st.executeQuery("SELECT id FROM u EXCEPT ALL SELECT id FROM t WHERE id = 3")));
	}

	/** UNION and EXCEPT match a column's text (bytes) with an equal literal (a String), as = does. */
	@Test
	public void setOperationsMatchAColumnWithAnEqualLiteral() throws Exception {
		Statement st = c.createStatement();
		assertEquals("[one][three][two]", rows(st.executeQuery("SELECT name FROM t UNION SELECT 'two' FROM u")));
		assertEquals("[one][three]", rows(st.executeQuery("SELECT name FROM t EXCEPT SELECT 'two' FROM u")));
	}

	/**
	 * WHERE over a derived table and over a WITH query, on columns renamed by AS: the conditions are
	 * searched on the sub-query's temporary index and give the rows a scan gives (=, &gt;, &lt;=,
	 * BETWEEN, IN, LIKE; numbers of two digits, text), also with ORDER BY on the searched column.
	 */
	@Test
	public void whereOverADerivedTableOrAWithQuery() throws Exception {
		Statement st = c.createStatement();
		String x = "SELECT w FROM (SELECT v AS w, id AS k FROM u) x WHERE ";
		assertEquals("[10][11][30]", rows(st.executeQuery(x + "w > 9 ORDER BY w")));
		assertEquals("[10][11]", rows(st.executeQuery(x + "w BETWEEN 10 AND 29 ORDER BY w")));
		assertEquals("[30][11][10]", rows(st.executeQuery(x + "w > 9 ORDER BY w DESC")));
		// an IN list is searched in key order (99 past the last key, 30 twice)
		assertEquals("[30][10]", rows(st.executeQuery(x + "w IN (99, 30, 10, 30) ORDER BY w DESC")));
		assertEquals("[30]", rows(st.executeQuery(x + "k = 3")));
		String s = "WITH s AS (SELECT id AS k, name AS n FROM t) SELECT ";
		assertEquals("[two]", rows(st.executeQuery(s + "n FROM s WHERE n = 'two'")));
		assertEquals("[2][3]", rows(st.executeQuery(s + "k FROM s WHERE n LIKE 't%' ORDER BY k")));
		assertEquals("[one][two]", rows(st.executeQuery(s + "n FROM s WHERE k <= 2 ORDER BY k")));
		assertEquals("[three][two]", rows(st.executeQuery(s + "n FROM s WHERE k >= 2 ORDER BY k DESC")));
	}

	@Test
	public void groupsAreSummedAndFilteredByHaving() throws Exception {
		assertEquals("[3,30]", rows(c.createStatement().executeQuery(
				"SELECT id, SUM(v) FROM u GROUP BY id HAVING SUM(v) > 25")));
		assertEquals("[3]", rows(c.createStatement().executeQuery("SELECT COUNT(*) FROM t")));
	}

	/** A group of 128 rows or more is aggregated over its own rows only (a: 1000..1127, P: 2000..2127). */
	@Test
	public void groupsOf128RowsKeepTheirOwnAggregates() throws Exception {
		Object[][] rows = new Object[256][];
		for (int i = 0; i < 128; i++) {
			rows[i] = new Object[] { "a", 1000 + i };
			rows[128 + i] = new Object[] { "P", 2000 + i };
		}
		writeDbf(new java.io.File(folder, "g.dbf"), new String[] { "WHO", "ID" }, new char[] { 'C', 'N' },
				new int[] { 1, 5 }, rows);
		ResultSet rs = c.createStatement().executeQuery(
				"SELECT who, COUNT(id), MIN(id), MAX(id) FROM g GROUP BY who ORDER BY who");
		StringBuilder groups = new StringBuilder();
		while (rs.next())
			groups.append(rs.getString(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getInt(3))
					.append(' ').append(rs.getInt(4)).append(' ');
		assertEquals("P 128 2000 2127 a 128 1000 1127 ", groups.toString());
	}

	/** SELECT ... INTO OUTFILE heads (CSV) and tags (XML) each column with its AS name. */
	@Test
	public void intoOutfileNamesColumnsByTheirAsNames() throws Exception {
		Statement st = c.createStatement();
		st.executeQuery("SELECT id * 2 AS dbl INTO OUTFILE 'x' FROM t ORDER BY id").close();
		assertEquals("dbl\n2\n4\n6\n", new String(java.nio.file.Files.readAllBytes(
				new java.io.File(folder, "x.csv").toPath()), "UTF-8"));
		st.executeQuery("SELECT COUNT(*) AS n INTO OUTFILE 'sum.xml' FROM t").close();
		org.w3c.dom.Element row = (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new java.io.File(folder, "sum.xml")).getDocumentElement()
				.getElementsByTagName("row").item(0);
		assertEquals("3", row.getElementsByTagName("n").item(0).getTextContent());
	}

	@Test
	public void deleteCountsTheRowsItRemoves() throws Exception {
		Statement st = c.createStatement();
		assertEquals(2, st.executeUpdate("DELETE FROM u WHERE id = 1"));
		assertEquals(0, st.executeUpdate("DELETE FROM u WHERE id = 2"));
		assertEquals("[3]", rows(st.executeQuery("SELECT id FROM u")));
	}

	@Test
	public void updateComputesEachMatchingRow() throws Exception {
		Statement st = c.createStatement();
		assertEquals(2, st.executeUpdate("UPDATE u SET v = v + id WHERE id = 1"));
		assertEquals("[11][12][30]", rows(st.executeQuery("SELECT v FROM u ORDER BY v")));
	}

	@Test
	public void parametersTakeTheTypeOfWhatTheyAreComparedWith() throws Exception {
		int idType = c.createStatement().executeQuery("SELECT id FROM t").getMetaData().getColumnType(1);
		PreparedStatement ps = c.prepareStatement("SELECT name FROM t WHERE id = ? AND name LIKE ?");
		ParameterMetaData md = ps.getParameterMetaData();
		assertEquals(2, md.getParameterCount());
		assertEquals(idType, md.getParameterType(1));
		assertEquals(Types.VARCHAR, md.getParameterType(2));
		ps.setInt(1, 2);
		ps.setString(2, "t%");
		assertEquals("[two]", rows(ps.executeQuery()));
		PreparedStatement del = c.prepareStatement("DELETE FROM t WHERE id > ?");
		assertEquals(1, del.getParameterMetaData().getParameterCount());
		assertEquals(idType, del.getParameterMetaData().getParameterType(1));
	}

	/** ROUND with negative places rounds an integer too, half away from zero. */
	@Test
	public void roundWithNegativePlacesRoundsAnInteger() throws Exception {
		assertEquals("[20,-30]", rows(c.createStatement().executeQuery(
				"SELECT ROUND(15, -1), ROUND(-25, -1) FROM t WHERE id = 1")));
	}

	/** The message a SELECT of the item over t is refused with. */
	private String refusal(String item) {
		try {
			rows(c.createStatement().executeQuery("SELECT " + item + " FROM t WHERE id = 1"));
			fail(item + " was not refused");
			return null;
		} catch (SQLException e) {
			return e.getMessage();
		}
	}

	/** Calls with too few or too many arguments get the function's own error (DATE is CURDATE). */
	@Test
	public void aWrongArgumentCountIsRefusedByItsFunction() throws Exception {
		String[][] cases = { { "ROUND()", "ROUND expects 2 arguments, not 0" },
				{ "ROUND(1, 2, 3)", "ROUND expects 2 arguments, not 3" },
				{ "LOCATE('a')", "LOCATE expects 3 arguments, not 1" },
				{ "LOCATE('a', 'b', 1, 2)", "LOCATE expects 3 arguments, not 4" },
				{ "LTRIM('a', 'b', 'c')", "LTRIM expects 2 arguments, not 3" },
				{ "TRIM('a', 'b', 'c')", "TRIM expects 2 arguments, not 3" },
				{ "NOW(1)", "NOW expects 0 arguments, not 1" },
				{ "DATE(name)", "DATE expects 0 arguments, not 1" } };
		for (int i = 0; i < cases.length; i++)
			assertEquals("Function " + cases[i][1] + ".", refusal(cases[i][0]));
	}

	/** CONVERT is no function of the engine: refused as any unknown name is. */
	@Test
	public void convertIsAnUnknownFunction() throws Exception {
		assertEquals("Unsupported function: CONVERT.", refusal("CONVERT('42', 'INTEGER')"));
	}
}
