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
import org.junit.Test;

import com.dorlafen.global.EvalContext;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

/** Needs org.apache.sshd:sshd-sftp (test scope): an SFTP server on 127.0.0.1. */
public class SftpFileSpecTest {

	@Test
	public void databaseFileOnSftpServerIsReadAndWrittenBack() throws Exception {
		Path root = Files.createTempDirectory("sftproot");
		Files.createDirectories(root.resolve("db"));
		Files.write(root.resolve("db/t.bin"), "hello world".getBytes());
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("../hostkey.ser")));
		sshd.setPasswordAuthenticator((u, p, s) -> "user".equals(u) && "pw".equals(p));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		String home = System.getProperty("user.home");
		try {
			// SftpFile trusts only hosts listed in ~/.ssh/known_hosts
			Path h = Files.createTempDirectory("home");
			Files.createDirectories(h.resolve(".ssh"));
			Files.write(h.resolve(".ssh/known_hosts"), ("[127.0.0.1]:" + sshd.getPort() + " "
					+ PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic())
					+ "\n").getBytes());
			System.setProperty("user.home", h.toString());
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
		} finally {
			System.setProperty("user.home", home);
			sshd.stop(true);
		}
	}
}
