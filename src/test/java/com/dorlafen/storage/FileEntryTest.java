package com.dorlafen.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FileEntryTest {

	@Test
	public void zipEntriesAreReadWrittenBackAndReplaced() throws Exception {
		File dir = Files.createTempDirectory("fen").toFile();
		File zipFile = new File(dir, "data.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		out.putNextEntry(new ZipEntry("db/t.dbf"));
		out.write("0123456789".getBytes("ISO8859_1"));
		out.closeEntry();
		out.putNextEntry(new ZipEntry("readme.txt"));
		out.write("keep".getBytes("ISO8859_1"));
		out.closeEntry();
		out.close();
		Session s = new Session(1, null, new Properties(), null);

		FileNode root = FileOpener.open(zipFile.getPath() + "/", (String) null, s);
		assertTrue(root instanceof FileEntry);
		assertTrue(root.isDirectory());
		String[] names = root.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("db", "readme.txt"), Arrays.asList(names));

		FileNode t = FileOpener.open("db/t.dbf", zipFile.getPath(), s);
		assertTrue(t instanceof FileEntry);
		assertTrue(t.isFile());
		assertEquals(10, t.length());
		assertEquals(t, root.getChild("db").resolve("t.dbf"));

		AbstractLobStream lob = FileOpener.open(t, 1, 0, s);
		assertEquals(0x33323130, lob.readInt(0L));
		lob.writeIntAt(10L, 0x64636261);
		lob.flush();

		ZipFile zip = new ZipFile(zipFile);
		assertEquals(14, zip.getEntry("db/t.dbf").getSize());
		assertEquals(4, zip.getEntry("readme.txt").getSize());
		zip.close();

		FileNode tmp = FileOpener.createTempFile("rep", s);
		FileOpener.create(tmp, "new".getBytes("ISO8859_1"), 0, s);
		((FileEntry) t.getSibling("u.dbf")).replaceWith(tmp);
		assertFalse(tmp.exists());
		zip = new ZipFile(zipFile);
		assertEquals(3, zip.getEntry("db/u.dbf").getSize());
		assertEquals(14, zip.getEntry("db/t.dbf").getSize());
		zip.close();

		try {
			FileOpener.open(t.getSibling("none.dbf"), 4, 0, s);
			fail("read a missing entry");
		} catch (SQLException e) {
			assertEquals(393216, e.getErrorCode());
		}
	}

	@Test
	public void tarGzAndBz2AreReadOnly() throws Exception {
		File dir = Files.createTempDirectory("fet").toFile();
		Session s = new Session(1, null, new Properties(), null);
		byte[] row = "1,abc\n".getBytes("ISO8859_1");

		File tgz = new File(dir, "data.tar.gz");
		org.apache.commons.compress.archivers.tar.TarArchiveOutputStream tar = new org.apache.commons.compress.archivers.tar.TarArchiveOutputStream(
				new java.util.zip.GZIPOutputStream(new FileOutputStream(tgz)));
		org.apache.commons.compress.archivers.tar.TarArchiveEntry e = new org.apache.commons.compress.archivers.tar.TarArchiveEntry("db/t.csv");
		e.setSize(row.length);
		tar.putArchiveEntry(e);
		tar.write(row);
		tar.closeArchiveEntry();
		tar.close();

		File bz2 = new File(dir, "u.csv.bz2");
		java.io.OutputStream out = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream(new FileOutputStream(bz2));
		out.write(row);
		out.close();

		FileNode t = FileOpener.open(tgz.getPath() + "/db/t.csv", (String) null, s);
		assertTrue(t.isFile());
		assertTrue(t.isReadOnly());
		assertEquals(Arrays.asList("t.csv"), Arrays.asList(t.getParent().list()));
		AbstractLobStream lob = FileOpener.open(t, 4, 0, s);
		byte[] b = new byte[row.length];
		assertEquals(row.length, lob.readBytesAt(0L, b));
		assertArrayEquals(row, b);
		lob.flush();
		try {
			FileOpener.open(t, 1, 0, s);
			fail("wrote into a tar");
		} catch (SQLException ex) {
			assertEquals(393216, ex.getErrorCode());
		}

		FileNode u = FileOpener.open("u.csv", bz2.getPath(), s);
		assertEquals(row.length, u.length());
		assertFalse(u.getSibling("v.csv").exists());
	}

	/** 7-Zip through commons-compress, which needs org.tukaani:xz (skipped without it). */
	@Test
	public void sevenZipIsRead() throws Exception {
		try {
			Class.forName("org.tukaani.xz.FilterOptions");
		} catch (ClassNotFoundException e) {
			org.junit.Assume.assumeNoException(e);
		}
		File dir = Files.createTempDirectory("fet").toFile();
		Session s = new Session(1, null, new Properties(), null);
		byte[] row = "1,abc\n".getBytes("ISO8859_1");
		File z = new File(dir, "data.7z");
		org.apache.commons.compress.archivers.sevenz.SevenZOutputFile w = new org.apache.commons.compress.archivers.sevenz.SevenZOutputFile(z);
		w.setContentCompression(org.apache.commons.compress.archivers.sevenz.SevenZMethod.DEFLATE);
		w.putArchiveEntry(w.createArchiveEntry(new File(dir, "t.csv"), "db/t.csv"));
		w.write(row);
		w.closeArchiveEntry();
		w.close();
		FileNode seven = FileOpener.open(z.getPath() + "/db/t.csv", (String) null, s);
		assertEquals(row.length, seven.length());
		byte[] b = new byte[row.length];
		assertEquals(row.length, FileOpener.open(seven, 4, 0, s).readBytesAt(0L, b));
		assertArrayEquals(row, b);
	}

	/** The bytes of a DBF table t (n INT, s VARCHAR) of rows (1,'one'), written by a DBF connection. */
	private static byte[] dbfTable(File dir) throws Exception {
		try {
			Class.forName("com.dorlafen.sql.dbf.DBFDriver");
		} catch (ClassNotFoundException e) {
			org.junit.Assume.assumeTrue("the DBF driver is not built yet", false);
		}
		File db = new File(dir, "plain");
		db.mkdir();
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:dbf:" + db.getPath());
		java.sql.Statement st = c.createStatement();
		st.executeUpdate("CREATE TABLE t (n INT, s VARCHAR(10))");
		st.executeUpdate("INSERT INTO t VALUES (1, 'one')");
		c.close();
		return Files.readAllBytes(new File(db, "t.dbf").toPath());
	}

	/** The rows of SELECT n, s FROM t on a DBF connection whose path is path, as "n:s" texts. */
	private static java.util.List<String> rows(String path, String insert) throws SQLException {
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:dbf:" + path);
		try {
			java.sql.Statement st = c.createStatement();
			if (insert != null)
				assertEquals(1, st.executeUpdate(insert));
			java.sql.ResultSet rs = st.executeQuery("SELECT n, s FROM t ORDER BY n");
			java.util.List<String> l = new java.util.ArrayList<String>();
			while (rs.next())
				l.add(rs.getInt(1) + ":" + rs.getString(2));
			return l;
		} finally {
			c.close();
		}
	}

	@Test
	public void dbfConnectionOnAZipReadsAndWritesBack() throws Exception {
		File dir = Files.createTempDirectory("fed").toFile();
		byte[] table = dbfTable(dir);
		File zipFile = new File(dir, "data.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		out.putNextEntry(new ZipEntry("t.dbf"));
		out.write(table);
		out.close();
		assertEquals(Arrays.asList("1:one", "2:two"), rows(zipFile.getPath(), "INSERT INTO t VALUES (2, 'two')"));
		ZipFile zip = new ZipFile(zipFile);
		assertTrue(zip.getEntry("t.dbf").getSize() > table.length);
		zip.close();
	}

	/** DROP TABLE of a table in a zip rewrites the archive without its entry; the other stays. */
	@Test
	public void dropTableRemovesItsEntryFromTheZip() throws Exception {
		File dir = Files.createTempDirectory("fed").toFile();
		byte[] table = dbfTable(dir);
		File zipFile = new File(dir, "data.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		out.putNextEntry(new ZipEntry("db/t.dbf"));
		out.write(table);
		out.putNextEntry(new ZipEntry("db/tmp.dbf"));
		out.write(table);
		out.close();
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:dbf:" + zipFile.getPath() + "/db");
		assertEquals(1, c.createStatement().executeUpdate("DROP TABLE tmp"));
		c.close();
		ZipFile zip = new ZipFile(zipFile);
		assertNull(zip.getEntry("db/tmp.dbf"));
		assertEquals(table.length, zip.getEntry("db/t.dbf").getSize());
		zip.close();
		assertEquals(Arrays.asList("1:one"), rows(zipFile.getPath() + "/db", null));
	}

	/** PACK of a text table in a zip (its entry deleted, the packed temporary entry renamed onto it). */
	@Test
	public void packOfATextTableInAZipKeepsItsRows() throws Exception {
		File zipFile = new File(Files.createTempDirectory("fed").toFile(), "data.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		out.putNextEntry(new ZipEntry("db/items.csv"));
		out.write("id,name\n1,one\n2,two\n3,three\n".getBytes("ISO8859_1"));
		out.close();
		Class.forName("com.dorlafen.sql.text.TextDriver");
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:text:" + zipFile.getPath() + "/db");
		java.sql.Statement st = c.createStatement();
		assertEquals(1, st.executeUpdate("DELETE FROM items WHERE id = 2"));
		st.executeUpdate("PACK TABLE items");
		c.close();
		ZipFile zip = new ZipFile(zipFile);
		assertEquals(1, zip.size());
		assertEquals("id,name\n1,one\n3,three\n".length(), zip.getEntry("db/items.csv").getSize());
		zip.close();
	}

	@Test
	public void dbfConnectionsReadTarGzAndBz2() throws Exception {
		File dir = Files.createTempDirectory("fed").toFile();
		byte[] table = dbfTable(dir);
		File tar = new File(dir, "data.tar");
		org.apache.commons.compress.archivers.tar.TarArchiveOutputStream t = new org.apache.commons.compress.archivers.tar.TarArchiveOutputStream(
				new FileOutputStream(tar));
		org.apache.commons.compress.archivers.tar.TarArchiveEntry e = new org.apache.commons.compress.archivers.tar.TarArchiveEntry("db/t.dbf");
		e.setSize(table.length);
		t.putArchiveEntry(e);
		t.write(table);
		t.closeArchiveEntry();
		t.close();
		File gz = new File(dir, "t.dbf.gz");
		java.io.OutputStream o = new java.util.zip.GZIPOutputStream(new FileOutputStream(gz));
		o.write(table);
		o.close();
		File bz2 = new File(dir, "t.dbf.bz2");
		o = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream(new FileOutputStream(bz2));
		o.write(table);
		o.close();
		assertEquals(Arrays.asList("1:one"), rows(tar.getPath() + "/db", null));
		assertEquals(Arrays.asList("1:one"), rows(gz.getPath(), null));
		assertEquals(Arrays.asList("1:one"), rows(bz2.getPath(), null));
	}
}
