package com.dorlafen.storage;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 003 SmbFileObject (smb:// urls through jcifs) against Debian's samba (smbd) started here as an
 * unprivileged user on 127.0.0.1, sharing a temporary folder to guests over SMB1 (jcifs 1.x).
 * Skipped when /usr/sbin/smbd is not installed.
 */
public class SmbFileObjectTest {

	private static final String SMBD = "/usr/sbin/smbd";

	private File dir;
	private File share;
	private Process smbd;
	private int port;

	@Before
	public void startSamba() throws Exception {
		assumeTrue(new File(SMBD).canExecute());
		dir = Files.createTempDirectory("smbt").toFile();
		share = new File(dir, "share");
		for (String d : new String[] { "", "share", "state", "cache", "lock", "pid", "priv" }) {
			File f = new File(dir, d);
			f.mkdirs();
			f.setReadable(true, false);
			f.setWritable(true, false);
			f.setExecutable(true, false);
		}
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		File conf = new File(dir, "smb.conf");
		FileWriter w = new FileWriter(conf);
		w.write("[global]\n interfaces = 127.0.0.1\n bind interfaces only = yes\n smb ports = " + port
				+ "\n disable netbios = yes\n server min protocol = NT1\n ntlm auth = yes\n map to guest = Bad User\n"
				+ " guest account = nobody\n load printers = no\n printcap name = /dev/null\n"
				+ " passdb backend = tdbsam:" + dir + "/priv/passdb.tdb\n");
		for (String d : new String[] { "state", "cache", "lock", "pid" })
			w.write(" " + d + " directory = " + dir + "/" + d + "\n");
		w.write(" private dir = " + dir + "/priv\n ncalrpc dir = " + dir + "/state/ncalrpc\n log file = " + dir
				+ "/log.%m\n[share]\n path = " + share + "\n read only = no\n guest ok = yes\n force user = nobody\n");
		w.close();
		conf.setReadable(true, false);
		String[] cmd = { SMBD, "--foreground", "--no-process-group", "-s", conf.getPath() };
		if ("root".equals(System.getProperty("user.name"))) {
			// samba runs unprivileged here: as nobody
			String[] asNobody = { "setpriv", "--reuid=nobody", "--regid=nogroup", "--clear-groups" };
			String[] c = Arrays.copyOf(asNobody, asNobody.length + cmd.length);
			System.arraycopy(cmd, 0, c, asNobody.length, cmd.length);
			cmd = c;
		}
		smbd = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		Thread.sleep(500);
	}

	@After
	public void stopSamba() throws Exception {
		if (smbd != null) {
			smbd.destroy();
			smbd.waitFor();
		}
	}

	@Test
	public void writesReadsListsAndRenamesOnAShare() throws Exception {
		Session session = new Session(1, "smb", new Properties(), null);
		String url = "smb://guest:@127.0.0.1:" + port + "/share/";
		FileNode t = FileOpener.open(url + "t.dbf", (com.dorlafen.global.EvalContext) null, session);
		assertTrue(t instanceof SmbFileObject);
		assertFalse(t.exists());

		AbstractLobStream lob = FileOpener.open(t, 1, 0, session);
		lob.writeBytesAt(0, "abcdef".getBytes("ISO8859_1"));
		lob.close();
		assertTrue(t.isFile());
		assertEquals(6, t.length());
		assertEquals("abcdef", new String(Files.readAllBytes(new File(share, "t.dbf").toPath()), "ISO8859_1"));

		lob = FileOpener.open(t, 4, 0, session);
		byte[] b = new byte[3];
		assertEquals(3, lob.readAt(2, b, 0, 3));
		assertEquals("cde", new String(b, "ISO8859_1"));
		lob.close();

		FileNode folder = t.getParent();
		assertTrue(folder.isDirectory());
		assertEquals(Arrays.asList("t.dbf"), Arrays.asList(folder.list()));
		FileNode u = FileOpener.open(url + "u.dbf", (com.dorlafen.global.EvalContext) null, session);
		assertTrue(t.renameTo(u));
		assertTrue(new File(share, "u.dbf").isFile());
		assertEquals(6, folder.getChild("u.dbf").length());
		assertFalse(new File(share, "t.dbf").exists());
	}

	/** A DBF connection on a share writes its table there and reads it back. */
	@Test
	public void dbfConnectionOnAShare() throws Exception {
		try {
			Class.forName("com.dorlafen.sql.dbf.DBFDriver");
		} catch (ClassNotFoundException e) {
			org.junit.Assume.assumeTrue("the DBF driver is not built yet", false);
		}
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:dbf:smb://guest:@127.0.0.1:" + port + "/share/");
		try {
			java.sql.Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE bt (n INT, s VARCHAR(10))");
			st.executeUpdate("INSERT INTO bt VALUES (1, 'one')");
			st.executeUpdate("INSERT INTO bt VALUES (2, 'two')");
			java.sql.ResultSet rs = st.executeQuery("SELECT s FROM bt WHERE n = 2");
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
		assertTrue(new File(share, "bt.dbf").length() > 0);
	}
}
