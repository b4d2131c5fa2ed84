package com.dorlafen.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class LargeObjectFileTest {

	@Test
	public void recordsAreWrittenReadAndKeptAcrossReopen() throws Exception {
		File dir = Files.createTempDirectory("lof").toFile();
		Session s = new Session(1, null, new Properties(), null);
		FileNode f = FileOpener.open("a.lob", dir.getPath(), s);
		FileOpener.initialize(f, LargeObjectFile.createTemplateData(10), 0, s);

		LargeObjectFile lob = new LargeObjectFile(f, 1, 0, s);
		byte[] small = "short value".getBytes("ISO8859_1");
		byte[] big = new byte[1000];
		Arrays.fill(big, (byte) 'x');
		int a = lob.writeRecord(1, small, 0, small.length, true, 0);
		int b = lob.writeRecord(2, big, 0, big.length, true, 0);
		assertEquals(1, a);
		assertEquals(2, b);
		assertNull(lob.read(0));
		assertArrayEquals(small, lob.read(a));
		assertArrayEquals(big, lob.read(b));
		lob.close();

		// the next free location is kept in the header, so a reopened file appends after it
		lob = new LargeObjectFile(f, 1, 0, s);
		int c = lob.writeRecord(3, small, 0, 5, false, 0);
		assertTrue(c > b);
		assertArrayEquals("short".getBytes("ISO8859_1"), lob.read(c));
		assertArrayEquals(big, lob.read(b));
		assertEquals(1, lob.reset());
		lob.close();
		assertEquals(256, f.length());

		FileOpener.initialize(f, new byte[256], 0, s);
		try {
			new LargeObjectFile(f, 1, 0, s);
			fail("not a large object file");
		} catch (SQLException e) {
			assertEquals(786689, e.getErrorCode());
		}
	}

	@Test
	public void anIncompressibleValueKeptCompressedReadsBack() throws Exception {
		File dir = Files.createTempDirectory("lof").toFile();
		Session s = new Session(1, null, new Properties(), null);
		FileNode f = FileOpener.open("b.lob", dir.getPath(), s);
		FileOpener.initialize(f, LargeObjectFile.createTemplateData(96), 0, s);
		LargeObjectFile lob = new LargeObjectFile(f, 1, 0, s);
		byte[] noise = new byte[200];
		new java.util.Random(7).nextBytes(noise);
		int a = lob.writeRecord(1, noise, 0, noise.length, true, 0);
		assertArrayEquals(noise, lob.read(a));
		lob.close();
	}
}
