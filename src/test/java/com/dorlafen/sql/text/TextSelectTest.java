package com.dorlafen.sql.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * jdbc:text: over a folder: each .csv file is a table whose first line names the columns.
 */
public class TextSelectTest {

	private static File folder(String name, String csv) throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("text-select").toFile();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(csv.getBytes("UTF-8"));
		out.close();
		return dir;
	}

	@Test
	public void selectReadsCsvRows() throws Exception {
		File dir = folder("items.csv", "id,name\n1,one\n2,two\n3,three\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT name FROM items WHERE id = 2");
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
	}

	/** ABS, COALESCE and IIF take their argument's type, so they sort as numbers, not as text. */
	@Test
	public void orderByAbsSortsAsNumbers() throws Exception {
		File dir = folder("t.csv", "n\n998\n50\n-1000\n396\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			ResultSet rs = c.createStatement().executeQuery(
					"SELECT n, ABS(n), COALESCE(n, 0), IIF(n > 0, n, 0) FROM t ORDER BY ABS(n) DESC");
			for (int i = 2; i <= 4; i++)
				assertEquals(rs.getMetaData().getColumnType(1), rs.getMetaData().getColumnType(i));
			StringBuilder rows = new StringBuilder();
			while (rs.next())
				rows.append(rs.getString(1)).append(' ');
			assertEquals("-1000 998 396 50 ", rows.toString());
		} finally {
			c.close();
		}
	}

	@Test
	public void extractReadsThePartOfADate() throws Exception {
		File dir = folder("t.csv", "d\n2003-05-07\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT EXTRACT(YEAR FROM d), EXTRACT(MONTH FROM d) FROM t");
			assertTrue(rs.next());
			assertEquals(2003, rs.getInt(1));
			assertEquals(5, rs.getInt(2));
			assertEquals("EXTRACT(YEAR FROM d)", rs.getMetaData().getColumnLabel(1));
		} finally {
			c.close();
		}
	}

	/** Sampling rows (sampleRows 2) gathers no widths: a decimal column keeps its digits. */
	@Test
	public void sampledDecimalsKeepTheirValues() throws Exception {
		File dir = folder("dec.csv", "id,d\n1,1.5\n2,2.25\n3,-0.25\n4,10\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath() + "?sampleRows=2");
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT d FROM dec ORDER BY id");
			double[] d = { 1.5, 2.25, -0.25, 10 };
			for (int i = 0; i < d.length; i++) {
				assertTrue(rs.next());
				assertEquals(d[i], rs.getDouble(1), 0);
			}
			rs = st.executeQuery("SELECT SUM(d) FROM dec");
			assertTrue(rs.next());
			assertEquals(13.5, rs.getDouble(1), 0);
		} finally {
			c.close();
		}
	}

	/** A row without the extra field that another row has reads NULL there, even one byte wide. */
	@Test
	public void aMissingTrailingFieldIsNull() throws Exception {
		File dir = folder("e1.csv", "id,a,b\n1,x,y\n2,p,q,u\n3,r,s\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			assertEquals("1=null 2=u 3=null ", rows(st, "SELECT id, column4 FROM e1 ORDER BY id"));
			assertEquals("1 3 ", rows(st, "SELECT id FROM e1 WHERE column4 IS NULL"));
		} finally {
			c.close();
		}
	}

	@Test
	public void insertUpdateDeleteRewriteTheCsvFile() throws Exception {
		File dir = folder("items.csv", "id,name\n1,one\n2,two\n3,three\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("INSERT INTO items VALUES (4, 'four')"));
			assertEquals(1, st.executeUpdate("UPDATE items SET name = 'uno' WHERE id = 1"));
			assertEquals(1, st.executeUpdate("DELETE FROM items WHERE id = 2"));
			ResultSet rs = st.executeQuery("SELECT name FROM items ORDER BY id");
			StringBuilder names = new StringBuilder();
			while (rs.next())
				names.append(rs.getString(1)).append(' ');
			assertEquals("uno three four ", names.toString());
		} finally {
			c.close();
		}
		String text = new String(java.nio.file.Files.readAllBytes(new File(dir, "items.csv").toPath()), "UTF-8");
		// the deleted row keeps its place as line ends; the new row is appended
		assertEquals("id,name\n1,uno\n\n\n\n\n\n\n3,three\n4,four\n", text);
	}

	/** An UPDATE that lengthens a row moves it to the end; its old line is blank and no row. */
	@Test
	public void countSkipsTheOldPlaceOfAMovedRow() throws Exception {
		Connection c = threeRows(java.nio.file.Files.createTempDirectory("text-count").toFile());
		try {
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("UPDATE e SET name = 'Zed' WHERE id = 1"));
			assertEquals("2=n2 3=n3 1=Zed ", rows(st, "SELECT id, name FROM e"));
			assertEquals("3 ", rows(st, "SELECT COUNT(*) FROM e"));
		} finally {
			c.close();
		}
	}

	/** Table e (id INTEGER, name VARCHAR(10)) with rows 1 n1, 2 n2 and 3 n3, on a connection to dir. */
	private static Connection threeRows(File dir) throws Exception {
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		c.createStatement().executeUpdate("CREATE TABLE e (id INTEGER, name VARCHAR(10))");
		java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO e (id, name) VALUES (?, ?)");
		for (int i = 1; i <= 3; i++) {
			ps.setInt(1, i);
			ps.setString(2, "n" + i);
			ps.executeUpdate();
		}
		return c;
	}

	/** Moves row 1 (UPDATE), adds row 4 and deletes row 2 with autocommit off. */
	private static Connection changeInATransaction(File dir) throws Exception {
		Connection c = threeRows(dir);
		c.setAutoCommit(false);
		Statement st = c.createStatement();
		st.executeUpdate("UPDATE e SET name = 'Zed' WHERE id = 1");
		st.executeUpdate("INSERT INTO e (id, name) VALUES (4, 'Dee')");
		st.executeUpdate("DELETE FROM e WHERE id = 2");
		return c;
	}

	@Test
	public void aTransactionSeesItsInsertOnce() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("text-tx").toFile();
		Connection c = changeInATransaction(dir);
		try {
			Statement st = c.createStatement();
			assertEquals("1=Zed 3=n3 4=Dee ", rows(st, "SELECT id, name FROM e ORDER BY id"));
			assertEquals("3 ", rows(st, "SELECT COUNT(*) FROM e"));
			c.commit();
		} finally {
			c.close();
		}
		assertEquals("id,name\n\n\n\n\n\n\n\n\n\n\n3,n3\n1,Zed\n4,Dee\n",
				new String(java.nio.file.Files.readAllBytes(new File(dir, "e.csv").toPath()), "UTF-8"));
	}

	@Test
	public void aReadCommittedTransactionReadsAndUpdatesItsInsert() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("text-tx").toFile();
		Connection c = threeRows(dir);
		try {
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			st.executeUpdate("INSERT INTO e (id, name) VALUES (4, 'n4')");
			assertEquals("1=n1 2=n2 3=n3 4=n4 ", rows(st, "SELECT id, name FROM e ORDER BY id"));
			assertEquals(1, st.executeUpdate("UPDATE e SET name = 'x4' WHERE id = 4"));
			c.commit();
		} finally {
			c.close();
		}
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "e.csv").toPath()), "UTF-8").endsWith("\n4,x4\n"));
	}

	/** An insert's row stays locked until commit, as an updated or deleted one does. */
	@Test
	public void anUncommittedInsertIsLockedForAnotherConnection() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("text-tx").toFile();
		Connection c = threeRows(dir);
		Connection other = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			c.setAutoCommit(false);
			c.createStatement().executeUpdate("INSERT INTO e (id, name) VALUES (4, 'n4')");
			try {
				other.createStatement().executeUpdate("UPDATE e SET name = 'x4' WHERE id = 4");
				fail("another connection changed the uncommitted row");
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("locked by another process"));
			}
			c.commit();
		} finally {
			other.close();
			c.close();
		}
	}

	/** The rows come back in their places; the inserted and the moved row leave line ends. */
	@Test
	public void rollbackRestoresTheRowsAndDropsTheInsert() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("text-tx").toFile();
		Connection c = changeInATransaction(dir);
		try {
			c.rollback();
			Statement st = c.createStatement();
			assertEquals("1=n1 2=n2 3=n3 ", rows(st, "SELECT id, name FROM e ORDER BY id"));
			assertEquals("3 ", rows(st, "SELECT COUNT(*) FROM e"));
		} finally {
			c.close();
		}
		assertEquals("id,name\n1,n1\n2,n2\n3,n3\n\n\n\n\n\n\n\n\n\n\n\n\n",
				new String(java.nio.file.Files.readAllBytes(new File(dir, "e.csv").toPath()), "UTF-8"));
	}

	private static String rows(Statement st, String sql) throws Exception {
		ResultSet rs = st.executeQuery(sql);
		StringBuilder b = new StringBuilder();
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				b.append(i > 1 ? "=" : "").append(rs.getString(i));
			b.append(' ');
		}
		return b.toString();
	}

	@Test
	public void packDropsDeletedRowsAndKeepsTheHeaderLine() throws Exception {
		File dir = folder("items.csv", "id,name\n1,one\n2,two\n3,three\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("DELETE FROM items WHERE id = 2");
			st.executeUpdate("PACK TABLE items");
		} finally {
			c.close();
		}
		assertEquals("id,name\n1,one\n3,three\n",
				new String(java.nio.file.Files.readAllBytes(new File(dir, "items.csv").toPath()), "UTF-8"));
	}

	@Test
	public void createTableKeepsTheDeclaredTypesOfItsRows() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("text-create").toFile();
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE people (id INT, name VARCHAR(10), born DATE)");
			st.executeUpdate("INSERT INTO people VALUES (1, 'Ann', '2001-02-03')");
			ResultSet rs = st.executeQuery("SELECT * FROM people");
			assertEquals(java.sql.Types.INTEGER, rs.getMetaData().getColumnType(1));
			assertEquals(java.sql.Types.DATE, rs.getMetaData().getColumnType(3));
			assertTrue(rs.next());
			assertEquals(java.sql.Date.valueOf("2001-02-03"), rs.getDate(3));
		} finally {
			c.close();
		}
		assertEquals("id,name,born\n1,Ann,2001-02-03\n",
				new String(java.nio.file.Files.readAllBytes(new File(dir, "people.csv").toPath()), "UTF-8"));
	}

	/** getObject under SELECT * (and t.*) gives each column's class, as it does for named columns. */
	@Test
	public void getObjectOfSelectStarGivesTheColumnsClass() throws Exception {
		File dir = folder("t.csv", "s,d\nab,2003-05-07\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			for (String sql : new String[] { "SELECT * FROM t", "SELECT t.* FROM t t" }) {
				ResultSet rs = c.createStatement().executeQuery(sql);
				assertTrue(rs.next());
				assertEquals("ab", rs.getObject(1));
				assertEquals(java.sql.Date.valueOf("2003-05-07"), rs.getObject(2));
			}
		} finally {
			c.close();
		}
	}

	/** A UNION column of an integer and a decimal column is a decimal: getObject keeps the fraction. */
	@Test
	public void aUnionOfIntegerAndDecimalColumnsGivesDecimals() throws Exception {
		File dir = folder("t.csv", "n,m\n7,-3.25\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT n FROM t UNION ALL SELECT m FROM t");
			assertEquals("java.math.BigDecimal", rs.getMetaData().getColumnClassName(1));
			assertEquals(2, rs.getMetaData().getScale(1));
			assertTrue(rs.next());
			assertEquals(new java.math.BigDecimal("7"), rs.getObject(1));
			assertTrue(rs.next());
			assertEquals(new java.math.BigDecimal("-3.25"), rs.getObject(1));
		} finally {
			c.close();
		}
	}

	/** A DATE column plus or minus days is a date (the column's text is taken as a DATE). */
	@Test
	public void aDateColumnPlusOrMinusDaysIsADate() throws Exception {
		File dir = folder("t.csv", "s,d\nab,2003-05-07\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT d + 30, d - 1 FROM t");
			assertTrue(rs.next());
			assertEquals(java.sql.Date.valueOf("2003-06-06"), rs.getObject(1));
			assertEquals(java.sql.Date.valueOf("2003-05-06"), rs.getObject(2));
		} finally {
			c.close();
		}
	}

	/** A memory folder (made by CREATE CATALOG) takes a new table's file as a folder on disk does. */
	@Test
	public void createTableInAMemoryFolderMakesItsTable() throws Exception {
		Class.forName(TextDriver.class.getName());
		String catalog = "textsel" + System.nanoTime();
		Connection c = DriverManager.getConnection("jdbc:text:_memory_");
		try {
			c.createStatement().executeUpdate("CREATE CATALOG " + catalog);
		} finally {
			c.close();
		}
		c = DriverManager.getConnection("jdbc:text:_memory_/" + catalog);
		try {
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("CREATE TABLE jt (id INTEGER, name VARCHAR(10))"));
			assertEquals(1, st.executeUpdate("INSERT INTO jt (id, name) VALUES (1, 'one')"));
			assertEquals("1=one ", rows(st, "SELECT id, name FROM jt"));
		} finally {
			c.close();
		}
	}

	@Test
	public void aDefinitionLaidOverAnExistingFileIsNotSampledAgain() throws Exception {
		File dir = folder("people.csv", "id,name,born\n1,Ann,2001-02-03\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE people (id INT, name VARCHAR(30), born VARCHAR(12))");
			ResultSet rs = st.executeQuery("SELECT * FROM people");
			// sampled, the column would read as DATE
			assertEquals(java.sql.Types.VARCHAR, rs.getMetaData().getColumnType(3));
			assertTrue(rs.next());
			assertEquals("2001-02-03", rs.getString(3));
		} finally {
			c.close();
		}
		// the file keeps its rows as they were
		assertEquals("id,name,born\n1,Ann,2001-02-03\n",
				new String(java.nio.file.Files.readAllBytes(new File(dir, "people.csv").toPath()), "UTF-8"));
	}

	@Test
	public void longTextValuesAreKeptWhole() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("text-lob").toFile();
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		String text = "a note longer than the twenty bytes a record holds inline";
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE notes (id INT, body LONGVARCHAR)");
			st.executeUpdate("INSERT INTO notes VALUES (1, '" + text + "')");
			ResultSet rs = st.executeQuery("SELECT body FROM notes");
			assertTrue(rs.next());
			assertEquals(text, rs.getString(1));
		} finally {
			c.close();
		}
		assertEquals("id,body\n1," + text + "\n",
				new String(java.nio.file.Files.readAllBytes(new File(dir, "notes.csv").toPath()), "UTF-8"));
	}

	@Test
	public void aDeletedFirstRowIsSkippedNotTakenForTheEnd() throws Exception {
		File dir = folder("items.csv", "id,name\n1,one\n2,two\n3,three\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("DELETE FROM items WHERE id = 1");
			ResultSet rs = st.executeQuery("SELECT name FROM items");
			StringBuilder names = new StringBuilder();
			while (rs.next())
				names.append(rs.getString(1)).append(' ');
			assertEquals("two three ", names.toString());
		} finally {
			c.close();
		}
	}

	/**
	 * An updatable result set steps back from after the last row, as on a DBF table: the row id
	 * after a CSV table's last row is its counted end.
	 */
	@Test
	public void anUpdatableResultSetStepsBackFromAfterTheLastRow() throws Exception {
		File dir = folder("items.csv", "id,name\n1,one\n2,two\n3,three\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = st.executeQuery("SELECT id, name FROM items");
			assertTrue(rs.absolute(2));
			rs.afterLast();
			assertTrue(rs.previous());
			assertEquals("three", rs.getString(2));
			rs.beforeFirst();
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		} finally {
			c.close();
		}
	}

	@Test
	public void anEmptySeparatorReadsAndWritesFixedWidthRows() throws Exception {
		File dir = folder("items.csv", "   1one  \n   2two  \n  13three\n");
		Class.forName(TextDriver.class.getName());
		java.util.Properties p = new java.util.Properties();
		p.setProperty("separator", "");
		p.setProperty("header", "false");
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath(), p);
		try {
			Statement st = c.createStatement();
			// the widths come from the definition: NUMERIC(3) takes 4 (sign), VARCHAR(5) 5
			st.executeUpdate("CREATE TABLE items (id NUMERIC(3), name VARCHAR(5))");
			assertEquals(1, st.executeUpdate("INSERT INTO items VALUES (7, 'seven')"));
			ResultSet rs = st.executeQuery("SELECT id, name FROM items WHERE id > 1 ORDER BY id");
			StringBuilder rows = new StringBuilder();
			while (rs.next())
				rows.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
			assertEquals("2=two 7=seven 13=three ", rows.toString());
		} finally {
			c.close();
		}
		assertEquals("   1one  \n   2two  \n  13three\n7   seven\n",
				new String(java.nio.file.Files.readAllBytes(new File(dir, "items.csv").toPath()), "UTF-8"));
	}

	/** SELECT ... INTO OUTFILE on a text folder writes the rows as XML beside the tables. */
	@Test
	public void selectIntoOutfileWritesXml() throws Exception {
		File dir = folder("items.csv", "id,name\n1,one\n2,two\n");
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			c.createStatement().executeQuery("SELECT id, name INTO OUTFILE 'out.xml' FROM items WHERE id = 2").close();
			org.w3c.dom.NodeList rows = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(dir, "out.xml")).getDocumentElement().getElementsByTagName("row");
			assertEquals(1, rows.getLength());
			assertEquals("two", ((org.w3c.dom.Element) rows.item(0)).getElementsByTagName("name").item(0).getTextContent().trim());
		} finally {
			c.close();
		}
	}

	/** A fixed-width value wider than its column is cut (true gives t); a number that doesn't fit is refused. */
	@Test
	public void aFixedWidthValueWiderThanItsColumnIsCutOrRefused() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("text-fixed").toFile();
		Class.forName(TextDriver.class.getName());
		String url = "jdbc:text:" + dir.getPath() + "?separator=&header=false";
		Connection c = DriverManager.getConnection(url);
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE x (k CHAR(2), v BOOLEAN, n INTEGER)");
			assertEquals(1, st.executeUpdate("INSERT INTO x VALUES ('a', true, 12)"));
			try {
				st.executeUpdate("INSERT INTO x VALUES ('b', false, 123456)");
				org.junit.Assert.fail("123456 fits no INTEGER of width 4");
			} catch (java.sql.SQLException e) {
				assertEquals(139264, e.getErrorCode());
			}
		} finally {
			c.close();
		}
		assertEquals("a t12  \n", new String(java.nio.file.Files.readAllBytes(new File(dir, "x.csv").toPath()), "UTF-8"));
		c = DriverManager.getConnection(url);
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE x (k CHAR(2), v BOOLEAN, n INTEGER)");
			assertEquals("a =true=12 ", rows(st, "SELECT k, v, n FROM x"));
		} finally {
			c.close();
		}
	}

	/** With commentLines a new table's file starts with that many lines before its column names. */
	@Test
	public void commentLinesComeBeforeTheColumnNamesOfANewTable() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("text-comment").toFile();
		Class.forName(TextDriver.class.getName());
		String url = "jdbc:text:" + dir.getPath() + "?commentLines=1";
		Connection c = DriverManager.getConnection(url);
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE nt (id INTEGER, name VARCHAR(10))");
			st.executeUpdate("INSERT INTO nt VALUES (1, 'Ann')");
			st.executeUpdate("INSERT INTO nt VALUES (2, 'Ben')");
		} finally {
			c.close();
		}
		c = DriverManager.getConnection(url);
		try {
			assertEquals("1=Ann 2=Ben ", rows(c.createStatement(), "SELECT id, name FROM nt"));
		} finally {
			c.close();
		}
	}

	/** An empty file, defined by CREATE TABLE or not, gets its column-name line before its first row. */
	@Test
	public void anEmptyFileGetsItsColumnNamesBeforeItsFirstRow() throws Exception {
		File dir = folder("e.csv", "");
		new File(dir, "empty.csv").createNewFile();
		Class.forName(TextDriver.class.getName());
		Connection c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE e (a INTEGER, b VARCHAR(5))");
			assertEquals(1, st.executeUpdate("INSERT INTO e VALUES (1, 'x')"));
			assertEquals(1, st.executeUpdate("INSERT INTO empty VALUES ('abc')"));
		} finally {
			c.close();
		}
		c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			Statement st = c.createStatement();
			assertEquals("1=x ", rows(st, "SELECT a, b FROM e"));
			assertEquals("abc ", rows(st, "SELECT column1 FROM empty"));
		} finally {
			c.close();
		}
	}

	/** updateRow of a row that grows (moved to the end of the file) reads back the values written. */
	@Test
	public void updateRowReadsBackARowMovedToTheEnd() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("text-update").toFile();
		Connection c = threeRows(dir);
		try {
			ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)
					.executeQuery("SELECT id, name FROM e");
			assertTrue(rs.absolute(2));
			rs.updateInt(1, 22);
			rs.updateString("name", "Zed-two");
			rs.updateRow();
			assertEquals(22, rs.getInt(1));
			assertEquals("Zed-two", rs.getString(2));
		} finally {
			c.close();
		}
		c = DriverManager.getConnection("jdbc:text:" + dir.getPath());
		try {
			assertEquals("1=n1 3=n3 22=Zed-two ", rows(c.createStatement(), "SELECT id, name FROM e"));
		} finally {
			c.close();
		}
	}

	/** An updatable SELECT visits each row once, and its positions stay on the rows read, though updateRow moves them to the end. */
	@Test
	public void anUpdatableSelectKeepsToTheRowsItReadWhenUpdateRowMovesThem() throws Exception {
		int[] types = {ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.TYPE_SCROLL_SENSITIVE};
		for (int type : types) {
			Connection c = threeRows(java.nio.file.Files.createTempDirectory("text-scan").toFile());
			try {
				ResultSet rs = c.createStatement(type, ResultSet.CONCUR_UPDATABLE).executeQuery("SELECT id, name FROM e");
				StringBuilder read = new StringBuilder();
				while (rs.next()) {
					read.append(rs.getInt(1)).append(' ');
					rs.updateString(2, "longer " + rs.getInt(1));
					rs.updateRow();
				}
				assertEquals("1 2 3 ", read.toString());
				if (type != ResultSet.TYPE_FORWARD_ONLY) {
					assertTrue(rs.absolute(1));
					rs.updateString(2, "longest 1");
					rs.updateRow();
					assertTrue(rs.absolute(3));
					assertEquals(3, rs.getInt(1));
					assertTrue(rs.absolute(1));
					assertEquals("longest 1", rs.getString(2));
					rs.deleteRow();
				}
				String left = type != ResultSet.TYPE_FORWARD_ONLY ? "2=longer 2 3=longer 3 " : "1=longer 1 2=longer 2 3=longer 3 ";
				assertEquals(left, rows(c.createStatement(), "SELECT id, name FROM e ORDER BY id"));
			} finally {
				c.close();
			}
		}
	}

	/** An updatable result with LIMIT and OFFSET holds its rows only; updateRow and deleteRow address the row read. */
	@Test
	public void anUpdatableLimitOffsetResultHoldsItsRowsOnly() throws Exception {
		Connection c = threeRows(java.nio.file.Files.createTempDirectory("text-limit").toFile());
		try {
			Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = st.executeQuery("SELECT id, name FROM e LIMIT 1 OFFSET 1");
			assertTrue(rs.last());
			assertEquals("1:2", rs.getRow() + ":" + rs.getInt(1));
			rs.updateString(2, "longer 2");
			rs.updateRow();
			assertTrue(rs.first());
			assertEquals("2=longer 2", rs.getInt(1) + "=" + rs.getString(2));
			rs = st.executeQuery("SELECT id, name FROM e LIMIT 2 OFFSET 1");
			assertTrue(rs.absolute(2));
			rs.deleteRow();
			assertTrue(rs.first());
			assertEquals("3=n3", rs.getInt(1) + "=" + rs.getString(2));
			assertEquals("1=n1 3=n3 ", rows(c.createStatement(), "SELECT id, name FROM e ORDER BY id"));
		} finally {
			c.close();
		}
	}
}
