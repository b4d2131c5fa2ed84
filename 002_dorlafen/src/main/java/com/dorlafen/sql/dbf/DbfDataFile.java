/*
 * Keeps a single-tag B-tree key file on 1024-byte pages. A header page at firstPage holds the root
 * offset, the free-list head, key length, decimal count, fanout, expression and condition text and
 * a name; node pages hold entries of recordSize bytes. refresh loads that header into buffer and
 * derived fields. newPageNumber and seekTo pop and push free pages through buffer bytes 8..11 and
 * mark the header dirty, and moveToRecord writes it back. scanRecords bulk-builds a whole tree
 * from a RecordSource, and computeKey turns Java values into fixed-width key bytes whose byte
 * order follows value order.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.a.BigIntCodec;
import com.dorlafen.a.Bucket;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.d.RecordSource;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.sql.JdbcTypes;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

class DbfDataFile extends IndexBase {
	static final int ROOT = 0;
	
	/**
	 * Size of the header and of every node page; page numbers here are byte offsets, so free-list
	 * links must be multiples of it.
	 */
	protected static final int BLOCK_SIZE = 1024;
	/**
	 * Set in refresh to key length plus 8: a 4-byte child pointer, 4 value bytes, then the key
	 * from byte 8.
	 */
	protected int recordSize = 0;

	/**
	 * Maximum entries per node, read from header bytes 18..19; buildSortedFile sizes levels and
	 * pages from it.
	 */
	protected int fanout = 0;
	/**
	 * Read from header bytes 16..17 and passed to the decimal conversion in valueToBytes.
	 */
	protected int decimalCount = 0;

	/**
	 * Marks the key type as not yet resolved; countRecords replaces it on its first call.
	 */
	private int cachedType = -80298029;

	/**
	 * Returns the SQL type code of the key column, resolved once from the
	 * column type.
	 */
	protected int countRecords() {
		// Resolved lazily from expression, so expression must be set before the first key is
		// built; later calls reuse the cached code.
		if (cachedType == -80298029) {
			cachedType = JdbcTypes.getDataType(this.expression);
		}

		return cachedType;
	}

	/**
	 * Set whenever buffer, the in-memory header page, changes; moveToRecord writes the page out
	 * and clears it.
	 */
	private boolean dirty = false;
	/**
	 * Byte offset of the first free page, 0 when the list is empty; mirrored in buffer bytes
	 * 8..11.
	 */
	private int freeListHead = 0;

	protected synchronized int newPageNumber() throws SQLException {
		int pageNumber;
		// A shared file never reuses freed pages; it always grows by one block.
		if (freeListHead != 0 && !isShared) {
			pageNumber = freeListHead;

			// Bytes 8..11 of the freed page hold the next free page; they are read straight into
			// the header's own head slot, so the header already points past the reused page.
			this.getFile().readAt(freeListHead, buffer, 8, 4);
			freeListHead = ByteCodec.readInt(buffer, 8, 4);
			if (freeListHead != 0) {
				// A link that is not block-aligned, lies at or below the first node block, or
				// reaches past the file end cuts the list to empty; e.g. 1500 fails because 1500 %
				// 1024 = 476.
				if (freeListHead % BLOCK_SIZE != 0 || freeListHead <= BLOCK_SIZE
						|| freeListHead >= getFile().getLength()) {
					freeListHead = 0;
					ByteCodec.writeInt(freeListHead, buffer, 8, 4);
				}
			}
			dirty = true;
		} else {
			pageNumber = this.allocateNewPage(BLOCK_SIZE);
		}
		return pageNumber;
	}

	protected synchronized void seekTo(int pageNumber) throws SQLException {
		// The old head is written into the freed page as its next link before the page becomes the
		// new head, so the rest of the list stays reachable.
		this.getFile().writeAt(pageNumber, buffer, 8, 4);
		freeListHead = pageNumber;
		ByteCodec.writeInt(freeListHead, buffer, 8, 4);
		dirty = true;
	}

	protected synchronized boolean moveToRecord(boolean force) throws SQLException {
		if (isShared && force) {
			// Bumps header byte 2 and writes only that byte; the Java byte cast wraps 127 to -128.
			buffer[2] = (byte) (buffer[2] + 1);
			this.getFile().writeAt(firstPage + 2, buffer, 2, 1);
		}
		// Returns true only when the whole header page was written.
		if (dirty) {
			this.getFile().writeBytesAt(firstPage, buffer);
			dirty = false;
			return true;
		} else {
			return false;
		}
	}

	protected void scanRecords(RecordSource records) throws SQLException {
		// length is the key length read from header bytes 14..15.
		buildSortedFile(this, records, length);
	}

	private static final int writeSortedRun(Bucket[] buckets, int i, DbfDataFile thisDBF, int startPage, byte[] buffer,
			byte[] nextPage, int fanout) throws SQLException {
		// Promotes a finished page into level i. If the level already holds fanout entries they
		// are first laid out as one page whose slot after the last entry gets the pending page as
		// rightmost child; that page is written one block further on and promoted to level i+1 by
		// recursion. The return value is the last offset written, from which the caller continues.
		if (buckets[i].size() == fanout) {
			for (int k = 0; k < fanout; k++) {
				int offset = ByteCodec.readInt(buffer, 2 + (k << 1), 2);
				ArrayUtils.copy(buckets[i].get(k), 0, buffer, offset, thisDBF.recordSize);
			}
			int currentPage = startPage;
			startPage += buffer.length;
			BTreeNode.writeCount(buffer, fanout);
			int offset = ByteCodec.readInt(buffer, 2 + (fanout << 1), 2);
			ByteCodec.writeInt(currentPage, buffer, offset, 4);
			thisDBF.getFile().writeBytesAt(startPage, buffer);
			buckets[i].update(0, fanout);
			// buffer is the caller's page buffer, so the pointer slot is cleared before it is
			// reused.
			ArrayUtils.clear(buffer, offset, 4);
			ByteCodec.writeInt(startPage, nextPage, 0, 4);
			startPage = writeSortedRun(buckets, i + 1, thisDBF, startPage, buffer, nextPage, fanout);
		} else {
			// nextPage carries the page offset in its first 4 bytes into the entry added to this
			// level.
			ByteCodec.writeInt(startPage, nextPage, 0, 4);
			buckets[i].add(ByteArrays.toInt(nextPage));
		}
		return startPage;
	}

	/**
	 * Bulk-loads a new tree from records in key order, or in reverse order when flags[0] is set.
	 * Leaves come first, then each upper level from the buckets. Each entry is recordSize bytes:
	 * child pointer at 0..3, then bytes 4..7, then the key from 8.
	 */
	private static final void buildSortedFile(DbfDataFile thisDBF, RecordSource records, int keyLength)
			throws SQLException {
		int fanout = thisDBF.fanout;
		int indexLength = 1;

		// Counts tree levels as the smallest n with fanout^(n-1) >= count; e.g. fanout 10 and 250
		// records pass 10 and 100, stop at 1000, giving 3 levels and 2 upper-level buckets.
		for (int i = fanout; i < records.count(); i = i * fanout) {
			indexLength++;
		}

		Bucket[] buckets = new Bucket[indexLength - 1];

		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = new Bucket(200);
		}

		byte[] data = new byte[thisDBF.recordSize];
		byte[] nextPage = new byte[thisDBF.recordSize];
		int pagesInLevel = 0;
		// Blank node template with its entry offset table filled; copied into currentBlock to
		// start a fresh page.
		byte[] format = new byte[BLOCK_SIZE];
		BTreeNode.fillEntries(format, fanout, data.length);
		byte[] currentBlock = new byte[BLOCK_SIZE];
		System.arraycopy(format, 0, currentBlock, 0, format.length);
		// Offset of the last page written; it is advanced before each write, so the first page
		// lands at BLOCK_SIZE.
		int currentPage = 0;

		for (int i = 0; i < records.count(); i++) {
			int currentPageFanOut = fanout;
			// With more than two upper levels, while level 0 holds from fanout/2+2 to fanout
			// entries, leaves take fanout-1 entries; fanout 10 gives the range 7..10.
			if (buckets.length > 2
					&& buckets[0].size() > fanout / 2 + 1
					&& buckets[0].size() <= fanout)
				currentPageFanOut = fanout - 1;
			if (thisDBF.flags[0]) {
				records.fillKey(records.count() - 1 - i, data, 8);
				records.fillValue(records.count() - 1 - i, data, 4);
			} else {
				records.fillKey(i, data, 8);
				records.fillValue(i, data, 4);
			}
			// Leaf entries have no child, so the pointer bytes are zeroed after the value is
			// filled.
			ArrayUtils.clear(data, 0, 4);
			if (currentPageFanOut > pagesInLevel) {
				// Each entry's byte offset sits in a 2-byte table at 2 + 2*slot of the page.
				int offset = ByteCodec.readInt(currentBlock, 2 + (pagesInLevel << 1), 2);
				ArrayUtils.copy(data, 0, currentBlock, offset, data.length);
				pagesInLevel++;
			} else {
				// The record that did not fit goes to the level above: data is passed as nextPage,
				// so writeSortedRun stamps this leaf's offset into it and stores it as a separator
				// instead of in a leaf.
				currentPage += currentBlock.length;
				BTreeNode.writeCount(currentBlock, pagesInLevel);
				thisDBF.getFile().writeBytesAt(currentPage, currentBlock);

				currentPage = writeSortedRun(buckets, 0, thisDBF, currentPage, currentBlock, data, fanout);

				pagesInLevel = 0;
				ArrayUtils.clear(data, 0, 4);
			}
		}

		// The last leaf is always written, even with no entries; with no records it is the only
		// page and becomes the root.
		currentPage += currentBlock.length;
		BTreeNode.writeCount(currentBlock, pagesInLevel);
		thisDBF.getFile().writeBytesAt(currentPage, currentBlock);

		for (int levelIdx = 0; levelIdx < buckets.length; levelIdx++) {
			// Levels are written bottom-up; lastLevelPage, the last page of the level below,
			// becomes the rightmost child of this level's final page.
			int lastLevelPage = currentPage;
			System.arraycopy(format, 0, currentBlock, 0, format.length);
			pagesInLevel = 0;
			for (int k = 0; k < buckets[levelIdx].size(); k++) {
				if (fanout > pagesInLevel) {
					int offset = ByteCodec.readInt(currentBlock, 2 + (pagesInLevel << 1), 2);
					ArrayUtils.copy(buckets[levelIdx].get(k), 0, currentBlock, offset, data.length);
					pagesInLevel++;
				} else {
					int offset = ByteCodec.readInt(currentBlock, 2 + (pagesInLevel << 1), 2);
					currentPage += currentBlock.length;
					// A full page points its rightmost slot at the block written next, and k--
					// retries the entry on the following page.
					ByteCodec.writeInt(currentPage + currentBlock.length, currentBlock, offset, 4);
					BTreeNode.writeCount(currentBlock, pagesInLevel);
					thisDBF.getFile().writeBytesAt(currentPage, currentBlock);
					pagesInLevel = 0;
					k--;
				}
			}

			int offset = ByteCodec.readInt(currentBlock, 2 + (pagesInLevel << 1), 2);
			ByteCodec.writeInt(lastLevelPage, currentBlock, offset, 4);

			currentPage += currentBlock.length;
			BTreeNode.writeCount(currentBlock, pagesInLevel);
			thisDBF.getFile().writeBytesAt(currentPage, currentBlock);
			buckets[levelIdx].clear();
		}

		// The last page written is the root; the header stores it at bytes 4..7 and resets the
		// free-list slot before being written.
		ByteCodec.writeInt(currentPage, thisDBF.buffer, 4, 4);
		ByteCodec.writeInt(ROOT, thisDBF.buffer, 8, 4);
		thisDBF.getFile().writeBytesAt(thisDBF.firstPage, thisDBF.buffer);
	}

	protected DbfDataFile(AbstractLobStream[] _files, int _type, String _table, short _orderType) throws SQLException {
		super(_files, _type, 0, null, 1, _table, _orderType);

		// Everything the node code needs comes from the header page, so refresh runs before the
		// object is used.
		refresh();
	}

	protected void refresh() throws SQLException {
		buffer = new byte[BLOCK_SIZE];
		getFile().readBytesAt(firstPage, buffer);
		// Header layout: 4..7 root, 8..11 free head, 14..15 key length, 16..17 decimals, 18..19
		// fanout, expression text NUL-terminated from 22 within 256 bytes.
		position2 = ByteCodec.readInt(buffer, 4, 4);
		freeListHead = ByteCodec.readInt(buffer, 8, 4);
		length = ByteCodec.readInt(buffer, 14, 2);
		recordSize = length + 8;
		decimalCount = ByteCodec.readInt(buffer, 16, 2);
		fanout = ByteCodec.readInt(buffer, 18, 2);
		int i = 22;

		for (; (i < 256 + 22) && (buffer[i] != 0); i++) {
		}

		if (i > 22) {
			expressionText = StringUtils.decode(buffer, 22, i - 22, orderTag);
		}
		// Byte 278 (256 + 22); bit 0 selects type 2.
		if ((buffer[256 + 22] & 0x01) != 0) {
			this.type = 2;
		} else {
			this.type = 1;
		}

		// Bit 0 of byte 280; buildSortedFile reads flags[0] to load records in reverse.
		flags = new boolean[] { (buffer[282 - 2] & 1) != 0 };
		columns = new int[] { length };
		i = 256 + 22 + 4;

		for (; (i < 256 + 22 + 4 + 256) && (buffer[i] != 0); i++) {
		}

		// i beyond 282 means the condition text at 282 is not empty.
		if (i > 282) {
			forText = StringUtils.decode(buffer, 282, i - 282, orderTag);
		}
		this.setIndexName(ArrayUtils.copyUntil(buffer, 282 + 256, 12, (byte) (0)));

		// Runs after the texts are decoded, so it parses this header's values.
		parseExpressions(orderTag, false);
		this.currentNode = new BTreeNode(this);
	}

	protected byte[] computeKey(int count, Object key, String orderTag) throws SQLException {
		// count is the key width; integer, boolean and double keys ignore it.
		return valueToBytes(this.countRecords(), key, count, decimalCount, orderTag);
	}

	private static final byte[] valueToBytes(int columnType, Object value, int length, int decimalCount,
			String orderTag) throws SQLException {
		// Null keys are all spaces for string and binary types and all '0' for date and time
		// types; other types stay zero bytes.
		if (value == null) {
			final byte[] b = new byte[length];
			switch (columnType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				for (int k = 0; k < length; k++)
					b[k] = ' ';
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				for (int k = 0; k < length; k++)
					b[k] = '0';
			}
			return b;
		} else
			switch (columnType) {
			case Types.BIT: {
				byte[] b = new byte[1];
				if (ValueConverter.toBoolean(value)) {
					b[0] = (byte) ('T');
				} else {
					b[0] = (byte) ('F');
				}
				return b;
			}
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.INTEGER: {
				int v = ValueConverter.toInt(value, orderTag);
				// Flipping the sign bit makes unsigned byte order match signed order: -1 becomes
				// 0x7FFFFFFF, 0 becomes 0x80000000, 5 becomes 0x80000005.
				if (v >= 0)
					v = v | (0x80000000);
				else
					v = (v & (0x7fffffff));
				byte[] b = ByteCodec.intToBytes(v);
				return b;
			}
			case Types.BIGINT:
			case 1112: {
				long v = value instanceof LongWrapper ? ((LongWrapper) value).getValue()
						: (long) (ValueConverter.toDouble(value, orderTag, null) * 10000.0);
				if (v >= 0L)
					v = v | 0x8000000000000000L;
				else
					v = v & 0x7fffffffffffffffL;
				return ByteCodec.longToBytes(v);
			}
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR: {
				byte[] raw = ValueConverter.toByteArray(value, orderTag);
				// Other lengths are cut or right-padded with spaces, e.g. "AB" at length 4 becomes
				// "AB" plus two spaces.
				if (raw.length == length)
					return raw;
				byte[] b = new byte[length];
				int rawLength;
				if (raw.length <= b.length)
					rawLength = raw.length;
				else
					rawLength = b.length;

				for (int k = 0; k < rawLength; k++)
					b[k] = raw[k];
				for (int k = rawLength; k < b.length; k++)
					b[k] = ' ';
				return b;
			}
			case Types.DECIMAL:
			case Types.NUMERIC: {
				BigDecimal v = ValueConverter.toDecimal(value, decimalCount, orderTag);
				byte[] b = StringUtils.encode(v.toString(), orderTag);
				boolean negative = (b[0] == '-');
				if (negative) {
					b = ArrayUtils.subArray(b, 1, b.length - 1);
					// negative values: digits are mapped below '0' in reversed order
					for (int k = 0; k < b.length; k++) {
						byte c;
						switch (b[k]) {
						case '0':
							c = 44;
							break;
						case '1':
							c = 43;
							break;
						case '2':
							c = 42;
							break;
						case '3':
							c = 41;
							break;
						case '4':
							c = 40;
							break;
						case '5':
							c = 39;
							break;
						case '6':
							c = 38;
							break;
						case '7':
							c = 37;
							break;
						case '8':
							c = 36;
							break;
						case '9':
							c = 35;
							break;
						default:
							c = b[k];
							break;
						}
						b[k] = c;
					}
				}
				byte[] s;
				// Left padding aligns digits by place value; negatives pad with 44, the byte '0'
				// maps to, e.g. 7 at length 4 gives 0007.
				if (b.length == length) {
					s = b;
				} else if (b.length < length) {
					s = new byte[length];
					int leadingZeros = s.length - b.length;
					final byte leadingZero = (byte) (negative ? 44 : '0');
					for (int k = 0; k < leadingZeros; k++)
						s[k] = leadingZero;
					for (int k = 0; k < b.length; k++) {
						s[k + leadingZeros] = b[k];
					}
				} else {
					throw SQLState
							.SQLException(
									"Overflow Error: Can't set a numeric value in NTX index file!", 139264);
				}
				return s;
			}
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE: {
				byte[] b = ArrayShift.toBytes(ValueConverter.toDouble(value, orderTag, null));

				// Same sign-bit rule as integers: a clear top bit in b[0] is set, a set one
				// inverts every byte so larger negative magnitudes sort lower.
				if ((b[0] & 0x80) == 0) {
					b[0] = (byte) (b[0] | 0x80);
				} else {
					for (int k = 0; k < b.length; k++) {
						b[k] = (byte) (b[k] ^ 0xFF);
					}
				}
				return b;
			}
			case Types.DATE: {
				return BigIntCodec.encode(ValueConverter.toBigInteger(value, orderTag, null));
			}
			case Types.TIME:
			case Types.TIMESTAMP: {
				return BigIntCodec.encode(ValueConverter.toBigInteger(value, orderTag, null));
			}
			}
		// Reached for non-null values of any type code not listed above.
		throw SQLState.SQLException("Failed to transfer class " + value.getClass().getName() + ": " + value
				+ " to byte[] because data type is " + columnType + ".", 139264);
	}
}
