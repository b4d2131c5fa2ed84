package com.dorlafen.storage;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.junit.Test;

public class RangeSourceTest {

	/** Bytes read by position, as a stored document offers them. */
	private static CommentBase bytes(final byte[] data) {
		return new CommentBase() {
			public int readAt(long pos, byte[] p, int off, int length) {
				if (pos >= data.length)
					return -1;
				int n = (int) Math.min(length, data.length - pos);
				System.arraycopy(data, (int) pos, p, off, n);
				return n;
			}
		};
	}

	private static String readAll(RangeSource source) throws SQLException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[700];
		for (int n; (n = source.read(buf, 0, buf.length)) >= 0;)
			sb.append(buf, 0, n);
		return sb.toString();
	}

	@Test
	public void multiByteCharsAcrossBlocksAndRandomReads() throws SQLException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 3000; i++)
			text.append(i % 7 == 0 ? '\u00e9' : i % 11 == 0 ? '\u4e2d' : (char) ('a' + i % 26));
		byte[] utf8 = text.toString().getBytes(StandardCharsets.UTF_8);
		byte[] withBom = new byte[utf8.length + 3];
		withBom[0] = (byte) 0xEF;
		withBom[1] = (byte) 0xBB;
		withBom[2] = (byte) 0xBF;
		System.arraycopy(utf8, 0, withBom, 3, utf8.length);

		RangeSource source = new RangeSource(bytes(withBom), false, true, null);
		assertEquals("UTF-8", source.getEncoding());
		// a random read in the middle of reading in order leaves that reading where it was
		char[] head = new char[100];
		assertEquals(100, source.read(head, 0, 100));
		char[] one = new char[1];
		assertEquals(1, source.readAt(2999, one, 0, 1));
		assertEquals(text.charAt(2999), one[0]);
		assertEquals(text.substring(0, 100) + text.substring(100), new String(head) + readAll(source));

		// a lazily built node's range, read again later: chars 2500..2510 (in the second block)
		// and then 5..9 (back in the first)
		OffsetSource range = new OffsetSource(source, 2500, 2510);
		char[] buf = new char[20];
		assertEquals(10, range.read(buf, 0, 20));
		assertEquals(text.substring(2500, 2510), new String(buf, 0, 10));
		assertEquals(-1, range.read(buf, 0, 20));
		assertEquals(5, new OffsetSource(range, -2495, -2490).read(buf, 0, 20));
		assertEquals(text.substring(5, 10), new String(buf, 0, 5));
	}

	@Test
	public void givenEncodingWinsAndByteOrderMarkIsSkipped() throws SQLException {
		byte[] latin = {(byte) 0xFF, (byte) 0xFE, 'a', 0, (byte) 0xE9, 0};
		assertEquals("a\u00e9", readAll(new RangeSource(bytes(latin), false, true, null)));
		assertEquals("\u00ff\u00fea\u0000\u00e9\u0000",
				readAll(new RangeSource(bytes(latin), false, true, "latin1")));
	}

	/** UTF-16 takes its byte order from the mark, also when an XML declaration names UTF-16. */
	@Test
	public void utf16WithALittleEndianMarkIsReadLittleEndian() throws Exception {
		String doc = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><a>\u00e9</a>";
		byte[] le = ("\ufeff" + doc).getBytes("UTF-16LE");
		assertEquals(doc, readAll(new RangeSource(bytes(le), false, true, "UTF-16")));
		assertEquals(doc, readAll(new com.dorlafen.table.CursorImpl(bytes(le), true, "UTF-16")));
	}
}
