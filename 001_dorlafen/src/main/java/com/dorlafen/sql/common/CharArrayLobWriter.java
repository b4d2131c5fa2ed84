/*
 * Buffers written characters in memory and, on close, passes them all to the sink from position 1.
 * A sink SQLException becomes an IllegalStateException, because this close() may not throw checked
 * exceptions.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.LobSink;

import java.io.CharArrayWriter;
import java.sql.SQLException;

public class CharArrayLobWriter extends CharArrayWriter {
	LobSink sink;

	public CharArrayLobWriter(LobSink sink) {
		this.sink = sink;
	}

	public void close() {
		super.close();

		if (sink != null) {
			try {
				sink.fillChars(1, toCharArray());
			} catch (SQLException e) {
				throw new IllegalStateException("Could not store characters in the sink", e);
			}
		}
	}
}
