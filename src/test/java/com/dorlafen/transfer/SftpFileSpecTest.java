package com.dorlafen.transfer;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dorlafen.global.EvalContext;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

/** Needs org.apache.sshd:sshd-sftp (test scope): an SFTP server on 127.0.0.1. */
public class SftpFileSpecTest {

	private Path root;
	private SshServer sshd;
	private String home;

	/** The server on 127.0.0.1, serving root (with a folder db) to user/pw. */
	@Before
	public void startServer() throws Exception {
		root = Files.createTempDirectory("sftproot");
		Files.createDirectories(root.resolve("db"));
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("../hostkey.ser")));
		sshd.setPasswordAuthenticator((u, p, s) -> "user".equals(u) && "pw".equals(p));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		home = System.getProperty("user.home");
		// SftpFile trusts only hosts listed in ~/.ssh/known_hosts
		Path h = Files.createTempDirectory("home");
		Files.createDirectories(h.resolve(".ssh"));
		Files.write(h.resolve(".ssh/known_hosts"), ("[127.0.0.1]:" + sshd.getPort() + " "
				+ PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic())
				+ "\n").getBytes());
		System.setProperty("user.home", h.toString());
	}

	@After
	public void stopServer() throws Exception {
		System.setProperty("user.home", home);
		sshd.stop(true);
	}

	@Test
	public void databaseFileOnSftpServerIsReadAndWrittenBack() throws Exception {
		Files.write(root.resolve("db/t.bin"), "hello world".getBytes());
		Session s = new Session(9, ".", new Properties(), null);
		DatabaseFile dir = FileFactory.fromPath("sftp://user:pw@127.0.0.1:" + sshd.getPort() + "/db", null, s);
		assertTrue(dir.isDirectory());
		DatabaseFile f = dir.getChild("t.bin");
		assertEquals(11, f.length());
		PageContext page = FileFactory.open(f, 0, 0, s);
		byte[] b = new byte[5];
		page.seek(6);
		assertEquals(5, page.readBytes(b, 0, 5));
		assertEquals("world", new String(b));
		page.seek(0);
		page.writeBytes("HELLO".getBytes(), 0, 5);
		page.close();
		assertEquals("HELLO world", new String(Files.readAllBytes(root.resolve("db/t.bin"))));
		assertTrue(f.renameTo(dir.getChild("u.bin")));
		assertFalse(dir.getChild("t.bin").exists());
		// the same server through storage.RemoteFile (FileOpener's urls)
		FileNode r = FileOpener.open("sftp://user:pw@127.0.0.1:" + sshd.getPort() + "/db/u.bin", (EvalContext) null, s);
		assertTrue(r.isFile());
		assertEquals(11, r.length());
		AbstractLobStream lob = FileOpener.open(r, 1, 0, s);
		lob.writeBytesAt(0, "J".getBytes());
		lob.close();
		assertEquals("JELLO world", new String(Files.readAllBytes(root.resolve("db/u.bin"))));
		// an sftp DatabaseFile as FileOpener's target (an export file)
		FileOpener.prepareStream(dir.getChild("v.bin"), "v1".getBytes(), 0, s);
		assertEquals("v1", new String(Files.readAllBytes(root.resolve("db/v.bin"))));
		assertTrue(dir.getChild("v.bin").delete());
		assertTrue(dir.getChild("u.bin").delete());
		assertEquals(0, dir.list().length);
	}

	/** A DBF connection on an sftp:// folder writes its table there and reads it back. */
	@Test
	public void dbfConnectionOnAnSftpFolder() throws Exception {
		try {
			Class.forName("com.dorlafen.sql.dbf.DBFDriver");
		} catch (ClassNotFoundException e) {
			org.junit.Assume.assumeTrue("the DBF driver is not built yet", false);
		}
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:dbf:sftp://user:pw@127.0.0.1:" + sshd.getPort() + "/db");
		try {
			java.sql.Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE st (n INT, s VARCHAR(10))");
			st.executeUpdate("INSERT INTO st VALUES (1, 'one')");
			st.executeUpdate("INSERT INTO st VALUES (2, 'two')");
			java.sql.ResultSet rs = st.executeQuery("SELECT s FROM st WHERE n = 2");
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1));
			assertFalse(rs.next());
		} finally {
			c.close();
		}
		assertTrue(Files.size(root.resolve("db/st.dbf")) > 0);
	}
}
