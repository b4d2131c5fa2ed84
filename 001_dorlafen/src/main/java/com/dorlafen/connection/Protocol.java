/*
 * Holds the protocol constants: handshake header and version bytes, message types,
 * secure-transport flags, request codes, and server type ids with their names. It also has helpers
 * that parse a server type name and test the secure flag.
 */
package com.dorlafen.connection;

public class Protocol {

	/**
	 * Encoded with the platform default charset, so both ends must encode these strings alike for
	 * the handshake comparison to match.
	 */
	public static final byte[] VERSION_BYTES = "v6.0".getBytes();

	public static final byte[] HEADER_BYTES = "Dorlafen Message Connection".getBytes();

	public static final int TYPE_REQUEST = 0x0101;

	public static final int TYPE_RESPONSE = 0x0102;

	public static final int TYPE_ERROR = 0x0103;

	public static final int TYPE_PING = 0x0108;

	public static final int TYPE_CLOSE = 0x0109;

	private static final int FLAG_SECURE_BASE = 0x01000000;

	public static final int FLAG_SECURE_TCP = FLAG_SECURE_BASE | 0x01;

	public static final int FLAG_SECURE_UDP = FLAG_SECURE_BASE | 0x02;

	public static final int FLAG_SECURE_HTTP = FLAG_SECURE_BASE | 0x03;

	public static final int FLAG_SECURE_RMI = FLAG_SECURE_BASE | 0x11;

	public static final int FLAG_SECURE_FILE = FLAG_SECURE_BASE | 0x12;

	public static final int FLAG_SECURE_PROXY = FLAG_SECURE_BASE | 0x13;

	public static final int CODE_LOGIN = 0x0301;

	public static final int CODE_QUERY = 0x0401;

	public static final int CODE_UPDATE = 0x0402;

	public static final int CODE_COMMIT = 0x0403;

	public static final int CODE_ROLLBACK = 0x0404;

	/**
	 * The index of each name is its type id and matches the TYPE_* constants below, e.g.
	 * HTTPServer sits at 4 = TYPE_HTTP_SERVER.
	 */
	public static final String[] SERVER_TYPE_NAMES = { "", "TCPServer", "UDPServer", "RMIServer", "HTTPServer",
			"FileProxy" };

	public static final int TYPE_NONE = 0;

	public static final int TYPE_TCP_SERVER = 1;

	public static final int TYPE_UDP_SERVER = 2;

	public static final int TYPE_RMI_SERVER = 3;

	public static final int TYPE_HTTP_SERVER = 4;

	public static final int TYPE_FILE_PROXY = 5;

	public static final int TYPE_TCP_CLIENT = -1;

	/**
	 * Trims the name and matches it ignoring case, so " tcpserver " gives 1. "TCPCLIENT" in any
	 * case gives TYPE_TCP_CLIENT, and null or an unknown name gives TYPE_NONE.
	 */
	public static final int parseServerType(String serverType) {
		if (serverType != null) {
			serverType = serverType.trim();
			for (int i = 0; i < SERVER_TYPE_NAMES.length; i++) {
				if (SERVER_TYPE_NAMES[i].equalsIgnoreCase(serverType)) {
					return i;
				}
			}
		}

		if ("TCPCLIENT".equalsIgnoreCase(serverType)) {
			return TYPE_TCP_CLIENT;
		}

		return TYPE_NONE;
	}

	/**
	 * Do the flags have the secure bit set?
	 *
	 * @param flags
	 *            The message flags.
	 * @return <TT>boolean</TT> indicating whether the secure bit is set.
	 */
	public static boolean isSecure(int flags) {
		// Each FLAG_SECURE_* value contains this base bit, e.g. FLAG_SECURE_UDP is 0x01000002.
		return (flags & FLAG_SECURE_BASE) != 0;
	}

}
