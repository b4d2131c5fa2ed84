package com.dorlafen.sql.text;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.dorlafen.global.EvalContext;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * A CSV table (006 CsvTextTable) whose file lies on a server (storage.RemoteFile): read over
 * http:// from the JDK's HttpServer, and changed and sent back over ftp:// to Debian's
 * python3-pyftpdlib (skipped when that package is missing), both on 127.0.0.1.
 */
public class RemoteCsvTableTest {

	private static final String CSV = "id,name\n1,Smith\n2,Jones\n";

	private static Session session() {
		Session s = new Session(0, null, new java.util.Properties(), null);
		s.charset = "UTF-8";
		return s;
	}

	private static CsvTextTable open(FileNode f, Session s) throws SQLException {
		CsvOptions o = new CsvOptions();
		o.separators = new String[] { "," };
		o.quoteChar = "\"";
		o.lineSeparator = "\n";
		o.defaultColumnCount = 1;
		AbstractLobStream stream = FileOpener.open(f, 2, 0, s);
		return new CsvTextTable(stream, f, new ColumnList(null, new TextFormat(o), true), null, 2, 0, s, false);
	}

	private static byte[] record(CsvTextTable t, long row) throws SQLException {
		ColumnList meta = t.tableInfo;
		byte[] rec = new byte[meta.recordLength];
		assertEquals(rec.length, t.readAt(meta.headerLength + (row - 1) * meta.recordLength, rec, 0, rec.length));
		return rec;
	}

	private static String name(CsvTextTable t, long row) throws SQLException {
		FixedWidthColumn c = t.tableInfo.columns[1];
		Object v = FixedWidthColumn.decodeValue(record(t, row), c.offset, c.getLength(), c, 32, "UTF-8");
		return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : (String) v;
	}

	@Test
	public void csvTableIsReadOverHttp() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] body = CSV.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			Session s = session();
			FileNode f = FileOpener.open("http://127.0.0.1:" + server.getAddress().getPort() + "/d/t.csv",
					(EvalContext) null, s);
			CsvTextTable t = open(f, s);
			assertEquals(2, t.tableInfo.columns.length);
			assertEquals("Smith", name(t, 1));
			assertEquals("Jones", name(t, 2));
			t.close();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void csvTableIsWrittenBackOverFtp() throws Exception {
		assumeTrue(new File("/usr/lib/python3/dist-packages/pyftpdlib").isDirectory());
		File dir = Files.createTempDirectory("rcsv").toFile();
		Files.write(new File(dir, "t.csv").toPath(), CSV.getBytes(StandardCharsets.UTF_8));
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Process ftpd = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p",
				String.valueOf(port), "-w", "-d", dir.getPath(), "-u", "usr", "-P", "pw").redirectErrorStream(true)
				.redirectOutput(new File(dir.getParentFile(), dir.getName() + ".log")).start();
		try {
			for (int i = 0; i < 100; i++) {
				try {
					new Socket("127.0.0.1", port).close();
					break;
				} catch (java.io.IOException e) {
					Thread.sleep(100);
				}
			}
			Session s = session();
			FileNode f = FileOpener.open("ftp://usr:pw@127.0.0.1:" + port + "/t.csv", (EvalContext) null, s);
			CsvTextTable t = open(f, s);
			FixedWidthColumn c = t.tableInfo.columns[1];
			byte[] rec = record(t, 1);
			FixedWidthColumn.writeValue(rec, c.offset, c.getLength(), c, "Li", "UTF-8");
			t.writeAt(t.tableInfo.headerLength, rec, 0, rec.length);
			t.close();
			String text = new String(Files.readAllBytes(new File(dir, "t.csv").toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.startsWith("id,name\n1,Li\n"));
			assertTrue(text, text.endsWith("2,Jones\n"));
		} finally {
			ftpd.destroy();
			ftpd.waitFor();
		}
	}
}
