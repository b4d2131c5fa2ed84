package com.dorlafen.storage;

import com.dorlafen.global.CharSource;

/**
 * The chars buffer[offset..offset+length) read as a CharSource (the text a scanner sniffs, a
 * parsed string's part).
 */
public class Slice implements CharSource {

	private final char[]	buffer;

	private final int		offset;

	private final int		length;

	/** The next char to read, relative to offset. */
	private int				pos;

	public Slice(char[] buffer, int offset, int length) {
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	/** The chars start..end of this slice (relative to its first char). */
	public Slice subSlice(int start, int end) {
		return new Slice(buffer, offset + start, end - start);
	}

	public int read(char[] target, int index, int size) {
		if (pos >= length)
			return -1;
		int n = Math.min(size, length - pos);
		System.arraycopy(buffer, offset + pos, target, index, n);
		pos += n;
		return n;
	}

	public int unread(int size) {
		int n = Math.min(size, pos);
		pos -= n;
		return n;
	}
}
