package com.dorlafen.sql.text;

import static org.junit.Assert.*;

import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Types;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvTextTableTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Session session() {
		Session s = new Session(0, tmp.getRoot().getPath(), new java.util.Properties(), null);
		s.charset = "UTF-8";
		return s;
	}

	private FileNode file(byte[] content) throws Exception {
		File f = tmp.newFile("t.csv");
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return new FileNode(f);
	}

	private static CsvOptions options(String... separators) {
		CsvOptions o = new CsvOptions();
		o.separators = separators;
		o.quoteChar = "\"";
		o.lineSeparator = "\n";
		o.defaultColumnCount = 1;
		return o;
	}

	private CsvTextTable open(FileNode f, CsvOptions o, boolean header, Session s) throws SQLException {
		TextFormat format = new TextFormat(o);
		ColumnList meta = new ColumnList(null, format, header);
		AbstractLobStream stream = FileOpener.open(f, 2, 0, s);
		return new CsvTextTable(stream, f, meta, null, 2, 0, s, false);
	}

	private static Object value(CsvTextTable t, long row, int col) throws SQLException {
		ColumnList meta = t.tableInfo;
		byte[] rec = new byte[meta.recordLength];
		assertEquals(rec.length, t.readAt(meta.headerLength + (row - 1) * meta.recordLength, rec, 0, rec.length));
		FixedWidthColumn c = meta.columns[col];
		return FixedWidthColumn.decodeValue(rec, c.offset, c.getLength(), c, 32, "UTF-8");
	}

	private static String text(Object v) {
		return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : (String) v;
	}

	@Test
	public void readsQuotedMultiLineFieldsAfterBomAndComment() throws Exception {
		String csv = "# exported\n"
				+ "id,name,price\n"
				+ "1,\"Smith, John\",12.50\n"
				+ "2,\"two\nlines\",3\n"
				+ "3,\"say \"\"hi\"\"\",\n";
		byte[] body = csv.getBytes(StandardCharsets.UTF_8);
		byte[] bytes = new byte[body.length + 3];
		bytes[0] = (byte) 0xEF;
		bytes[1] = (byte) 0xBB;
		bytes[2] = (byte) 0xBF;
		System.arraycopy(body, 0, bytes, 3, body.length);
		CsvOptions o = options(",");
		o.commentLines = 1;
		Session s = session();
		CsvTextTable t = open(file(bytes), o, true, s);
		ColumnList meta = t.tableInfo;
		assertEquals("UTF-8", t.bomEncoding);
		assertEquals(3, meta.columns.length);
		assertEquals("name", meta.columns[1].getName());
		// sampled types: whole numbers, text, decimals with two places
		assertEquals(Types.BIGINT, meta.columns[0].getType());
		assertEquals(Types.VARCHAR, meta.columns[1].getType());
		assertEquals(Types.NUMERIC, meta.columns[2].getType());
		assertEquals(2, meta.columns[2].getScale());

		assertEquals(Long.valueOf(1), value(t, 1, 0));
		assertEquals("Smith, John", text(value(t, 1, 1)));
		assertEquals(0, new BigDecimal("12.50").compareTo((BigDecimal) value(t, 1, 2)));
		assertEquals("two\nlines", text(value(t, 2, 1)));
		assertEquals("say \"hi\"", text(value(t, 3, 1)));
		assertNull(value(t, 3, 2));
		// the text before the first row (BOM, comment, header line) is the record view's header
		assertEquals(meta.headerLength + 3 * meta.recordLength, t.getLength());
	}

	@Test
	public void separatorIsDetectedFromFieldCounts() throws Exception {
		String csv = "a;b;c\n1;x,y;2\n3;z;4\n5;w;6\n";
		CsvTextTable t = open(file(csv.getBytes(StandardCharsets.UTF_8)), options(",", ";", "\t"), true, session());
		assertEquals(3, t.tableInfo.columns.length);
		assertEquals("x,y", text(value(t, 1, 1)));
		assertEquals(Long.valueOf(6), value(t, 3, 2));
	}

	/** Every line sampled counts, not the first alone (where ';' gives more fields). */
	@Test
	public void separatorIsDetectedFromTheLinesAfterTheFirst() throws Exception {
		String csv = "a;b,c;d\n1,2\n3,4\n";
		CsvTextTable t = open(file(csv.getBytes(StandardCharsets.UTF_8)), options(",", ";"), true, session());
		assertEquals(2, t.tableInfo.columns.length);
		assertEquals(Long.valueOf(4), value(t, 2, 1));
	}

	@Test
	public void strayQuoteFailsUnlessErrorsAreIgnored() throws Exception {
		String csv = "a,b\n1,x\"y\n";
		try {
			open(file(csv.getBytes(StandardCharsets.UTF_8)), options(","), true, session());
			fail("a quote inside an unquoted field was accepted");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("can't exist in data"));
		}
	}

	private static byte[] record(CsvTextTable t, long row) throws SQLException {
		ColumnList meta = t.tableInfo;
		byte[] rec = new byte[meta.recordLength];
		t.readAt(meta.headerLength + (row - 1) * meta.recordLength, rec, 0, rec.length);
		return rec;
	}

	private static void write(CsvTextTable t, long row, byte[] rec) throws SQLException {
		ColumnList meta = t.tableInfo;
		t.writeAt(meta.headerLength + (row - 1) * meta.recordLength, rec, 0, rec.length);
	}

	@Test
	public void writesRowsBackAsCsv() throws Exception {
		String csv = "id,name\r\n1,Smith\r\n2,Jones\r\n3,Brown\r\n";
		FileNode f = file(csv.getBytes(StandardCharsets.UTF_8));
		CsvOptions o = options(",");
		o.lineSeparator = "\r\n";
		Session s = session();
		CsvTextTable t = open(f, o, true, s);
		FixedWidthColumn name = t.tableInfo.columns[1];

		// a shorter value is rewritten in place; the bytes it frees stay as line ends
		byte[] rec = record(t, 1);
		FixedWidthColumn.writeValue(rec, name.offset, name.getLength(), name, "Li", "UTF-8");
		write(t, 1, rec);
		// a value with the separator in it is quoted; it no longer fits, so the row moves to the end
		rec = record(t, 2);
		FixedWidthColumn.writeValue(rec, name.offset, name.getLength(), name, "J, R", "UTF-8");
		write(t, 2, rec);
		assertEquals(4, t.relocatedRecordNo);
		// a deleted row keeps its place as line ends
		rec = record(t, 3);
		rec[rec.length - 1] = '*';
		write(t, 3, rec);
		// a new row is appended
		rec = record(t, 1);
		FixedWidthColumn.writeValue(rec, t.tableInfo.columns[0].offset, 8, t.tableInfo.columns[0], Long.valueOf(9), "UTF-8");
		FixedWidthColumn.writeValue(rec, name.offset, name.getLength(), name, "a\"b", "UTF-8");
		write(t, 5, rec);
		t.close();

		String text = new String(java.nio.file.Files.readAllBytes(f.getFile().toPath()), StandardCharsets.UTF_8);
		// the freed bytes are line ends: an odd count starts with the separator's first byte
		String freed9 = "\r\r\n\r\n\r\n\r\n";
		assertEquals("id,name\r\n1,Li\r\r\n\r\n" + freed9 + freed9 + "2,\"J, R\"\r\n9,\"a\"\"b\"\r\n", text);

		// read again, the blank lines are the first row's line ends
		CsvTextTable again = open(f, o, true, s);
		assertEquals("Li", text(value(again, 1, 1)));
		assertEquals("J, R", text(value(again, 2, 1)));
		assertEquals("a\"b", text(value(again, 3, 1)));
		assertTrue(again.isDeleted(4));
	}

	/** The batch a bulk read fills (in the engine: the table's row buffer). */
	private static final class Batch implements com.dorlafen.sql.ResultWriter {
		final byte[][] bytes;
		final Object[][] values;
		final long[] numbers;
		int count;

		Batch(int rows, int columns, int recordLength) {
			bytes = new byte[rows][recordLength];
			values = new Object[rows][columns];
			numbers = new long[rows];
		}

		public int getRowCount() { return count; }
		public void setRowCount(int n) { count = n; }
		public int getColumnCount() { return values[0].length; }
		public byte[] getRowBytes(int row) { return bytes[row]; }
		public void setValue(int row, int column, Object value) { values[row][column] = value; }
		public void setRowNumber(int row, long n) { numbers[row] = n; }
		public void advance() { count++; }
	}

	@Test
	public void bulkReadGivesValuesEmptyRowsAndMissingFields() throws Exception {
		String csv = "a,b,c\n1,\"\",x\n\n\n2\n";
		CsvOptions o = options(",");
		CsvTextTable t = open(file(csv.getBytes(StandardCharsets.UTF_8)), o, true, session());
		ColumnList meta = t.tableInfo;
		Batch b = new Batch(3, 3, meta.recordLength);
		t.fillRows(1, 3, b, meta.columns, 0, "UTF-8");
		assertEquals(2, b.count);
		assertEquals(Long.valueOf(1), b.values[0][0]);
		// a quoted empty field of a character column is "" unless flag 0x20 asks for null
		assertEquals("", b.values[0][1]);
		assertEquals(Long.valueOf(2), b.values[1][0]);
		assertNull(b.values[1][1]);
		assertNull(b.values[1][2]);
		assertEquals(2, b.numbers[1]);
		b = new Batch(1, 3, meta.recordLength);
		t.fillRows(1, 1, b, meta.columns, 0x20, "UTF-8");
		assertNull(b.values[0][1]);
	}

	@Test
	public void dateTimeAndBooleanTypesAreSampled() throws Exception {
		String csv = "d,t,ts,flag,n\n2024-01-31,10:20:30,2024-01-31 10:20:30,true,5\n2023-12-01,23:59:59,2023-12-01 00:00:00.5,false,1.5\n";
		CsvTextTable t = open(file(csv.getBytes(StandardCharsets.UTF_8)), options(","), true, session());
		FixedWidthColumn[] c = t.tableInfo.columns;
		assertEquals(Types.DATE, c[0].getType());
		assertEquals(Types.TIME, c[1].getType());
		assertEquals(Types.TIMESTAMP, c[2].getType());
		assertEquals(Types.BIT, c[3].getType());
		// "5" and "1.5": only a decimal reads both
		assertEquals(Types.NUMERIC, c[4].getType());
		assertEquals("2023-12-01", value(t, 2, 0));
		assertEquals("2023-12-01 00:00:00.500", value(t, 2, 2));
		assertEquals(Boolean.FALSE, value(t, 2, 3));
	}

	@Test
	public void headerNotMatchingTheDefinedColumnsWarns() throws Exception {
		CsvOptions o = options(",");
		TextFormat format = new TextFormat(o);
		ColumnList meta = new ColumnList(null, format, true);
		String[] names = {"a", "b", "c"};
		meta.columns = new FixedWidthColumn[3];
		for (int i = 0; i < 3; i++) {
			com.dorlafen.sql.ResultSetColumn rc = new com.dorlafen.sql.ResultSetColumn(Types.VARCHAR, 5, 0, null);
			rc.setName(names[i]);
			meta.columns[i] = new FixedWidthColumn(rc, meta, "UTF-8");
			meta.columns[i].offset = meta.recordLength;
			meta.recordLength += 5;
		}
		meta.recordLength++;
		meta.typesDetected = true;
		FileNode f = file("a,c\nx,y,z\n".getBytes(StandardCharsets.UTF_8));
		Session s = session();
		CsvTextTable t = new CsvTextTable(FileOpener.open(f, 2, 0, s), f, meta, null, 2, 0, s, false);
		String w = t.getWarnings().getMessage();
		assertTrue(w, w.startsWith("Found 2 column names in csv header"));
		assertTrue(w, w.contains("Inserted column b before columnc."));
		assertEquals("z", text(value(t, 1, 2)));
	}

	@Test
	public void missingCommentLinesFail() throws Exception {
		CsvOptions o = options(",");
		o.commentLines = 3;
		try {
			open(file("# one\n# two\n".getBytes(StandardCharsets.UTF_8)), o, true, session());
			fail("two lines taken for three comment lines");
		} catch (SQLException e) {
			assertEquals("Failed to find predefined comment", e.getMessage());
		}
	}

	@Test
	public void cuttingTheRecordViewCutsTheText() throws Exception {
		FileNode f = file("h\n1\n2\n3\n".getBytes(StandardCharsets.UTF_8));
		CsvTextTable t = open(f, options(","), true, session());
		int r = t.tableInfo.recordLength;
		int h = t.tableInfo.headerLength;
		assertEquals(2, h);
		assertEquals(h + 3 * r, t.getLength());
		t.truncateAt(h + r);
		assertEquals(h + r, t.getLength());
		t.truncateAt(h);
		assertEquals(h, t.getLength());
		t.close();
		assertEquals("h\n", new String(java.nio.file.Files.readAllBytes(f.getFile().toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theLastRowGrowsInPlace() throws Exception {
		FileNode f = file("n\n1\n2\n".getBytes(StandardCharsets.UTF_8));
		CsvTextTable t = open(f, options(","), true, session());
		FixedWidthColumn n = t.tableInfo.columns[0];
		byte[] rec = record(t, 2);
		FixedWidthColumn.writeValue(rec, n.offset, n.getLength(), n, Long.valueOf(12345), "UTF-8");
		write(t, 2, rec);
		assertEquals(0, t.relocatedRecordNo);
		t.close();
		assertEquals("n\n1\n12345\n", new String(java.nio.file.Files.readAllBytes(f.getFile().toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void longNumbersAreQuotedAndSeparatorsMayBeLonger() throws Exception {
		FileNode f = file("a||n\nx||1234567890123456\n".getBytes(StandardCharsets.UTF_8));
		CsvOptions o = options("||");
		o.quoteLongNumbers = true;
		CsvTextTable t = open(f, o, true, session());
		assertEquals(Types.BIGINT, t.tableInfo.columns[1].getType());
		assertEquals(Long.valueOf(1234567890123456L), value(t, 1, 1));
		// rewritten, a text of more than 15 bytes ending in a digit is quoted
		write(t, 1, record(t, 1));
		t.close();
		assertEquals("a||n\nx||\"1234567890123456\"\n",
				new String(java.nio.file.Files.readAllBytes(f.getFile().toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void withoutAQuoteCharacterQuotesAreData() throws Exception {
		CsvOptions o = options(",");
		o.quoteChar = null;
		CsvTextTable t = open(file("a,b\n\"x,y\"\n".getBytes(StandardCharsets.UTF_8)), o, true, session());
		assertEquals("\"x", text(value(t, 1, 0)));
		assertEquals("y\"", text(value(t, 1, 1)));
	}
}
