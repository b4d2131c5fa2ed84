package com.dorlafen.security;

import java.nio.charset.Charset;

/**
 * The value of an HTTP "Authorization" header for a url's user and password (RemoteFile reading
 * http(s) urls): the Basic scheme, "Basic " and the Base64 form of user ":" password in UTF-8. A
 * missing user or password counts as empty.
 */
public final class HttpAuth {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private HttpAuth() {
	}

	public static String authorization(String user, String password) {
		String pair = (user == null ? "" : user) + ':' + (password == null ? "" : password);
		return "Basic " + java.util.Base64.getEncoder().encodeToString(pair.getBytes(UTF8));
	}
}
