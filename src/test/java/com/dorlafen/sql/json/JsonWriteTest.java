package com.dorlafen.sql.json;

import static com.dorlafen.sql.json.JsonFixtures.connect;
import static com.dorlafen.sql.json.JsonFixtures.delete;
import static com.dorlafen.sql.json.JsonFixtures.documentText;
import static com.dorlafen.sql.json.JsonFixtures.folderWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

/**
 * INSERT, UPDATE and DELETE on JSON documents in a folder; each document is written back when its
 * last table closes. Skipped while the JSON classes are not in the build.
 */
public class JsonWriteTest {

	/** The column list of the stored tables of the tests: id INTEGER, name VARCHAR(20). */
	private static final String COLUMNS = "\"__columns__\":[{\"name\":\"id\",\"type\":4,\"display_size\":0,\"scale\":0},"
			+ "{\"name\":\"name\",\"type\":12,\"display_size\":20,\"scale\":0}]";

	/**
	 * A row inserted into a table kept as a JSON document (t.json: its column list and its rows)
	 * lands in the document, each value under its column whatever the order the INSERT names them.
	 */
	@Test
	public void insertedRowLandsInTheDocument() throws Exception {
		String columns = "\"__columns__\":[{\"name\":\"id\",\"type\":4,\"display_size\":0,\"scale\":0},"
				+ "{\"name\":\"name\",\"type\":12,\"display_size\":20,\"scale\":0}]";
		File folder = folderWith("t.json", "{" + columns + ",\"__rows__\":[{\"id\":7,\"name\":\"seven\"}]}");
		Connection c = connect(folder);
		try {
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("INSERT INTO t (name, id) VALUES ('one', 1)"));
		} finally {
			c.close();
		}
		String expected = "\"__rows__\":[{\"id\":7,\"name\":\"seven\"},{\"id\":1,\"name\":\"one\"}]";
		String doc = documentText(folder, "t.json");
		assertTrue(doc, doc.contains(expected));
		delete(folder);
	}

	/**
	 * A row inserted in this connection (its transaction keeps the table open) reads its __self__
	 * as its JSON text, as a row read from the file: with its members, or a nested object's.
	 */
	@Test
	public void anInsertedRowsSelfIsItsJsonText() throws Exception {
		File folder = folderWith("d.json", "{" + COLUMNS + ",\"__rows__\":[{\"id\":1,\"name\":\"Dev\"}]}",
				"o.json", "[{\"id\":1,\"addr\":{\"city\":\"Oslo\"}}]");
		Connection c = connect(folder);
		try {
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("INSERT INTO d (id, name) VALUES (3, 'Lab')"));
			assertEquals(1, st.executeUpdate("INSERT INTO o (id, addrcity) VALUES (2, 'Bodo')"));
			ResultSet rs = st.executeQuery("SELECT __self__ FROM d WHERE id = 3");
			assertTrue(rs.next());
			assertEquals("{\"id\":3,\"name\":\"Lab\"}", rs.getString(1));
			rs = st.executeQuery("SELECT __self__ FROM o WHERE id = 2");
			assertTrue(rs.next());
			assertEquals("{\"id\":2,\"addr\":{\"city\":\"Bodo\"}}", rs.getString(1));
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * Changes made in a transaction are on disk when commit returns (a program may exit right
	 * after it): an array document's update and a stored table's insert, read at once.
	 */
	@Test
	public void committedChangesAreWrittenWhenCommitReturns() throws Exception {
		File folder = folderWith("e.json", "[{\"id\":1,\"pay\":100},{\"id\":3,\"pay\":300}]",
				"d.json", "{" + COLUMNS + ",\"__rows__\":[{\"id\":5,\"name\":\"Dev\"}]}");
		Connection c = connect(folder);
		try {
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("UPDATE e SET pay = 175 WHERE id = 3"));
			assertEquals(1, st.executeUpdate("INSERT INTO d (id, name) VALUES (6, 'Ops')"));
			c.commit();
			assertEquals("[{\"id\":1,\"pay\":100},{\"id\":3,\"pay\":175}]", documentText(folder, "e.json"));
			assertEquals("{" + COLUMNS + ",\"__rows__\":[{\"id\":5,\"name\":\"Dev\"},{\"id\":6,\"name\":\"Ops\"}]}",
					documentText(folder, "d.json"));
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * After a rollback the connection reads what the file holds: an update, an insert and a delete
	 * are undone in the document (kept open by a second connection's transaction), an array
	 * document's and a stored table's, and the document written at the end is the one read first.
	 */
	@Test
	public void aRollbackUndoesTheChangesInTheDocument() throws Exception {
		String rows = "{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cid\"}";
		String[] docs = { "[" + rows + "]", "{" + COLUMNS + ",\"__rows__\":[" + rows + "]}" };
		File folder = folderWith("e.json", docs[0], "s.json", docs[1]);
		Connection keeper = connect(folder);
		Connection c = connect(folder);
		try {
			keeper.setAutoCommit(false);
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			for (String t : new String[] { "e", "s" }) {
				keeper.createStatement().executeQuery("SELECT id FROM " + t).close();
				assertEquals(1, st.executeUpdate("UPDATE " + t + " SET name = 'Zed' WHERE id = 1"));
				assertEquals(1, st.executeUpdate("INSERT INTO " + t + " (id, name) VALUES (4, 'Dee')"));
				assertEquals(1, st.executeUpdate("DELETE FROM " + t + " WHERE id = 2"));
			}
			c.rollback();
			for (String t : new String[] { "e", "s" })
				assertEquals("1=Ann 2=Bob 3=Cid ", names(st.executeQuery("SELECT id, name FROM " + t + " ORDER BY id")));
		} finally {
			c.close();
			keeper.close();
		}
		assertEquals(docs[0], documentText(folder, "e.json"));
		assertEquals(docs[1], documentText(folder, "s.json"));
		delete(folder);
	}

	/**
	 * A transaction's table stays open when the garbage collector takes its finished statements'
	 * sources (as it may in any busy program): the rollback undoes the insert.
	 */
	@Test
	public void aRollbackAfterAGarbageCollectionUndoesTheInsert() throws Exception {
		String doc = "{" + COLUMNS + ",\"__rows__\":[{\"id\":1,\"name\":\"Dev\"}]}";
		File folder = folderWith("d.json", doc);
		Connection c = connect(folder);
		try {
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("INSERT INTO d (id, name) VALUES (3, 'Lab')"));
			assertEquals("1 3 ", ids(st.executeQuery("SELECT id FROM d")));
			System.gc();
			System.runFinalization();
			c.rollback();
			assertEquals("1 ", ids(st.executeQuery("SELECT id FROM d")));
		} finally {
			c.close();
		}
		assertEquals(doc, documentText(folder, "d.json"));
		delete(folder);
	}

	/** COUNT(*) in a transaction counts the rows its SELECTs read: a row it deleted is not one. */
	@Test
	public void countInATransactionLeavesOutADeletedRow() throws Exception {
		File folder = folderWith("e.json", "[{\"id\":1},{\"id\":2},{\"id\":3}]");
		Connection c = connect(folder);
		try {
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("INSERT INTO e (id) VALUES (4)"));
			assertEquals(1, st.executeUpdate("DELETE FROM e WHERE id = 2"));
			assertEquals("1 3 4 ", ids(st.executeQuery("SELECT id FROM e")));
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM e");
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * At REPEATABLE_READ (the rows in memory until commit) a transaction reads its own writes: the
	 * value an UPDATE set, a value set to NULL, and the values of a row it inserted.
	 */
	@Test
	public void aTransactionReadsTheRowsItChangedAndInserted() throws Exception {
		File folder = folderWith("p.json", "{" + COLUMNS + ",\"__rows__\":[{\"id\":1,\"name\":\"n1\"},"
				+ "{\"id\":2,\"name\":\"n2\"},{\"id\":3,\"name\":\"n3\"}]}");
		Connection c = connect(folder);
		try {
			c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("UPDATE p SET name = 'one' WHERE id = 1"));
			assertEquals(1, st.executeUpdate("UPDATE p SET name = NULL WHERE id = 2"));
			assertEquals("1=one 2=null 3=n3 ", names(st.executeQuery("SELECT id, name FROM p ORDER BY id")));
			assertEquals(1, st.executeUpdate("INSERT INTO p (id, name) VALUES (4, 'n4')"));
			assertEquals("1=one 2=null 3=n3 4=n4 ", names(st.executeQuery("SELECT id, name FROM p")));
			c.rollback();
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * At READ_COMMITTED a transaction reads its own changes in a document whose objects begin with
	 * a nested object: the id an UPDATE set (the old one no longer found), the nested member
	 * beside it, and the NULLs an UPDATE set in every column.
	 */
	@Test
	public void aTransactionReadsItsChangesBesideANestedObject() throws Exception {
		File folder = folderWith("a.json", "[{\"addr\":{\"city\":\"x\"},\"id\":1,\"name\":\"a\"},"
				+ "{\"addr\":{\"city\":\"y\"},\"id\":2,\"name\":\"b\"}]");
		Connection c = connect(folder);
		try {
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("UPDATE a SET id = 5 WHERE id = 2"));
			assertEquals(1, st.executeUpdate("UPDATE a SET addrcity = NULL, id = NULL, name = NULL WHERE id = 1"));
			assertEquals("0=null 5=y ", names(st.executeQuery("SELECT id, addrcity FROM a WHERE id = 5 OR name IS NULL")));
			assertEquals("", ids(st.executeQuery("SELECT id FROM a WHERE id IN (1, 2)")));
			c.rollback();
		} finally {
			c.close();
		}
		delete(folder);
	}

	private static String names(ResultSet rs) throws Exception {
		StringBuilder got = new StringBuilder();
		while (rs.next())
			got.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
		return got.toString();
	}

	/**
	 * A changed document is on disk when Connection.close returns (a program may exit right after
	 * it): its bytes, read at once, hold the new value.
	 */
	@Test
	public void documentIsWrittenWhenCloseReturns() throws Exception {
		File folder = folderWith("t.json", "[{\"id\":1,\"name\":\"ann\"},{\"id\":2,\"name\":\"bob\"}]");
		Connection c = connect(folder);
		try {
			PreparedStatement ps = c.prepareStatement("UPDATE t SET id = ? WHERE id = 2");
			ps.setInt(1, 7);
			assertEquals(1, ps.executeUpdate());
		} finally {
			c.close();
		}
		String doc = new String(Files.readAllBytes(new File(folder, "t.json").toPath()), "UTF-8");
		assertEquals("[{\"id\":1,\"name\":\"ann\"},{\"id\":7,\"name\":\"bob\"}]", doc);
		delete(folder);
	}

	/**
	 * A document over 8 MB is parsed in the background; one whose parse stops at a stray ] after
	 * its first rows is not written back with those rows alone when an UPDATE changes one of them.
	 */
	@Test
	public void aLargeDocumentCutShortByAnErrorIsNotWrittenBack() throws Exception {
		StringBuilder rows = new StringBuilder("[");
		for (int i = 1; rows.length() < 9 << 20; i++)
			rows.append(i == 50000 ? "]," : i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"name\":\"").append(new char[40]).append("\"}");
		String text = rows.append(']').toString().replace('\0', 'n');
		File folder = folderWith("t.json", text);
		Connection c = connect(folder);
		try {
			c.createStatement().executeUpdate("UPDATE t SET name = 'x' WHERE id = 1");
		} finally {
			c.close();
		}
		assertTrue("written back", text.equals(new String(Files.readAllBytes(new File(folder, "t.json").toPath()), "UTF-8")));
		delete(folder);
	}

	/**
	 * A statement left unclosed and collected before Connection.close (its finalizer not run yet)
	 * still holds the table: close gives it back, so the document is written when close returns.
	 */
	@Test
	public void documentIsWrittenWhenCloseReturnsAfterAStatementWasCollected() throws Exception {
		File folder = folderWith("t.json", "[{\"id\":1,\"name\":\"ann\"},{\"id\":2,\"name\":\"bob\"}]");
		Connection c = connect(folder);
		try {
			PreparedStatement ps = c.prepareStatement("UPDATE t SET name = ? WHERE id = 1");
			ps.setString(1, "zed");
			assertEquals(1, ps.executeUpdate());
			ps = c.prepareStatement("INSERT INTO t (id, name) VALUES (?, ?)");
			ps.setInt(1, 3);
			ps.setString(2, "cid");
			assertEquals(1, ps.executeUpdate());
			ps = null;
			System.gc();
		} finally {
			c.close();
		}
		assertEquals("[{\"id\":1,\"name\":\"zed\"},{\"id\":2,\"name\":\"bob\"},{\"id\":3,\"name\":\"cid\"}]",
				documentText(folder, "t.json"));
		delete(folder);
	}

	/**
	 * Changes made through an updatable result (update, delete, insert) are on disk when its
	 * close returns (a program may exit right after it), read at once.
	 */
	@Test
	public void updatableResultChangesAreWrittenWhenCloseReturns() throws Exception {
		File folder = folderWith("e.json", "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cid\"}]");
		Connection c = connect(folder);
		try {
			Statement st = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = st.executeQuery("SELECT id, name FROM e");
			assertTrue(rs.next());
			rs.updateString(2, "Upd");
			rs.updateRow();
			assertTrue(rs.next());
			rs.deleteRow();
			rs.moveToInsertRow();
			rs.updateInt(1, 4);
			rs.updateString(2, "Dee");
			rs.insertRow();
			rs.close();
			assertEquals("[{\"id\":1,\"name\":\"Upd\"},{\"id\":3,\"name\":\"Cid\"},{\"id\":4,\"name\":\"Dee\"}]",
					documentText(folder, "e.json"));
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * A row deleted from a stored table leaves its rows (__rows__): later SELECTs of its
	 * transaction, the written document and a new connection see only the others.
	 */
	@Test
	public void aDeletedStoredRowDoesNotComeBack() throws Exception {
		File folder = folderWith("t.json", "{\"__columns__\":[{\"name\":\"id\",\"type\":4,\"display_size\":0,\"scale\":0}],"
				+ "\"__rows__\":[{\"id\":7},{\"id\":8},{\"id\":9}]}");
		Connection c = connect(folder);
		try {
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("DELETE FROM t WHERE id = 8"));
			assertEquals("7 9 ", ids(st.executeQuery("SELECT id FROM t")));
			c.commit();
		} finally {
			c.close();
		}
		String expected = "\"__rows__\":[{\"id\":7},{\"id\":9}]}";
		String doc = documentText(folder, "t.json");
		assertTrue(doc, doc.endsWith(expected));
		c = connect(folder);
		try {
			assertEquals("7 9 ", ids(c.createStatement().executeQuery("SELECT id FROM t")));
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * A document whose top object holds its rows in an array ({"rows":[...]}: columns rowsid,
	 * rowsname): INSERT, UPDATE and DELETE change the array's elements, as a read shows them.
	 */
	@Test
	public void writesChangeTheElementsOfTheArrayHoldingTheRows() throws Exception {
		File folder = folderWith("wrap.json", "{\"rows\":[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]}");
		Connection c = connect(folder);
		try {
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("INSERT INTO wrap (rowsid, rowsname) VALUES (3, 'Cid')"));
			assertEquals(1, st.executeUpdate("UPDATE wrap SET rowsname = 'Bo2' WHERE rowsid = 2"));
			assertEquals(1, st.executeUpdate("DELETE FROM wrap WHERE rowsid = 1"));
		} finally {
			c.close();
		}
		assertEquals("{\"rows\":[{\"id\":2,\"name\":\"Bo2\"},{\"id\":3,\"name\":\"Cid\"}]}", documentText(folder, "wrap.json"));
		c = connect(folder);
		try {
			assertEquals("Bo2 Cid ", ids(c.createStatement().executeQuery("SELECT rowsname FROM wrap ORDER BY rowsid")));
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * A rollback in such a document ({"rows":[...]}) undoes an UPDATE, a DELETE and an INSERT in
	 * the array's elements: the document written at the end is the one read first.
	 */
	@Test
	public void aRollbackRestoresTheElementsOfTheArrayHoldingTheRows() throws Exception {
		String doc = "{\"rows\":[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cid\"}]}";
		File folder = folderWith("wrap.json", doc);
		Connection c = connect(folder);
		try {
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("UPDATE wrap SET rowsname = 'Zed' WHERE rowsid = 1"));
			assertEquals(1, st.executeUpdate("DELETE FROM wrap WHERE rowsid = 2"));
			assertEquals(1, st.executeUpdate("INSERT INTO wrap (rowsid, rowsname) VALUES (4, 'Dee')"));
			c.rollback();
		} finally {
			c.close();
		}
		assertEquals(doc, documentText(folder, "wrap.json"));
		delete(folder);
	}

	/**
	 * In a transaction, a row after one it deleted (its slot kept until the table closes) is still
	 * updated: the last row among them.
	 */
	@Test
	public void theLastRowAfterARowDeletedInATransactionIsUpdated() throws Exception {
		File folder = folderWith("p.json", "{" + COLUMNS + ",\"__rows__\":[{\"id\":1,\"name\":\"n1\"},"
				+ "{\"id\":2,\"name\":\"n2\"},{\"id\":3,\"name\":\"n3\"}]}");
		Connection c = connect(folder);
		try {
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("DELETE FROM p WHERE id = 2"));
			assertEquals(1, st.executeUpdate("UPDATE p SET name = 'new' WHERE id = 3"));
			c.commit();
		} finally {
			c.close();
		}
		String doc = documentText(folder, "p.json");
		assertTrue(doc, doc.endsWith("\"__rows__\":[{\"id\":1,\"name\":\"n1\"},{\"id\":3,\"name\":\"new\"}]}"));
		delete(folder);
	}

	/**
	 * A row a transaction deleted from a document whose rows are read expanded (the elements of
	 * the array holding them, {"rows":[...]}, or objects with an array member) is not read again.
	 */
	@Test
	public void aRowDeletedFromExpandedRowsIsNotReadInTheTransaction() throws Exception {
		File folder = folderWith("w.json", "{\"rows\":[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cy\"}]}",
				"g.json", "[{\"id\":1,\"tags\":[\"a\",\"b\"]},{\"id\":2,\"tags\":[\"c\"]},{\"id\":3,\"tags\":[\"d\"]}]");
		Connection c = connect(folder);
		try {
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("DELETE FROM w WHERE rowsid = 2"));
			assertEquals("1=Ann 3=Cy ", names(st.executeQuery("SELECT rowsid, rowsname FROM w")));
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM w");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertEquals(1, st.executeUpdate("DELETE FROM g WHERE id = 2"));
			assertEquals("1=a 1=b 3=d ", names(st.executeQuery("SELECT id, tags FROM g")));
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * A DELETE of an object read as one row per element of its array member counts each of its
	 * rows, and a later SELECT in the transaction reads none of them.
	 */
	@Test
	public void aDeleteCountsEveryRowOfTheObjectItRemoves() throws Exception {
		File folder = folderWith("g.json", "[{\"id\":1,\"tags\":[\"a\",\"b\"]},{\"id\":2,\"tags\":[\"c\"]},{\"id\":3,\"tags\":[\"d\"]}]");
		Connection c = connect(folder);
		try {
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(2, st.executeUpdate("DELETE FROM g WHERE id = 1"));
			assertEquals("2=c 3=d ", names(st.executeQuery("SELECT id, tags FROM g")));
			c.commit();
		} finally {
			c.close();
		}
		assertEquals("[{\"id\":2,\"tags\":[\"c\"]},{\"id\":3,\"tags\":[\"d\"]}]", documentText(folder, "g.json"));
		delete(folder);
	}

	/**
	 * At READ_COMMITTED the changes are written at commit at the rows they read: a DELETE of an
	 * element of the array holding the rows, an UPDATE of an object read as one row per element
	 * of its array member.
	 */
	@Test
	public void readCommittedChangesLandInTheRowsTheyRead() throws Exception {
		File folder = folderWith("w.json", "{\"rows\":[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cy\"}]}",
				"g.json", "[{\"id\":1,\"tags\":[\"a\",\"b\"]},{\"id\":3,\"tags\":[\"d\"]}]");
		Connection c = connect(folder);
		try {
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("DELETE FROM w WHERE rowsid = 2"));
			assertEquals(1, st.executeUpdate("UPDATE g SET id = 9 WHERE id = 3"));
			c.commit();
		} finally {
			c.close();
		}
		assertEquals("{\"rows\":[{\"id\":1,\"name\":\"Ann\"},{\"id\":3,\"name\":\"Cy\"}]}", documentText(folder, "w.json"));
		assertEquals("[{\"id\":1,\"tags\":[\"a\",\"b\"]},{\"id\":9,\"tags\":[\"d\"]}]", documentText(folder, "g.json"));
		delete(folder);
	}

	/**
	 * At READ_COMMITTED the commit writes the later changes of a row the transaction inserted into
	 * that row, not into the stored object at the same position among the rows read (an object with
	 * an array member reads as several rows): an UPDATE of one inserted row, a DELETE of another.
	 */
	@Test
	public void readCommittedChangesOfInsertedRowsLandInThoseRows() throws Exception {
		File folder = folderWith("g.json", "[{\"id\":1,\"tags\":[\"a\",\"b\"]},{\"id\":2,\"tags\":[\"c\"]},{\"id\":3,\"tags\":[\"d\"]}]");
		Connection c = connect(folder);
		try {
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("INSERT INTO g (id) VALUES (4)"));
			assertEquals(1, st.executeUpdate("INSERT INTO g (id) VALUES (5)"));
			assertEquals(1, st.executeUpdate("UPDATE g SET id = 40 WHERE id = 4"));
			assertEquals(1, st.executeUpdate("DELETE FROM g WHERE id = 5"));
			c.commit();
		} finally {
			c.close();
		}
		assertEquals("[{\"id\":1,\"tags\":[\"a\",\"b\"]},{\"id\":2,\"tags\":[\"c\"]},{\"id\":3,\"tags\":[\"d\"]},{\"id\":40}]",
				documentText(folder, "g.json"));
		delete(folder);
	}

	/**
	 * At READ_COMMITTED the rows behind a row the transaction deleted stay: its reads, COUNT(*)
	 * and an UPDATE find them, and the commit writes the update.
	 */
	@Test
	public void readCommittedReadsKeepTheRowsAfterADeletedOne() throws Exception {
		File folder = folderWith("p.json", "{" + COLUMNS + ",\"__rows__\":[{\"id\":1,\"name\":\"n1\"},"
				+ "{\"id\":2,\"name\":\"n2\"},{\"id\":3,\"name\":\"n3\"}]}");
		Connection c = connect(folder);
		try {
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("DELETE FROM p WHERE id = 2"));
			assertEquals("1=n1 3=n3 ", names(st.executeQuery("SELECT id, name FROM p ORDER BY id")));
			assertEquals("2 ", ids(st.executeQuery("SELECT COUNT(*) FROM p")));
			assertEquals(1, st.executeUpdate("UPDATE p SET name = 'new' WHERE id = 3"));
			c.commit();
		} finally {
			c.close();
		}
		String doc = documentText(folder, "p.json");
		assertTrue(doc, doc.endsWith("\"__rows__\":[{\"id\":1,\"name\":\"n1\"},{\"id\":3,\"name\":\"new\"}]}"));
		delete(folder);
	}

	/** setObject with Types.BOOLEAN converts "true" and 1 to true, which WHERE b = TRUE finds. */
	@Test
	public void setObjectWithTypesBooleanConverts() throws Exception {
		File folder = folderWith("b.json", "{\"__columns__\":[{\"name\":\"id\",\"type\":4,\"display_size\":0,\"scale\":0},"
				+ "{\"name\":\"b\",\"type\":16,\"display_size\":0,\"scale\":0}],\"__rows__\":[]}");
		Connection c = connect(folder);
		try {
			PreparedStatement ps = c.prepareStatement("INSERT INTO b (id, b) VALUES (?, ?)");
			ps.setInt(1, 1);
			ps.setObject(2, "true", Types.BOOLEAN);
			ps.executeUpdate();
			ps.setInt(1, 2);
			ps.setObject(2, 1, Types.BOOLEAN);
			ps.executeUpdate();
		} finally {
			c.close();
		}
		String doc = documentText(folder, "b.json");
		assertTrue(doc, doc.endsWith("\"__rows__\":[{\"id\":1,\"b\":true},{\"id\":2,\"b\":true}]}"));
		c = connect(folder);
		try {
			assertEquals("1 2 ", ids(c.createStatement().executeQuery("SELECT id FROM b WHERE b = TRUE")));
		} finally {
			c.close();
		}
		delete(folder);
	}

	private static String ids(ResultSet rs) throws Exception {
		StringBuilder got = new StringBuilder();
		while (rs.next())
			got.append(rs.getString(1)).append(' ');
		return got.toString();
	}

	/**
	 * Nested objects' members (addr.city as column addrcity, addr.geo.lat as addrgeolat) are
	 * written under their objects by an UPDATE, and an INSERT makes the objects; a new connection
	 * reads the values back.
	 */
	@Test
	public void nestedMembersAreWrittenUnderTheirObjects() throws Exception {
		File folder = folderWith("o.json", "[{\"id\":1,\"addr\":{\"city\":\"Oslo\",\"geo\":{\"lat\":59}}}]");
		Connection c = connect(folder);
		try {
			PreparedStatement ps = c.prepareStatement("UPDATE o SET addrcity = ?, addrgeolat = ? WHERE id = 1");
			ps.setString(1, "Bergen");
			ps.setInt(2, 60);
			assertEquals(1, ps.executeUpdate());
			ps = c.prepareStatement("INSERT INTO o (id, addrcity, addrgeolat) VALUES (?, ?, ?)");
			ps.setInt(1, 2);
			ps.setString(2, "Bodo");
			ps.setInt(3, 67);
			assertEquals(1, ps.executeUpdate());
		} finally {
			c.close();
		}
		String expected = "[{\"id\":1,\"addr\":{\"city\":\"Bergen\",\"geo\":{\"lat\":60}}},"
				+ "{\"id\":2,\"addr\":{\"city\":\"Bodo\",\"geo\":{\"lat\":67}}}]";
		assertEquals(expected, documentText(folder, "o.json"));
		c = connect(folder);
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT addrcity, addrgeolat FROM o ORDER BY id");
			StringBuilder got = new StringBuilder();
			while (rs.next())
				got.append(rs.getString(1)).append('=').append(rs.getInt(2)).append(' ');
			assertEquals("Bergen=60 Bodo=67 ", got.toString());
		} finally {
			c.close();
		}
		delete(folder);
	}

	/**
	 * An UPDATE without a condition over a JSON document table (an array of objects) changes the
	 * member in every row, and a DELETE without one empties the array.
	 */
	@Test
	public void updateChangesEveryRowAndDeleteEmptiesTheDocument() throws Exception {
		File folder = folderWith("p.json", "[{\"a\":1,\"b\":\"x\"},{\"a\":2,\"b\":\"y\"}]",
				"q.json", "[{\"a\":1},{\"a\":2}]");
		Connection c = connect(folder);
		try {
			Statement st = c.createStatement();
			assertEquals(2, st.executeUpdate("UPDATE p SET b = 'z'"));
			assertEquals(2, st.executeUpdate("DELETE FROM q"));
		} finally {
			c.close();
		}
		String updated = "[{\"a\":1,\"b\":\"z\"},{\"a\":2,\"b\":\"z\"}]";
		assertEquals(updated, documentText(folder, "p.json"));
		assertEquals("[]", documentText(folder, "q.json"));
		delete(folder);
	}

	/**
	 * Objects with an array member are read as one row per array element; a DELETE or UPDATE of
	 * such a row changes the object it was read from and no other (the row id is mapped back to
	 * the stored object).
	 */
	@Test
	public void deleteAndUpdateChangeOnlyTheMatchingObject() throws Exception {
		String doc = "[{\"id\":1,\"name\":\"ann\",\"tags\":[\"a\",\"b\"]},{\"id\":2,\"name\":\"bob\",\"tags\":[\"c\"]},"
				+ "{\"id\":3,\"name\":\"cy\",\"tags\":[\"d\",\"e\"]}]";
		File folder = folderWith("u.json", doc, "v.json", doc);
		Connection c = connect(folder);
		try {
			Statement st = c.createStatement();
			st.executeUpdate("DELETE FROM u WHERE name = 'ann'");
			st.executeUpdate("UPDATE v SET name = 'zz' WHERE id = 3");
		} finally {
			c.close();
		}
		String deleted = "[{\"id\":2,\"name\":\"bob\",\"tags\":[\"c\"]},{\"id\":3,\"name\":\"cy\",\"tags\":[\"d\",\"e\"]}]";
		assertEquals(deleted, documentText(folder, "u.json"));
		String updated = doc.replace("\"cy\"", "\"zz\"");
		assertEquals(updated, documentText(folder, "v.json"));
		delete(folder);
	}

	/**
	 * Generated keys asked for by __rowid__, the name RETURN_GENERATED_KEYS gives the key column,
	 * are the keys RETURN_GENERATED_KEYS gives; the rows are written.
	 */
	@Test
	public void generatedKeysAskedByTheRowIdNameAreTheRowIds() throws Exception {
		File folder = folderWith("k.json", "{" + COLUMNS + ",\"__rows__\":[{\"id\":1,\"name\":\"a\"}]}");
		Connection c = connect(folder);
		try {
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("INSERT INTO k (id, name) VALUES (2, 'b')", Statement.RETURN_GENERATED_KEYS));
			ResultSet keys = st.getGeneratedKeys();
			assertTrue(keys.next());
			assertEquals("__rowid__ 2", keys.getMetaData().getColumnName(1) + " " + keys.getLong(1));
			assertEquals(1, st.executeUpdate("INSERT INTO k (id, name) VALUES (3, 'c')", new String[] { "__rowid__" }));
			keys = st.getGeneratedKeys();
			assertTrue(keys.next());
			assertEquals("__rowid__ 3", keys.getMetaData().getColumnName(1) + " " + keys.getLong(1));
			assertEquals("1 2 3 ", ids(st.executeQuery("SELECT id FROM k")));
		} finally {
			c.close();
		}
		delete(folder);
	}
}
