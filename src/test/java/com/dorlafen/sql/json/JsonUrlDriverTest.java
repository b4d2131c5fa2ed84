package com.dorlafen.sql.json;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The JSON URL driver (type 22) over a document that a loopback HTTP server serves: the
 * document's named arrays are its tables, read with WHERE and ORDER BY. Skipped while the JSON
 * connection classes are not in the build.
 */
public class JsonUrlDriverTest {

	private static void requireClass(String name) {
		try {
			Class.forName(name);
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue(name + " is not built yet", false);
		}
	}

	@Test
	public void selectsFromADocumentServedOverHttp() throws Exception {
		requireClass("com.dorlafen.sql.json.JsonUrlDriver");
		requireClass("com.dorlafen.sql.json.JsonConnection");
		final byte[] body = ("{\"p\":[{\"a\":1,\"b\":\"x\",\"c\":{\"d\":5}},{\"a\":2,\"b\":\"y\",\"c\":{\"d\":3}},"
				+ "{\"a\":3,\"b\":\"z\",\"c\":{\"d\":4}}]}").getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/d/db.json", ex -> {
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
				ex.sendResponseHeaders(200, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		try {
			Driver driver = (Driver) Class.forName("com.dorlafen.sql.json.JsonUrlDriver").newInstance();
			Connection c = driver.connect("jdbc:json:http://127.0.0.1:" + server.getAddress().getPort()
					+ "/d/db.json", new Properties());
			try {
				ResultSet rs = c.createStatement().executeQuery("SELECT b FROM p WHERE cd > 3 ORDER BY a DESC");
				StringBuilder got = new StringBuilder();
				while (rs.next())
					got.append(rs.getString(1));
				assertEquals("zx", got.toString());
			} finally {
				c.close();
			}
		} finally {
			server.stop(0);
		}
	}
}
