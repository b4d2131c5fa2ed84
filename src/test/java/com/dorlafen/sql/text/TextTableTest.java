package com.dorlafen.sql.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.sql.ColumnInfo;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.LocalFile;

/**
 * The read-only view of a delimited file (TextTable: the file memory-mapped, its rows indexed by
 * field offsets) and the cursor over it (TextResultSet).
 */
public class TextTableTest {

	private Session session;

	private TextTable open(byte[] content, int commentLines, ColumnList[] meta) throws Exception {
		File dir = Files.createTempDirectory("text-table").toFile();
		File f = new File(dir, "t.csv");
		Files.write(f.toPath(), content);
		session = new Session(6, dir.getPath(), new Properties(), "jdbc:text:" + dir.getPath());
		session.charset = "UTF-8";
		CsvOptions o = new CsvOptions();
		o.separators = new String[] { "," };
		o.quoteChar = "\"";
		o.lineSeparator = "\n";
		o.commentLines = commentLines;
		o.defaultColumnCount = 1;
		meta[0] = new ColumnList(null, new TextFormat(o), true);
		return TextTable.open("t", new LocalFile(f, session), meta[0], 1, session);
	}

	@Test
	public void headerNamesTheColumnsAndSampledRowsTypeThem() throws Exception {
		ColumnList[] meta = new ColumnList[1];
		TextTable t = open("id,name,when\n1,one,2024-01-02\n2,two,2024-02-03\n".getBytes("UTF-8"), 0, meta);
		try {
			assertEquals(2, t.fullRowCount());
			assertEquals(3, meta[0].columns.length);
			assertEquals("name", meta[0].columns[1].getName());
			assertEquals(Types.BIGINT, meta[0].columns[0].getType());
			assertEquals(Types.VARCHAR, meta[0].columns[1].getType());
			assertEquals(Types.DATE, meta[0].columns[2].getType());
			assertEquals("two", t.getValueAt(2, meta[0].columns[1], "UTF-8"));
			assertEquals("2024-01-02", t.getValueAt(1, meta[0].columns[2], "UTF-8"));
			assertFalse(t.hasRow(3));
		} finally {
			t.close();
		}
	}

	@Test
	public void byteOrderMarkIsSkipped() throws Exception {
		ColumnList[] meta = new ColumnList[1];
		byte[] text = "id,name\n7,seven\n".getBytes("UTF-8");
		byte[] content = new byte[text.length + 3];
		content[0] = (byte) 0xEF;
		content[1] = (byte) 0xBB;
		content[2] = (byte) 0xBF;
		System.arraycopy(text, 0, content, 3, text.length);
		TextTable t = open(content, 0, meta);
		try {
			assertEquals("id", meta[0].columns[0].getName());
			assertEquals("seven", t.getValueAt(1, meta[0].columns[1], "UTF-8"));
		} finally {
			t.close();
		}
	}

	@Test
	public void commentLinesBeforeTheHeaderAreSkipped() throws Exception {
		ColumnList[] meta = new ColumnList[1];
		TextTable t = open("# exported\n# by hand\nid,name\n7,seven\n".getBytes("UTF-8"), 2, meta);
		try {
			assertEquals(1, t.fullRowCount());
			assertEquals("id", meta[0].columns[0].getName());
			assertEquals("seven", t.getValueAt(1, meta[0].columns[1], "UTF-8"));
		} finally {
			t.close();
		}
	}

	@Test
	public void aFileWithTooFewCommentLinesIsClosedAgain() throws Exception {
		int before = openCsvFiles();
		try {
			open("# one\n".getBytes("UTF-8"), 3, new ColumnList[1]);
			fail();
		} catch (SQLException e) {
		}
		assertEquals(before, openCsvFiles());
	}

	private static int openCsvFiles() {
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().endsWith("t.csv"))
					n++;
			} catch (IOException e) {
			}
		}
		return n;
	}

	@Test
	public void aColumnPastARowsLastFieldIsNull() throws Exception {
		ColumnList[] meta = new ColumnList[1];
		TextTable t = open("a\n1\n9,8,7,6,5,4\n".getBytes("UTF-8"), 0, meta);
		try {
			assertEquals("8", t.getValueAt(2, meta[0].columns[1], "UTF-8"));
			assertEquals(null, t.getValueAt(1, meta[0].columns[1], "UTF-8"));
		} finally {
			t.close();
		}
	}

	@Test
	public void cursorMovesOverTheRowsAndFindsColumnsByName() throws Exception {
		ColumnList[] meta = new ColumnList[1];
		TextTable t = open("id,name\n1,one\n2,two\n3,three\n".getBytes("UTF-8"), 0, meta);
		TextResultSet rs = new TextResultSet(new QualifiedName("t"), t, 1, session);
		ColumnInfo name = rs.findColumnWith(new ColumnSource("name"));
		StringBuilder seen = new StringBuilder();
		while (rs.move(1))
			seen.append(rs.getValue(name, 0, "UTF-8")).append(' ');
		assertEquals("one two three ", seen.toString());
		assertEquals(4, rs.getRow());
		assertTrue(rs.matches(Long.valueOf(2)));
		assertEquals("2", String.valueOf(rs.getColumnValues(0, "UTF-8")[0]));
		assertFalse(rs.matches(Long.valueOf(9)));
		t.close();
	}
}
