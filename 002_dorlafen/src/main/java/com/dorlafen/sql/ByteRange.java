/*
 * Describes a checked byte span of an asset, a start position and a size, layered on
 * IndexAccessor, with a read-only flag and an open flag that can be cleared once.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.IndexAccessor;

import java.sql.SQLException;

public class ByteRange extends IndexAccessor {

	private final long position;
	private final long size;
	private final boolean readOnly;
	private boolean open;

	public ByteRange(Object asset, long position, long size, boolean readonly) {

		super(asset);

		if (position < 0l)
			throw new IllegalArgumentException("Negative position");

		if (size < 0l)
			throw new IllegalArgumentException("Negative size");

		// Rejects spans whose end overflows a long; with position Long.MAX_VALUE and size 1 the
		// sum wraps negative.
		if (position + size < 0l)
			throw new IllegalArgumentException("Negative position + size");

		this.position = position;
		this.size = size;
		this.readOnly = readonly;
		this.open = true;

	}

	public final long getPosition() {
		return this.position;
	}

	public final long getSize() {
		return this.size;
	}

	protected synchronized void markClosed() throws SQLException {
		if (!open) {
			return;
		}
		open = false;
	}

	public final String toString() {
		return position + ":" + size;
	}
}
