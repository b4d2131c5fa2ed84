package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.DbConstants;

import java.sql.SQLException;

/**
 * Stream over a source file node, with a page size.
 *
 */
public abstract class BufferedStream extends StreamBase {
	private int pageSize;
	protected FileNode source = null;
	/**
	 * Level shared by flush, flushTo and open; changing it affects every stream.
	 */
	public static int defaultLevel = 6;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public FileNode getSource() {
		return source;
	}

	/**
	 * Create the stream over the given node.
	 *
	 * @param path            the full path.
	 * @param node            the source for the processing.
	 * @param version         the structure version.
	 * @param pageSize        the default page size for each block.
	 * @param state           the current state.
	 * @param inputStreamType the type of the input stream.
	 * @throws SQLException if any error.
	 */
	protected BufferedStream(String path, FileNode node, int version, int pageSize, Session state,
			int inputStreamType)
			throws SQLException {
		// node must not be null. Its full path and the state's timeout are taken once, here.
		super(path, node.getFullPath(), version, state.timeout, inputStreamType);
		setPageSize(pageSize);
		this.source = node;
	}

	/**
	 * Release the given stream, if any, with the default level and the state's options.
	 *
	 * @param s     the stream.
	 * @param state the execution state.
	 * @throws SQLException if any error.
	 */
	protected static final void flushTo(BufferedStream s, Session state) throws SQLException {
		// A null stream is ignored. The release uses the state's options, where flush passes 0.
		if (s != null)
			s.release(defaultLevel, state.timeout);
	}

	/**
	 * Release the given stream, if any, with the default level.
	 *
	 * @param s the stream.
	 * @throws SQLException if any error.
	 */
	protected static final void flush(BufferedStream s) throws SQLException {
		if (s != null)
			s.release(defaultLevel, 0);
	}

	/**
	 * Get or create a pooled source for the given file.
	 * 
	 * @param p  the pool to look up.
	 * @param fi the file to open.
	 * @return the table source.
	 * @throws SQLException if any error.
	 */
	@SuppressWarnings("resource")
	public static final PooledStatement open(final ObjectPool p, LobHandle fi) throws SQLException {
		int level;
		int inputStreamType = 4096;// 缓存类型

		level = BufferedStream.defaultLevel;
		// The pool key joins host, delimiter, user and password with '|', then adds the cache type
		// as one char. Different credentials therefore never share an entry.
		String key = fi.target.host + '|' + (char) fi.target.delimiter + '|' + fi.target.user + '|'
				+ fi.target.password + (char) inputStreamType;
		int timeout = fi.getExecutionState().timeout;
		// Waits at least 30000 ms; a 5000 ms state timeout is raised to 30000. The error message
		// still reports the unraised value.
		if (timeout < 30000) {
			timeout = 30000;
		}
		Object o = p.getOrCreateWithTimeout(key, inputStreamType, fi, level, fi.getExecutionState(), timeout);
		// The pool returns this sentinel when the wait ran out.
		if (o == DbConstants.SENTINEL_OBJECT) {
			throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
					+ fi.getExecutionState().timeout + " msecs to open a database of "
					+ fi.getFullPath() + ".", 721152);
		} else
			return (PooledStatement) o;
	}
}
