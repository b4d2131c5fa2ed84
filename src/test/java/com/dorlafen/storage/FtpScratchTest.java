package com.dorlafen.storage;

import static org.junit.Assert.*;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import org.junit.*;

public class FtpScratchTest {
	Process p; int port; File dir;
	@Before public void start() throws Exception {
		dir = Files.createTempDirectory("ftps").toFile();
		new File(dir, "d").mkdirs();
		Files.write(new File(dir, "d/t.dbf").toPath(), "0123456789".getBytes("ISO8859_1"));
		ServerSocket s = new ServerSocket(0); port = s.getLocalPort(); s.close();
		p = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "" + port, "-w", "-d", dir.getPath(), "-u", "usr", "-P", "pw").redirectErrorStream(true).redirectOutput(new File("/tmp/s3ftp/ftpd.log")).start();
		for (int i = 0; i < 100; i++) { try { new Socket("127.0.0.1", port).close(); break; } catch (Exception e) { Thread.sleep(100); } }
	}
	@After public void stop() throws Exception { p.destroy(); p.waitFor(); }
	@Test public void ftp() throws Exception {
		Session session = new Session(1, "ftp", new Properties(), null);
		String url = "ftp://usr:pw@127.0.0.1:" + port + "/d/";
		FileNode t = FileOpener.open(url + "t.dbf", (com.dorlafen.global.EvalContext) null, session);
		assertTrue(t instanceof RemoteFile);
		assertTrue(t.isFile());
		assertEquals(10, t.length());
		AbstractLobStream lob = FileOpener.open(t, 4, 0, session);
		byte[] b = new byte[4];
		assertEquals(4, lob.readAt(3, b, 0, 4));
		assertEquals("3456", new String(b, "ISO8859_1"));
		lob.close();
		FileNode folder = t.getParent();
		assertTrue(folder.isDirectory());
		System.out.println("list " + Arrays.asList(folder.list()));
		FileNode n = FileOpener.open(url + "n.dbf", (com.dorlafen.global.EvalContext) null, session);
		assertFalse(n.exists());
		lob = FileOpener.open(n, 1, 0, session);
		lob.writeBytesAt(0, "abc".getBytes("ISO8859_1"));
		lob.close();
		assertEquals("abc", new String(Files.readAllBytes(new File(dir, "d/n.dbf").toPath()), "ISO8859_1"));
		System.out.println("mtime " + ((RemoteFile) n).getLastModified());
		FileNode r = FileOpener.open(url + "r.dbf", (com.dorlafen.global.EvalContext) null, session);
		assertTrue(n.renameTo(r));
		assertTrue(new File(dir, "d/r.dbf").isFile());
		assertTrue(r.delete());
		assertFalse(new File(dir, "d/r.dbf").exists());
		FileNode act = FileOpener.open("ftp://usr:pw@127.0.0.1:" + port + "/d/t.dbf;mode=active", (com.dorlafen.global.EvalContext) null, session);
		assertEquals(10, act.length());
		lob = FileOpener.open(act, 4, 0, session);
		assertEquals(4, lob.readAt(0, b, 0, 4));
		assertEquals("0123", new String(b, "ISO8859_1"));
	}
}
