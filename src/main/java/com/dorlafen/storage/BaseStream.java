package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * A byte stream over a file with a cursor: sequential reads and writes at the cursor, one byte
 * of push-back, and reads and writes at absolute positions that leave the cursor alone.
 */
public abstract class BaseStream implements CommentBase, Cloneable {

	public abstract long length() throws SQLException;

	public abstract long getPosition() throws SQLException;

	public abstract void seek(long position) throws SQLException;

	/** Reads up to len bytes at the cursor; the number read (may be fewer). */
	public abstract int read(byte[] bytes, int off, int len) throws SQLException;

	/** The next byte (0-255) at the cursor, or -1 at the end. */
	public abstract int readByte() throws SQLException;

	/** Steps the cursor back over the byte last read. */
	public abstract void unreadByte() throws SQLException;

	public abstract void write(byte[] bytes, int off, int len) throws SQLException;

	public abstract void writeAt(long position, byte[] bytes, int off, int len) throws SQLException;

	public abstract int readAt(long position, byte[] bytes, int off, int len) throws SQLException;

	public abstract void setLength(long length) throws SQLException;

	/** An independent cursor over the same data. */
	public abstract Object clone();
}
