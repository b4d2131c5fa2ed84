package com.dorlafen.table;

import com.dorlafen.global.SQLState;
import com.dorlafen.storage.CommentBase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * The bytes of an InputStream read by position: what has been read is kept, so a position met
 * before can be read again; the stream is read on as far as a read asks.
 */
class StreamInputBuffer implements CommentBase {

	private final InputStream	stream;

	private byte[]				data	= new byte[8192];

	private int					count;

	private boolean				atEnd;

	StreamInputBuffer(InputStream stream) {
		this.stream = stream;
	}

	public synchronized int readAt(long pos, byte[] p, int off, int length) throws SQLException {
		while (!atEnd && pos + length > count)
			fill();
		if (pos >= count)
			return -1;
		int n = (int) Math.min(length, count - pos);
		System.arraycopy(data, (int) pos, p, off, n);
		return n;
	}

	private void fill() throws SQLException {
		if (count == data.length) {
			byte[] grown = new byte[data.length * 2];
			System.arraycopy(data, 0, grown, 0, count);
			data = grown;
		}
		try {
			int n = stream.read(data, count, data.length - count);
			if (n < 0)
				atEnd = true;
			else
				count += n;
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to read the stream: " + e.getMessage(), 787202);
		}
	}
}
