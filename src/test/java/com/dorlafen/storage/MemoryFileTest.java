package com.dorlafen.storage;

import static org.junit.Assert.*;

import com.dorlafen.transfer.FileFactory;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

public class MemoryFileTest {

	@Test
	public void memoryDatabaseFilesLiveInTheNamespace() throws Exception {
		assertTrue(MemoryFile.isMemoryPath("_MEMORY_/db"));
		assertFalse(MemoryFile.isMemoryPath("_memory_db"));
		MemoryFile db = MemoryFile.open("_memory_/mft", null);
		assertFalse(db.exists());
		assertTrue(db.mkdirs());
		FileNode table = db.resolve("t");
		table = table.withExtension("dbf");
		assertEquals("_memory_/mft/t.dbf", table.getPath());
		assertEquals("t", table.getBaseName());
		assertNull(table.getFile());

		PageContext p = FileFactory.open(table, 1, 0, null);
		PageContext q = FileFactory.open(MemoryFile.open(true, "MFT/T", "DBF", null), 4, 0, null);
		p.writeAt(0, "header..".getBytes("ISO8859_1"));
		byte[] b = new byte[6];
		assertEquals(6, q.read(2, b));
		assertEquals("ader..", new String(b, "ISO8859_1"));
		assertEquals(8, table.length());
		assertTrue(table.isFile());
		assertEquals(Arrays.asList("t.dbf"), Arrays.asList(db.list()));
		try {
			q.writeAt(0, b);
			fail("read-only store wrote");
		} catch (SQLException e) {
			assertEquals(393216, e.getErrorCode());
		}

		LobResource lock = p.lockRegion(this, 0, 4, false, 0);
		assertTrue(q.testRegion(3, 1, true));
		LobResource.releaseQuietly(lock);
		assertFalse(q.testRegion(3, 1, false));

		p.setLength(2);
		assertEquals(2, q.length());
		p.close();
		q.close();
		assertFalse(db.delete());
		FileNode moved = table.getSibling("u.dbf");
		assertTrue(table.renameTo(moved));
		assertFalse(table.exists());
		assertEquals(2, moved.length());
		assertTrue(moved.delete());
		assertTrue(db.delete());
		assertFalse(db.exists());
		try {
			FileFactory.open(table, 4, 0, null);
			fail("opened a missing file to read");
		} catch (SQLException e) {
			assertEquals(393216, e.getErrorCode());
		}
	}

	/** A DBF connection on _memory_ keeps its tables in memory. */
	@Test
	public void dbfConnectionOnMemory() throws Exception {
		try {
			Class.forName("com.dorlafen.sql.dbf.DBFDriver");
		} catch (ClassNotFoundException e) {
			org.junit.Assume.assumeTrue("the DBF driver is not built yet", false);
		}
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:dbf:_memory_");
		try {
			java.sql.Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE mt (n INT, s VARCHAR(10))");
			st.executeUpdate("INSERT INTO mt VALUES (1, 'one')");
			st.executeUpdate("INSERT INTO mt VALUES (2, 'two')");
			assertEquals(1, st.executeUpdate("DELETE FROM mt WHERE n = 1"));
			java.sql.ResultSet rs = st.executeQuery("SELECT s FROM mt");
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1));
			assertFalse(rs.next());
			assertFalse(new java.io.File("_memory_").exists());
			st.executeUpdate("DROP TABLE mt");
		} finally {
			c.close();
		}
	}
}
