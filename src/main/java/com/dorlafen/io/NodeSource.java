package com.dorlafen.io;

import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.CommentBase;

import java.sql.SQLException;

/**
 * The bytes start..end of a stored document read as a document of their own (position 0 is the
 * byte at start): the part of a file an element occupies, parsed alone.
 */
public class NodeSource implements CommentBase {

	private final AbstractLobStream	lob;

	private final long				start, end;

	public NodeSource(AbstractLobStream lob, long start, long end) {
		this.lob = lob;
		this.start = start;
		this.end = end;
	}

	public int readAt(long pos, byte[] p, int off, int length) throws SQLException {
		long left = end - start - pos;
		if (left <= 0)
			return -1;
		return lob.readAt(start + pos, p, off, (int) Math.min(length, left));
	}
}
