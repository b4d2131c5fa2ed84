package com.dorlafen.sql.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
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
}
