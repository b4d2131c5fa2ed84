package com.dorlafen.storage;

import com.dorlafen.global.CharSource;

import java.sql.SQLException;

/**
 * The chars start..end of a decoded document (a RangeSource, or another OffsetSource) read as a
 * CharSource of their own: the content of a lazily built node, parsed again on demand. Positions
 * are relative to the range's first char.
 */
public class OffsetSource implements CharSource {

	private final RangeSource	document;

	/** The range in the document's chars. */
	private final long			start, end;

	/** The next char to read, relative to start. */
	private long				pos;

	public OffsetSource(RangeSource document, long start, long end) {
		this.document = document;
		this.start = start;
		this.end = end;
	}

	/** A range of a range: start and end are relative to the outer range. */
	public OffsetSource(OffsetSource outer, long start, long end) {
		this(outer.document, outer.start + start, Math.min(outer.start + end, outer.end));
	}

	public int read(char[] buffer, int index, int size) throws SQLException {
		long left = end - start - pos;
		if (left <= 0)
			return -1;
		int n = document.readAt(start + pos, buffer, index, (int) Math.min(size, left));
		if (n > 0)
			pos += n;
		return n;
	}

	public int unread(int size) {
		int n = (int) Math.min(size, pos);
		pos -= n;
		return n;
	}

	public String getEncoding() {
		return document.getEncoding();
	}
}
