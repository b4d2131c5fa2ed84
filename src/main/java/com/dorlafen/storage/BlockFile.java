package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Scratch storage a table builds for itself while it is open (TextTable keeps the field offsets
 * of each row there): a temporary file read and written through a cache of its blocks.
 */
public final class BlockFile {

	/** Bytes of a cached block (the block size FileOpener opens files with). */
	private static final int BLOCK_SIZE = 2048;

	private BlockFile() {
	}

	/**
	 * A new, empty store in a temporary file of the session (FileOpener.createTempFile: deleted when
	 * the JVM ends), of which about cacheSize bytes are kept in memory.
	 */
	public static AbstractLobStream create(Session session, int cacheSize) throws SQLException {
		FileNode file = FileOpener.createTempFile("Tabulo", session);
		AbstractLobStream store = FileOpener.open(file, 3, 0, session, BLOCK_SIZE);
		return new BlockCacheStore(store, BLOCK_SIZE, Math.max(1, cacheSize / BLOCK_SIZE));
	}
}
