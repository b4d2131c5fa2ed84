package com.dorlafen.sql;

import java.util.Properties;

/**
 * Connection URLs have the form <code>jdbc:&lt;product&gt;:&lt;path&gt;[?name=value[&amp;name=value...]]</code>,
 * for example "jdbc:dbf:/data/sales?charSet=Cp1252". The product word is the sub-protocol; it
 * selects the driver type. Parameters after '?' become connection properties and override the
 * properties given to connect.
 */
public final class UrlParser {

	/**
	 * Property that keeps the sub-protocol of the URL a connection was opened with.
	 */
	public static final String SUBPROTOCOL = "dorlafen.jdbc.subprotocol";

	/**
	 * Sub-protocol of each driver type, indexed by type; null where no driver of that type exists.
	 * Both drivers of a product (the registered one and its embedded variant) share the word.
	 */
	private static final String[] subprotocols = new String[23];

	static {
		subprotocols[1] = subprotocols[2] = "dbf";
		subprotocols[5] = subprotocols[6] = "text";
		subprotocols[9] = subprotocols[10] = "access";
		subprotocols[21] = subprotocols[22] = "json";
	}

	private UrlParser() {
	}

	/**
	 * Gives "jdbc:dbf:" for driver types 1 and 2, or null for a type without a driver.
	 */
	public static String getPrefix(int type) {
		if (type < 0 || type >= subprotocols.length || subprotocols[type] == null)
			return null;
		return "jdbc:" + subprotocols[type] + ":";
	}

	/**
	 * True when url starts with the prefix of driver type, ignoring case.
	 */
	public static boolean hasPrefixAt(int type, String url) {
		String prefix = getPrefix(type);
		return prefix != null && url != null
				&& url.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * The driver type whose sub-protocol is the given word (the first of the pair), or 0 when the
	 * word is null or names no driver.
	 */
	public static int parseSubprotocol(String subprotocol) {
		if (subprotocol != null)
			for (int i = 0; i < subprotocols.length; i++)
				if (subprotocol.equalsIgnoreCase(subprotocols[i]))
					return i;
		return 0;
	}

	/**
	 * Moves the parameters after '?' into props, records the sub-protocol under
	 * {@link #SUBPROTOCOL} and returns the path: the text between the second ':' and the '?'. For
	 * "jdbc:dbf:/data?charSet=Cp1252" props gets charSet=Cp1252 and the result is "/data". A
	 * parameter without '=' is set to "true"; an empty one is skipped.
	 */
	public static String resolveProperty(Properties props, String url) {
		String rest = url;
		int q = rest.indexOf('?');
		if (q >= 0) {
			String query = rest.substring(q + 1);
			rest = rest.substring(0, q);
			int start = 0;
			while (start <= query.length()) {
				int end = query.indexOf('&', start);
				if (end < 0)
					end = query.length();
				String param = query.substring(start, end);
				if (param.length() > 0) {
					int eq = param.indexOf('=');
					if (eq < 0)
						props.setProperty(param, "true");
					else
						props.setProperty(param.substring(0, eq), param.substring(eq + 1));
				}
				start = end + 1;
			}
		}
		if (rest.regionMatches(true, 0, "jdbc:", 0, 5)) {
			int colon = rest.indexOf(':', 5);
			if (colon > 0) {
				props.setProperty(SUBPROTOCOL, rest.substring(5, colon));
				rest = rest.substring(colon + 1);
			}
		}
		return rest;
	}

	/**
	 * The URL of the connection without its parameters: the prefix of type followed by path. A type
	 * without a prefix keeps url up to its parameters.
	 */
	public static String buildUrl(int type, String url, Properties props, String path) {
		String prefix = getPrefix(type);
		if (prefix == null) {
			int q = url.indexOf('?');
			return q < 0 ? url : url.substring(0, q);
		}
		return prefix + path;
	}
}
