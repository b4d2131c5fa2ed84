package com.dorlafen.storage;

import static org.junit.Assert.*;

import com.dorlafen.global.FloatList;
import com.dorlafen.global.LongCounter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

public class AbstractStreamTest {

	private static Session session(String tmpdir) {
		Properties p = new Properties();
		if (tmpdir != null)
			p.setProperty("tmpdir", tmpdir);
		return new Session(1, null, p, null);
	}

	/** An input that hands out its bytes slowly, a few at a time, like a remote server. */
	private static InputStream slow(final byte[] data) {
		return new ByteArrayInputStream(data) {
			public synchronized int read(byte[] b, int off, int len) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
				return super.read(b, off, Math.min(len, 7));
			}
		};
	}

	@Test
	public void memoryModeBufferIsFilledInTheBackgroundAndParsed() throws Exception {
		AbstractStream s = AbstractStream.create(session("_memory_"), 1024);
		assertTrue(s instanceof ByteBufferStream);
		s.startReading(null, slow("1.5 -2 3e2\n  word 42\r\n".getBytes("ISO8859_1")), true);
		LongCounter pos = new LongCounter();
		FloatList f = s.readFloatList(pos, null, null);
		assertEquals(3, f.size());
		assertEquals(1.5f, f.get(0), 0f);
		assertEquals(-2f, f.get(1), 0f);
		assertEquals(300f, f.get(2), 0f);
		assertEquals(11, pos.get());
		assertEquals("word", s.readToken(pos));
		assertEquals(42, s.readInt(pos));
		assertNull(s.readToken(pos));
		assertEquals(22, s.getLength());
		LongCounter line2 = new LongCounter();
		line2.setValue(11);
		try {
			s.readFloatList(line2, null, null);
			fail("a word is no float");
		} catch (java.sql.SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("invalid float") > 0);
		}
	}

	@Test
	public void fileBufferSpillsPastItsLimitAndIsDeletedOnPrepare() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("sst").toFile();
		AbstractStream s = AbstractStream.create(session(dir.getPath()), 16);
		assertTrue(s instanceof SocketStream);
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		s.startReading(null, slow(data), null, data.length, true);
		byte[] b = new byte[10];
		assertEquals(10, s.readAt(90, b, 0, 10));
		assertEquals(99, b[9]);
		assertEquals(100, s.getLength());
		File f = s.getFile();
		assertNotNull(f);
		assertEquals(dir, f.getParentFile());
		assertEquals(-1, s.readAt(100, b, 0, 10));
		s.prepare();
		assertTrue(s.isReady());
		assertFalse(f.exists());
	}

	@Test
	public void recordInputStreamReadsTheBufferWithSkipAndMark() throws Exception {
		AbstractStream s = new ByteBufferStream();
		s.writeAt(0, "abcdefgh".getBytes("ISO8859_1"), 0, 8);
		RecordInputStream in = new RecordInputStream(s);
		assertEquals('a', in.read());
		in.mark(0);
		assertEquals(3, in.skip(3));
		assertEquals('e', in.read());
		assertEquals(3, in.available());
		in.reset();
		byte[] b = new byte[10];
		assertEquals(7, in.read(b, 0, 10));
		assertEquals("bcdefgh", new String(b, 0, 7, "ISO8859_1"));
		assertEquals(0, in.skip(5));
		assertEquals(-1, in.read());
	}
}
