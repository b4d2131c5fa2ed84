package com.dorlafen.security;

import static org.junit.Assert.*;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

public class HttpAuthTest {

	private static int status(int port, String user, String password) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/db/t.dbf").openConnection();
		// as RemoteFile sends it for auth types 3 and 4
		c.setRequestProperty("Authorization", HttpAuth.authorization(user, password));
		c.setUseCaches(false);
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	@Test
	public void aLoopbackServerAcceptsTheBasicCredentials() throws Exception {
		assertEquals("Basic dTpwOnc=", HttpAuth.authorization("u", "p:w"));
		assertEquals("Basic Og==", HttpAuth.authorization(null, null));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpContext ctx = server.createContext("/db", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = "table".getBytes("ISO8859_1");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		ctx.setAuthenticator(new BasicAuthenticator("db") {
			public boolean checkCredentials(String user, String password) {
				return "us\u00e9r".equals(user) && "p:w".equals(password);
			}
		});
		server.start();
		try {
			int port = server.getAddress().getPort();
			assertEquals(200, status(port, "us\u00e9r", "p:w"));
			assertEquals(401, status(port, "user", "p:w"));
		} finally {
			server.stop(0);
		}
	}
}
