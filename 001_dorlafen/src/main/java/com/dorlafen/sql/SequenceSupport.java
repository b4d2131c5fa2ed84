package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.FileManager;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.global.BaseCache;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntHashtable;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.TimeoutConfig;

import java.sql.SQLException;

/**
 * Sequences are stored one per file, with a 39-byte header at offset 0. A shared cache holds
 * loaded states by sequence name and lock markers by file key.
 */
public class SequenceSupport {
	private static transient BaseCache cache = new BaseCache(200, true);
	/**
	 * Loops until the cache yields a SequenceState. A null entry triggers a load from the file.
	 * Any other entry, such as a TimeoutConfig marker, is polled every 5 ms, and interrupts are
	 * ignored.
	 */
	protected static SequenceState loadSequence(SequenceFunction function) throws SQLException {
		while(true) {
			Object state = cache.get(function.sequenceName, 2000);
			if(state == null) {
				try {
					/* Load sequence state */
					state = new SequenceState();
					readSequenceState(function, (SequenceState) state);
					/* Push to cache */
					cache.put(function.sequenceName, state);
					return (SequenceState) state;
				} catch (SQLException e) {
					// On a failed read, the name is stored as null before rethrowing, so the next
					// call tries the load again.
					cache.put(function.sequenceName, null);
					throw e;
				}
			} else if(state instanceof SequenceState) {
				return (SequenceState) state;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}
	/**
	 * Returns true right away when the key is absent, after storing a TimeoutConfig marker in the
	 * same step. It also returns true after replacing a cached SequenceState with such a marker.
	 * While another marker is present, it waits in 5 ms steps and gives up with false once the
	 * timeout reaches zero or below.
	 */
	protected final static boolean acquireLock(BaseCache cache, String name, int timeout) {
		while(true) {
			Object current;
			synchronized(cache) {
				current = cache.get(name, timeout);
				if(current == null) {
					cache.put(name, new TimeoutConfig(timeout));
				}
			}
			if(current instanceof TimeoutConfig) {
				try {
					Thread.sleep(5);
					timeout -= 5;
				} catch (InterruptedException e) {
				}
			} else if(current == null) {
				break;
			} else if(current instanceof SequenceState) {
				cache.put(name, new TimeoutConfig(timeout));
				return true;
			}
			if(timeout > 0) {
				continue;
			}
			return false;
		}
		return true;
	}
	/**
	 * @param header - (in) The header object
	 * @return A byte array
	 * @throws SQLException
	 */
	private static byte[] encodeHeader(SequenceHeader header) throws SQLException {
		// Header layout: magic 4 bytes at 0, start 8 at 4, current 8 at 12, min 8 at 20, max 8 at
		// 28, cacheSize 2 at 36, cycle flag at 38. decodeHeader and the partial write in
		// advanceSequence rely on these same offsets.
		byte[] b = new byte[39];
		ByteCodec.writeInt(header.magic, b, 0, 4);
		ByteCodec.writeInt(header.startValue, b, 4, 8);
		ByteCodec.writeInt(header.currentValue, b, 12, 8);
		ByteCodec.writeInt(header.minValue, b, 20, 8);
		ByteCodec.writeInt(header.maxValue, b, 28, 8);
		ByteCodec.writeInt(header.cacheSize, b, 36, 2);
		if(header.cycle) {
			b[38] = (byte) 1;
		}
		return b;
	}
	/**
	 * @param header - (out) The header object
	 * @param b - A byte array
	 * @throws SQLException
	 */
	private static void decodeHeader(SequenceHeader header, byte[] b) throws SQLException {
		header.magic = ByteCodec.readInt(b, 0, 4);
		header.startValue = ByteCodec.readLong(b, 4, 8);
		header.currentValue = ByteCodec.readLong(b, 12, 8);
		header.minValue = ByteCodec.readLong(b, 20, 8);
		header.maxValue = ByteCodec.readLong(b, 28, 8);
		header.cacheSize = ByteCodec.readInt(b, 36, 2);
		// A stored cacheSize of zero or less is read back as 1.
		if(header.cacheSize <= 0) {
			header.cacheSize = 1;
		}
		// Any non-zero byte means cycle is on.
		header.cycle = b[38] != 0;
	}
	/**
	 * @param connection - (in) Current connection
	 * @param name - (in) Sequence name
	 * @return Sequence file
	 * @throws SQLException
	 */
	protected static DataSource resolveSequenceFile(AbstractConnection connection, QualifiedName name) throws SQLException {
		DataSource dir = connection.getSettings().baseDirectory;
		// When baseDirectory names a file, sequences are resolved in its parent directory.
		if(dir != null && dir.isFile()) {
			dir = dir.getParent();
		}
		return AbstractConnection.resolveFile(connection, dir, name, new String[] {"SEQ"}, false);
	}
	/**
	 * @param connection - (in) Current connection
	 * @param ifNotExists - (in) Don't throw exception if specified sequence exists
	 * @param name - (in) Sequence name
	 * @param options - (in) Sequence options
	 * @return 0 if the sequence already exists; 1 if a new sequence is created.
	 * @throws SQLException
	 */
	protected static int createSequence(AbstractConnection connection, boolean ifNotExists, QualifiedName name, IntHashtable options) throws SQLException {
		/* Create header object */
		SequenceHeader header = SequenceHeader.fromOptions(options);
		/* Resolve file location */
		DataSource seqFile = resolveSequenceFile(connection, name);
		/* Check if sequence exists */
		if(seqFile.exists()) {
			// An existing file returns 0 only when ifNotExists is set. An existing directory
			// always fails, even when ifNotExists is set.
			if(seqFile.isFile()) {
				if(ifNotExists) {
					return 0;
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("Failed to create sequence ");
					sb.append(seqFile);
					sb.append(" because it exists.");
					throw SQLState.SQLException(sb.toString(), 786710);
				}
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append("Failed to create sequence ");
				sb.append(seqFile);
				sb.append(" because there is a directory with the same name.");
				throw SQLState.SQLException(sb.toString(), 245760);
			}
		} else {
			// createSequence, dropSequence and alterSequence all build the key from the file and
			// the block size, so they contend for the same cache entry.
			String key = AbstractCachedTable.buildKeyPrefix(seqFile, connection.getBlockSize());
			try {
				if(!acquireLock(cache, key, connection.getSettings().lockTimeout)) {
					StringBuffer sb = new StringBuffer();
					sb.append("Failed to create sequence ");
					sb.append(seqFile);
					sb.append(" because it's open.");
					throw SQLState.SQLException(sb.toString(), 4097);
				}
				/* Create file */
				FileManager.createFile(seqFile, null, connection.getBlockSize(), connection.getSettings());
				/* Open file */
				PagedStorage file = FileManager.openFile(seqFile, 1, connection.getBlockSize(), new OpenOptions(0, null, null, null));
				try {
					/* Initialize header */
					byte[] bs = encodeHeader(header);
					// The full encoded header goes to offset 0 of the new file.
					file.writeBytes(0, bs);
					return 1;
				} finally {
					file.close();
					file = null;
				}
			} finally {
				cache.remove(key);
			}
		}
	}
	/**
	 * @param connection - (in) Current connection
	 * @param ifExists - (in) Don't throw exception if specified sequence doesn't exist
	 * @param name - (in) Sequence name
	 * @return 0 if the sequence doesn't exist; 1 if the sequence is dropped;
	 * @throws SQLException
	 */
	protected final static int dropSequence(AbstractConnection connection, boolean ifExists, QualifiedName name) throws SQLException {
		/* Resolve file location */
		DataSource seqFile = resolveSequenceFile(connection, name);
		/* Check if sequence exists */
		if(!seqFile.exists()) {
			// A missing sequence returns 0 only when ifExists is set.
			if(ifExists) {
				return 0;
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append("Failed to drop sequence ");
				sb.append(seqFile);
				sb.append(" because it doesn't exist.");
				throw SQLState.SQLException(sb.toString(), 212992);
			}
		} else if(!seqFile.isFile()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Failed to drop sequence ");
			sb.append(seqFile);
			sb.append(" because it is a directory, not a file.");
			throw SQLState.SQLException(sb.toString(), 212992);
		} else {
			/* Get key */
			String key = AbstractCachedTable.buildKeyPrefix(seqFile, connection.getBlockSize());
			try {
				if(!acquireLock(cache, key, connection.getSettings().lockTimeout)) {
					StringBuffer sb = new StringBuffer();
					sb.append("Failed to drop sequence ");
					sb.append(seqFile);
					sb.append(" because it's open.");
					throw SQLState.SQLException(sb.toString(), 4097);
				}
				/* Drop file */
				seqFile.delete();
				if(seqFile.exists()) {
					StringBuffer sb = new StringBuffer();
					sb.append("Failed to drop sequence ");
					sb.append(seqFile);
					sb.append(" because it can't be deleted.");
					throw SQLState.SQLException(sb.toString(), 4097);
				}
				return 1;
			} finally {
				cache.remove(key);
			}
		}
	}
	/**
	 * @param connection - (in) Current connection
	 * @param name - (in) Sequence name
	 * @param options - (in) Sequence options
	 * @return 1 if the sequence is altered.
	 * @throws SQLException
	 */
	protected static int alterSequence(AbstractConnection connection, QualifiedName name, IntHashtable options) throws SQLException {
		/* Resolve file location */
		DataSource seqFile = resolveSequenceFile(connection, name);
		// Reads, modifies and rewrites the whole header while holding the lock key.
		if(seqFile.isFile()) {
			/* Get key */
			String key = AbstractCachedTable.buildKeyPrefix(seqFile, connection.getBlockSize());
			try {
				if(!acquireLock(cache, key, connection.getSettings().lockTimeout)) {
					StringBuffer sb = new StringBuffer();
					sb.append("Failed to alter sequence ");
					sb.append(seqFile);
					sb.append(" because it's open.");
					throw SQLState.SQLException(sb.toString(), 4097);
				}
				/* Open sequence file */
				PagedStorage file = FileManager.openFile(seqFile, 1, connection.getBlockSize(), new OpenOptions(0, null, null, null));
				try {
					/* Read header */
					byte[] b = new byte[39];
					// A file shorter than 39 bytes is rejected before decoding.
					if(file.readAt(0, b) < b.length) {
						throw SQLState.SQLException("An invalid sequence file", 147456);
					}
					SequenceHeader header = new SequenceHeader();
					decodeHeader(header, b);
					SequenceHeader.applyOptions(header, options);
					/* Save header */
					b = encodeHeader(header);
					file.writeBytes(0, b);
					return 1;
				} finally {
					file.close();
					file = null;
				}
			} finally {
				cache.remove(key);
			}
		} else if(seqFile.isDirectory()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Failed to alter sequence ");
			sb.append(seqFile);
			sb.append(" because there is a directory with the same name.");
			throw SQLState.SQLException(sb.toString(), 245760);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("Failed to alter sequence ");
			sb.append(seqFile);
			sb.append(" because it doesn't exist.");
			throw SQLState.SQLException(sb.toString(), 786710);
		}
	}
	/**
	 * @param function - (in) Sequence function
	 * @param value - (out) Current sequence values
	 * @throws SQLException
	 */
	protected static void readSequenceState(SequenceFunction function, SequenceState value) throws SQLException {
		// Reads the header without taking the lock key; value.value receives the stored magic.
		if(function.sequence.isFile()) {
			/* Open sequence file */
			PagedStorage file = FileManager.openFile(function.sequence, 1, function.sessionId, new OpenOptions(0, null, null, null));
			try {
				/* Read header */
				byte[] b = new byte[39];
				if(file.readAt(0, b) < b.length) {
					throw SQLState.SQLException("An invalid sequence file", 147456);
				}
				SequenceHeader header = new SequenceHeader();
				decodeHeader(header, b);
				value.value = header.magic;
				value.current = SequenceState.fromHeader(header);
			} finally {
				file.close();
				file = null;
			}
		} else if(function.sequence.isDirectory()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Failed to get current sequence ");
			sb.append(function.sequence);
			sb.append(" because there is a directory with the same name.");
			throw SQLState.SQLException(sb.toString(), 245760);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("Failed to get current sequence ");
			sb.append(function.sequence);
			sb.append(" because it doesn't exist.");
			throw SQLState.SQLException(sb.toString(), 786710);
		}
	}
	/**
	 * @param function - (in) Sequence function
	 * @param value - (out) Current sequence values
	 * @throws SQLException
	 */
	protected static void advanceSequence(SequenceFunction function, SequenceState value) throws SQLException {
		// After applyHeader, only currentValue, 8 bytes at offset 12, is written back; the other
		// header fields stay as stored.
		if(function.sequence.isFile()) {
			/* Open sequence file */
			PagedStorage file = FileManager.openFile(function.sequence, 1, function.sessionId, new OpenOptions(0, null, null, null));
			try {
				/* Read header */
				byte[] b = new byte[39];
				if(file.readAt(0, b) < b.length) {
					throw SQLState.SQLException("An invalid sequence file", 147456);
				}
				SequenceHeader header = new SequenceHeader();
				decodeHeader(header, b);
				value.value = header.magic;
				/* Apply header */
				value.applyHeader(header);
				ByteCodec.writeInt(header.currentValue, b, 12, 8);
				file.writeRange(12, b, 12, 8);
			} finally {
				file.close();
				file = null;
			}
		} else if(function.sequence.isDirectory()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Failed to get sequence ");
			sb.append(function.sequence);
			sb.append(" because there is a directory with the same name.");
			throw SQLState.SQLException(sb.toString(), 245760);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("Failed to get sequence ");
			sb.append(function.sequence);
			sb.append(" because it doesn't exist.");
			throw SQLState.SQLException(sb.toString(), 212992);
		}
	}
}
