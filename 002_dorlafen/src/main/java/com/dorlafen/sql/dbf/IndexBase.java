/*
 * Base for DBF index handlers. It holds the index file handle, an optional page cache and the
 * parsed key and FOR expressions, and it turns key values into byte keys. findKey and containsKey
 * first call refreshIfChanged, which reloads a shared index that another process has changed. They
 * then build the key pair with computeKey and transformKey, pass it to the current node's insert
 * or remove, and flush the node afterwards. Subclasses supply refresh, computeKey, page numbering
 * and record navigation, while page allocation and file locking here work on files[fileIndex].
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.LobResource;
import com.dorlafen.archive.LockModes;
import com.dorlafen.expr.RecordSource;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.HitCountCache;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.KeyCodec;
import com.dorlafen.sql.SqlParser;
import com.dorlafen.util.CharScanner;

import java.sql.SQLException;

abstract class IndexBase extends KeyCodec {
	public byte[] buffer;
	public int firstPage = 0;
	public int position2 = 0;
	public int keyLength = 0;
	private static final int CACHE_SIZE = 400;
	/**
	 * Created only for non-shared indexes; while it is null every cache helper below does nothing
	 * and getCachedPage returns null.
	 */
	private HitCountCache pageCache;
	protected AbstractLobStream[] files = null;
	protected int fileIndex;
	protected boolean isShared;
	protected LobResource indexLock;
	protected String orderTag = null;
	protected short keyFlags;
	protected IndexNodeBase currentNode = null;

	/**
	 * Right-aligns data in a new array of dataOffset bytes and fills the front with fillByte;
	 * {1,2}, 4, 0 gives {0,0,1,2}, and {1,2,3,4,5}, 3 keeps only {1,2,3}.
	 */
	protected static final byte[] padLeft(byte[] data, int dataOffset, byte fillByte) {
		byte[] padded = new byte[dataOffset];
		byte[] source = data;
		int length = dataOffset;
		int copyLength = (source.length <= dataOffset) ? source.length : dataOffset;
		int padCount = length - copyLength;
		System.arraycopy(source, 0, padded, padCount, copyLength);
		for (int index = 0; index < padCount; index++)
			padded[index] = fillByte;
		return padded;
	}

	/**
	 * Left-aligns data and fills the tail, so {1,2}, 4, 0x20 gives {1,2,0x20,0x20}; longer input
	 * is cut to its first dataOffset bytes.
	 */
	protected static final byte[] padRight(byte[] data, int dataOffset, byte fillByte) {
		byte[] padded = new byte[dataOffset];
		byte[] source = data;
		int length = dataOffset;
		int copyLength = (source.length <= dataOffset) ? source.length : dataOffset;
		System.arraycopy(source, 0, padded, 0, copyLength);
		int padCount = length - copyLength;
		for (int index = 0; index < padCount; index++)
			padded[copyLength + index] = fillByte;
		return padded;
	}

	/**
	 * On each parser failure a further rewrite is tried, and rewrites accumulate so later attempts
	 * see earlier changes. If every attempt fails, the first exception is thrown, so the error
	 * describes the text as given.
	 */
	protected static Object parseExpression(String expr, String tableName) throws SQLException {
		boolean appendChar = true;
		try {
			// Rewriting happens only when the first '#' is not at position 0; then every '#'
			// becomes ' != '.
			if (expr.indexOf("#") > 0)
				expr = StringUtils.replace(expr, "#", " != ");
			return SqlParser.parseSelect(2, expr, 32, tableName);
		} catch (SQLException ex) {
			// retry with dotted keywords rewritten as plain words
			StringBuffer sb = new StringBuffer(expr.length());
			char[][] keys = {};
			for (int pos = 0; pos < expr.length(); pos++) {
				if (expr.charAt(pos) == '.' && pos < expr.length() - 2)
					for (int z = 0; z < keys.length; z++) {
						if (pos < expr.length() + 1 - keys[z].length) {
							int k;
							for (k = 1; k < keys[z].length; k++) {
								char ch = expr.charAt(pos + k);
								if (ch >= 'a' && ch <= 'z')
									ch -= ' ';
								if (ch != keys[z][k])
									break;
							}
							if (k != keys[z].length)
								continue;
							if (keys[z].length == 3) {
								if (keys[z][1] == 'T') {
									sb.append("true");
								} else
									sb.append("false");
							} else {
								sb.append(' ');
								sb.append(keys[z], 1, keys[z].length - 2);
								sb.append(' ');
							}
							pos += keys[z].length - 1;
							appendChar = false;
							break;
						}
					}
				if (appendChar)
					sb.append(expr.charAt(pos));
				appendChar = true;
			}
			expr = sb.toString();
			try {
				return SqlParser.parseSelect(2, expr, 32, tableName);
			} catch (SQLException ex0) {
				// retry with '!' as NOT and '#' as !=
				StringBuffer s = new StringBuffer(expr.length());
				for (int i = 0; i < expr.length(); i++) {
					if (expr.charAt(i) == '!') {
						// A '!' before '=' is kept so '!=' survives, and a '!' in the last
						// position is copied unchanged because appendChar stays true.
						if (i < expr.length() - 1 && expr.charAt(i + 1) != '=') {
							s.append(" NOT ");
							appendChar = false;
						}
					} else if (expr.charAt(i) == '#' && i < expr.length() - 1) {
						s.append(" != ");
						appendChar = false;
					}
					if (appendChar)
						s.append(expr.charAt(i));
					appendChar = true;
				}
				expr = s.toString();
				try {
					return SqlParser.parseSelect(2, expr, 32, tableName);
				} catch (SQLException ex2) {
					try {
						// Each fix applies only when the pattern occurs after position 0, and then
						// replaces every occurrence.
						if (expr.indexOf("=>") > 0)
							expr = StringUtils.replace(expr, "=>", ">=");
						if (expr.indexOf("=<") > 0)
							expr = StringUtils.replace(expr, "=<", "<=");
						int start = 0;
						char[] cs = expr.toCharArray();
						do {
							int a = CharScanner.indexOfAny(cs, start, new char[] {});
							int b = CharScanner.indexOfAny(cs, start, new char[] {});
							if (a >= b || b < 0)
								break;
							cs[b] = '\"';
							cs[a] = '\"';
							start = b + 1;
						} while (start < cs.length);
						expr = new String(cs);
						return SqlParser.parseSelect(2, expr, 32, tableName);
					} catch (SQLException ex3) {
						try {
							// This replacement is passed straight to the parser and not stored in
							// expr, so the next attempt works without it.
							return SqlParser.parseSelect(2, StringUtils.replace(expr, "->", "."), 32, tableName);
						} catch (SQLException ex4) {
							try {
								if (expr.indexOf(' ') < 0) {
									expr = "\"" + expr + "\"";
								}
								return SqlParser.parseSelect(2, expr, 32, tableName);
							} catch (SQLException ex5) {
								throw ex;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * isShared is tested after setIndexName has run; a shared index gets no page cache.
	 */
	protected IndexBase(AbstractLobStream[] files, int fileIndex, int firstDatalessPage,
			byte[] indexSettings, int keyLength, String ordertag, short keyFlags) throws SQLException {
		this.files = files;
		this.fileIndex = fileIndex;
		this.firstPage = firstDatalessPage;
		setIndexName((Object) indexSettings);
		this.keyLength = keyLength;
		this.orderTag = ordertag;
		this.keyFlags = keyFlags;
		if (!isShared)
			pageCache = new HitCountCache(553, CACHE_SIZE);
	}

	protected IndexNodeBase getCachedPage(int offset) {
		return (pageCache != null) ? (IndexNodeBase) pageCache.get(offset) : null;
	}

	protected void cachePage(IndexNodeBase node) {
		if (pageCache != null)
			pageCache.put(node.nodeOffset, node);
	}

	/**
	 * Evicts instead of replacing, so the next getCachedPage misses and the node is read again.
	 */
	protected void updateCache(IndexNodeBase node) {
		removePage(node.nodeOffset);
	}

	protected void removePage(int offset) {
		if (pageCache != null)
			pageCache.remove(offset);
	}

	protected void clearCache() {
		if (pageCache != null)
			pageCache.clear();
	}

	protected abstract void refresh() throws SQLException;

	protected AbstractLobStream getFile() {
		return files[fileIndex];
	}

	/**
	 * Locks one byte at offset idx only when no lock is held, oldLockMode is record locking, this
	 * is a DbfTable2 and newLockMode is 1024; other cases do nothing.
	 */
	protected void acquireLock(int oldLockMode, int newLockMode, long idx) throws SQLException {
		if (indexLock == null && LockModes.isRecordLocking(oldLockMode)) {
			AbstractLobStream aFile = null;
			if (this instanceof DbfTable2) {
				switch (newLockMode) {
				case 1024:
					try {
						aFile = getFile();
						indexLock = aFile.openSegment(null, idx, 1L, false, 0);
					} catch (SQLException ex) {
						throw SQLState.SQLException("Failed to lock " + aFile
								+ " since it has been locked by another process", 721152);
					}
				}
			}
		}
	}

	/**
	 * For shared indexes, the first 16 bytes are reread and a marker is compared: the int at bytes
	 * 8 to 11 when the node is an IndexNode3, or byte 2 for a DbfDataFile. Any other kind always
	 * counts as changed. The result is currentNode as it stands after any refresh.
	 */
	protected IndexNodeBase refreshIfChanged() throws SQLException {
		if (isShared) {
			boolean changed = true;
			if (currentNode instanceof IndexNode3) {
				// Requires this to be a DbfBaseRecord when the node is an IndexNode3; the
				// delegate's buffer is used when present, though the bytes come from this index's
				// file.
				IndexBase i = ((DbfBaseRecord) this).delegate;
				if (i == null)
					i = this;
				int n = ByteCodec.readIntBE(i.buffer, 8, 4);
				getFile().readAt(0L, i.buffer, 0, 16);
				changed = (n != ByteCodec.readIntBE(i.buffer, 8, 4));
			} else if (this instanceof DbfDataFile) {
				byte b = buffer[2];
				getFile().readAt(0L, buffer, 0, 16);
				changed = (b != buffer[2]);
			}
			if (changed) {
				// The parsed trees are saved and put back after refresh, so a reload keeps
				// expressions already parsed; the related delegate or parent is refreshed first.
				Object keyTree = expression;
				Object forTree = forExpression;
				synchronized (this) {
					if (this instanceof DbfBaseRecord || this instanceof DbfIndexFile) {
						IndexBase i = this instanceof DbfBaseRecord ? ((DbfBaseRecord) this).delegate
								: ((DbfIndexFile) this).parent;
						if (i != null)
							i.refresh();
					}
					refresh();
					expression = keyTree;
					forExpression = forTree;
				}
			}
		}
		return currentNode;
	}

	protected abstract void scanRecords(RecordSource source) throws SQLException;

	protected abstract boolean moveToRecord(boolean forward) throws SQLException;

	protected abstract int countRecords();

	protected abstract int newPageNumber() throws SQLException;

	protected abstract void seekTo(int position) throws SQLException;

	/**
	 * Rounds the length up to a multiple of pageSize and writes the page's last byte to extend the
	 * file; length 1000, pageSize 512 gives 1000 + (512 - 488) = 1024, and byte 1535 is written.
	 */
	protected synchronized int allocateNewPage(int pageSize) throws SQLException {
		int offset = (int) getFile().getLength();
		if (offset % pageSize != 0)
			offset += pageSize - offset % pageSize;
		if (offset > Integer.MAX_VALUE - pageSize)
			throw SQLState.SQLException("Index file " + getFile()
					+ " can't beyond a maximum file size of 2GB.", 786950);
		getFile().writeByteAt(offset + pageSize - 1, 0);
		return offset;
	}

	/**
	 * Start position handed to openSegment by openLock for each lock mode; an unlisted mode yields
	 * 0.
	 */
	protected long maxFileSize(int oldLockMode) {
		switch (oldLockMode) {
		case 32:
			return 2147483646L;
		case 8:
		case 256:
			return 1000000000L;
		case 512:
			return 2147483646L;
		case 2048:
			return 2147483646L;
		case 16:
			return 4294901759L;
		case 1:
			return 2147483646L;
		case 2:
			return 2147483646L;
		case 1024:
			return 1073741824L;
		case 64:
			return 2147483646L;
		case 128:
			return 2147483646L;
		case 4:
			return 1073741824L;
		}
		return 0L;
	}

	/**
	 * Length handed to openSegment; an unlisted mode yields 512.
	 */
	protected int getFieldSize(int oldLockMode) {
		switch (oldLockMode) {
		case 32:
			return 1;
		case 8:
		case 256:
			return 1;
		case 512:
			return 1;
		case 2048:
			return 1;
		case 16:
			return 1;
		case 1:
			return 1;
		case 2:
			return 1;
		case 1024:
			return 1073741823;
		case 64:
			return 1;
		case 128:
			return 1;
		case 4:
			return 1073741823;
		}
		return 512;
	}

	protected LobResource openLock(int fileSizeLimit, boolean mutex, int mode)
			throws SQLException {
		try {
			return getFile().openSegment(null, maxFileSize(fileSizeLimit),
					getFieldSize(fileSizeLimit), mutex, mode);
		} catch (SQLException ex) {
			throw SQLState.SQLException(
					"Index file " + getFile() + " has been locked by another process", 721152);
		}
	}

	/**
	 * Drops every 'FIELD->' when asked. The error names the key text while expression is still
	 * null, otherwise the FOR text, and chains the parser's exception.
	 */
	protected void parseExpressions(String aliasName, boolean removeFiledAlias) throws SQLException {
		try {
			if (expressionText != null) {
				String exp = expressionText;
				if (removeFiledAlias && exp.indexOf("FIELD->") >= 0)
					exp = StringUtils.replace(exp, "FIELD->", "");
				expression = parseExpression(exp, aliasName);
			}
			if (forText != null) {
				String exp = forText;
				if (removeFiledAlias && exp.indexOf("FIELD->") >= 0)
					exp = StringUtils.replace(exp, "FIELD->", "");
				forExpression = parseExpression(exp, aliasName);
			}
		} catch (SQLException ex) {
			SQLException sqlex = SQLState.SQLException("Can't parse index expression "
					+ ((expression == null) ? expressionText : forText), 270336);
			sqlex.setNextException(ex);
			throw sqlex;
		}
	}

	/**
	 * Inserts through node.insertKey and returns its result; flush runs in finally even when
	 * insertion throws. containsKey below removes the same way.
	 */
	protected synchronized boolean findKey(Object key, int recordId, String orderTag)
			throws SQLException {
		IndexNodeBase node = refreshIfChanged();
		try {
			byte[][] data = buildKeyPair(length, key, orderTag);
			return node.insertKey(data, recordId);
		} finally {
			node.flush();
		}
	}

	protected synchronized boolean containsKey(Object key, int recordId, String orderTag)
			throws SQLException {
		IndexNodeBase node = refreshIfChanged();
		try {
			byte[][] data = buildKeyPair(length, key, orderTag);
			return node.removeKey(data, recordId);
		} finally {
			node.flush();
		}
	}

	/**
	 * Element 0 is the computed key and element 1 its transformKey form, the same array unless
	 * overridden; errors are wrapped with the cause chained.
	 */
	protected byte[][] buildKeyPair(int dataType, Object key, String orderTag)
			throws SQLException {
		try {
			byte[][] byteArray = new byte[2][];
			byteArray[0] = computeKey(dataType, key, orderTag);
			byteArray[1] = transformKey(byteArray[0]);
			return byteArray;
		} catch (SQLException ex) {
			SQLException sqlex = SQLState.SQLException(
					"Failed to calculate index value for index expression " + expressionText, 393216);
			sqlex.setNextException(ex);
			throw sqlex;
		}
	}

	public byte[] encodeKey(Object key, String orderTag) throws SQLException {
		return computeKey(length, key, orderTag);
	}

	protected abstract byte[] computeKey(int dataType, Object key, String orderTag) throws SQLException;

	protected byte[] transformKey(byte[] key) throws SQLException {
		return key;
	}
}
