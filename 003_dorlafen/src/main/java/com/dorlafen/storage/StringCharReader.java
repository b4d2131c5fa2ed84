package com.dorlafen.storage;

import com.dorlafen.global.CharSource;

import java.sql.SQLException;

/**
 * Wrapping String to give access as CharSource
 *
 *
 */
public final class StringCharReader implements CharSource {

	// --------------------------- internal data ----------------------------

	/** the characters */
	private String text;

	/** the offset to characters to read */
	private int offset;

	/** the end offset */
	private int end;

	/** the current read offset */
	private int pos;

	// ------------------------- constructor -------------------------

	public StringCharReader(String content) {
		// Covers the whole string.
		this(content, 0, content.length());
	}

	public StringCharReader(String content, int start, int len) {
		super();

		text = content;
		offset = start;
		end = start + len;
	}

	/** The chars start..end of this reader (relative to its start). */
	public StringCharReader slice(int start, int end) {
		return subReader(start, end - start);
	}

	/**
	 * Get a sub reader
	 */
	public StringCharReader subReader(int start, int len) {
		// start is relative to this reader's start. For example, offset 10 with subReader(5, 3) covers
		// string indexes 15 to 17.
		return new StringCharReader(text, offset + start, len);
	}

	// -------------------- public interface --------------------------

	public int read(char[] buffer, int index, int size) throws SQLException {
		// Returns -1 at the end, and otherwise a count that may be shorter than size.
		if (pos >= end - offset) {
			return -1;
		}

		if (pos + size > end - offset) {
			size = end - offset - pos;
		}

		text.getChars(pos + offset, pos + offset + size, buffer, index);
		pos += size;
		return size;
	}

	/**
	 * Reads at the given offset without moving the read position used by read and unread.
	 */
	public int readAt(long pos, char[] buffer, int index, int size) throws SQLException {
		int current = (int)pos;

		if (current >= end - offset) {
			return -1;
		}

		if (current + size > end - offset) {
			size = end - offset - current;
		}

		text.getChars(current + offset, current + offset + size, buffer, index);
		current += size;

		return size;
	}

	/**
	 * Moves back at most pos chars and returns how far it actually moved.
	 */
	public int unread(int size) {
		// How many can we unread ?
		// can't unread more than what we have
		int unread = pos;

		if (unread < size) {
			size = unread;
		}
		pos -= size;

		return size;
	}
	
	/**
	 * Always reports UTF-8, whatever the string holds.
	 */
	public String getEncoding() {
		return "UTF-8";
	}

	public void close() throws SQLException {
		text = null;
	}

	/**
	 * Returns -1 at the end, and otherwise the char value 0 to 65535. A new one-char array is
	 * allocated on every call.
	 */
	public int readChar() throws SQLException {
		char[] t = new char[1];
		if (read(t, 0, 1) == -1) {
			return -1;
		}

		return t[0];
	}
}
