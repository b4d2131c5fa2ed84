package com.dorlafen.table;

import static org.junit.Assert.assertEquals;

import com.dorlafen.storage.OffsetSource;
import com.dorlafen.storage.RangeSource;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

import org.junit.Test;

public class StreamInputBufferTest {

	@Test
	public void streamIsReadOnceAndEarlierPartsReadAgain() throws SQLException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 20000; i++)
			text.append((char) ('a' + i % 26));
		// a stream that hands out at most 7 bytes a call
		ByteArrayInputStream in = new ByteArrayInputStream(text.toString().getBytes()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 7));
			}
		};
		RangeSource source = new RangeSource(new StreamInputBuffer(in), false, false, "US-ASCII");
		StringBuilder all = new StringBuilder();
		char[] buf = new char[1000];
		for (int n; (n = source.read(buf, 0, buf.length)) >= 0;)
			all.append(buf, 0, n);
		assertEquals(text.toString(), all.toString());

		char[] part = new char[5];
		assertEquals(5, new OffsetSource(source, 12345, 12350).read(part, 0, 5));
		assertEquals(text.substring(12345, 12350), new String(part));
	}
}
