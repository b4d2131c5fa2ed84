/*
 * Serves a string as bytes, one per char: read returns each char's low eight bits, so chars above
 * 0xFF lose their high byte, and it returns -1 once all are read.
 */
package com.dorlafen.sql.common;

import java.io.IOException;
import java.io.InputStream;

public class StringInputStream extends InputStream {
	private String source;

	private int remaining;

	private int position = 0;

	public StringInputStream(String source) {
		this.source = source;
		this.remaining = source.length();
	}

	public int read() throws IOException {
		if (remaining == 0)
			return -1;

		remaining--;

		char out = source.charAt(position++);

		return (out & 0XFF);
	}

	public int available() throws IOException {
		return remaining;
	}
}
