package com.dorlafen.sql;

import com.dorlafen.transfer.PageContext;
import com.dorlafen.transfer.RangeSet;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A long value read straight from its file: the bytes of the ranges of a RangeSet, one after the
 * other, read when asked for rather than copied into memory first.
 */
public class LongValueStream extends InputStream {

	private final PageContext file;

	private final RangeSet ranges;

	/** The range being read and the offset in it. */
	private int range;

	private int offset;

	private long remaining;

	private long mark;

	public LongValueStream(PageContext file, RangeSet ranges) {
		this.file = file;
		this.ranges = ranges;
		this.remaining = ranges.getTotalLength();
	}

	/** The length of the whole value. */
	public long length() {
		return ranges.getTotalLength();
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int done = 0;
		while (done < len && range < ranges.size()) {
			int left = ranges.getLength(range) - offset;
			if (left <= 0) {
				range++;
				offset = 0;
				continue;
			}
			int n = Math.min(left, len - done);
			int got;
			try {
				got = file.read(ranges.getPosition(range) + offset, b, off + done, n);
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			}
			if (got <= 0)
				throw new IOException("Unexpected end of " + file + " in a long value");
			offset += got;
			done += got;
			remaining -= got;
		}
		return done == 0 ? -1 : done;
	}

	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n && range < ranges.size()) {
			int left = ranges.getLength(range) - offset;
			long step = Math.min(left, n - skipped);
			offset += (int) step;
			skipped += step;
			remaining -= step;
			if (offset >= ranges.getLength(range)) {
				range++;
				offset = 0;
			}
		}
		return skipped;
	}

	public int available() {
		return (int) Math.min(remaining, Integer.MAX_VALUE);
	}

	public boolean markSupported() {
		return true;
	}

	public synchronized void mark(int readlimit) {
		mark = ranges.getTotalLength() - remaining;
	}

	/** Goes back to the mark (the start when none was set). */
	public synchronized void reset() throws IOException {
		range = 0;
		offset = 0;
		remaining = ranges.getTotalLength();
		skip(mark);
	}
}
