/*
 * Reads and maintains a multi-tag index file. One object without a parent holds the file header:
 * block size in recordSize, a directory of tag page offsets and names, a node count and a single
 * free-page slot. openSubIndexes builds that header and then one child per directory entry, each
 * reading its own tag header with key type, key length, expression and condition text and a child
 * range. Children count pages in their header and hand allocation and freeing to the parent, and
 * moveToRecord flushes the parent before the child. computeKey encodes values as tag keys, numbers
 * as 12-byte BCD.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.d.RecordSource;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.util.ArrayShift;
import com.dorlafen.a.BigIntCodec;

import java.sql.SQLException;
import java.sql.Types;

class DbfIndexFile extends IndexBase {
	/**
	 * Size limit per block-size code; unlisted codes get 0.
	 */
	protected long maxFileSize(int blocksize) {
		switch (blocksize) {
		case 1:
		case 2:
		case 8:
		case 16:
		case 32:
		case 64:
		case 128:
		case 256:
		case 512:
		case 2048:
			return 4026531838L;
		case 4:
		case 1024:
			return 0x40000000;
		}
		return 0;
	}

	/**
	 * Unlisted block-size codes fall back to 1 << 10.
	 */
	protected int getFieldSize(int blocksize) {
		switch (blocksize) {
		case 1:
		case 2:
		case 8:
		case 16:
		case 32:
		case 64:
		case 128:
		case 256:
		case 512:
		case 2048:
			return 1;
		case 4:
		case 1024:
			return 1073741823;
		}
		return 1 << 10;
	}

	/**
	 * Tag header bytes 4..7, changed by stepCount for each page the tag takes or gives back.
	 */
	private int entryCount;

	/**
	 * Tag header bytes 248..251 and 252..255, written through the setters so the header is marked
	 * dirty.
	 */
	protected int childStart, childEnd;
	/**
	 * Block size; a child's buffer is two blocks and directory block numbers are scaled by it.
	 */
	protected int recordSize;
	/**
	 * Type of the index located at 0 of the page.
	 */
	protected int fileType;

	/**
	 * maxKeyLength comes from tag bytes 18..19 and keyOffset from 14..15; computeKey uses its
	 * count argument, not maxKeyLength.
	 */
	protected int maxKeyLength = 0;
	protected int keyOffset = 0;

	protected IndexBase parent = null;

	/**
	 * SQL type code of the key, taken from the key type byte of the tag
	 * header.
	 */
	private int dataTypeCode = -80298029;

	/**
	 * Tag directory, filled only on the header object: names and byte offsets by position.
	 */
	private byte[][] keyValues;
	private int[] pageOffsets;
	/**
	 * Pages counted per allocation in entryCount; also handed to IndexNode6.
	 */
	private int stepCount = 2;
	private boolean dirty = false;
	/**
	 * File header bytes 32..35, recomputed when a new block is allocated.
	 */
	private int nodeCount;
	static final int ROOT = 0;

	/**
	 * File header bytes 36..39; one slot, not a chain.
	 */
	private int freeHead = 0;

	private void adjustCount(int deltaCount) {
		entryCount = entryCount + deltaCount;
		ByteCodec.writeInt(entryCount, buffer, 4, 4);
		dirty = true;
	}

	protected void setChildStart(int newChildStart) {
		childStart = newChildStart;
		ByteCodec.writeInt(childStart, buffer, 248, 4);
		dirty = true;
	}

	protected void setChildEnd(int newEndPosition) {
		this.childEnd = newEndPosition;
		ByteCodec.writeInt(childEnd, buffer, 252, 4);
		dirty = true;
	}

	protected void setRecordNumber(int newRecordNumber) {
		position2 = newRecordNumber;
		// position2 keeps the byte offset but the header stores the block number, which refresh
		// multiplies back; 4096 with 512-byte blocks is stored as 8.
		ByteCodec.writeInt(position2 / recordSize, buffer, 0, 4);
		dirty = true;
	}

	/**
	 * Opens the file header (no parent) or one sub index of the file.
	 */
	protected DbfIndexFile(AbstractLobStream[] _files, int _type, int _recno, DbfIndexFile _parent, int recordSize,
			byte[] _expression, int _position2, String _table, short _orderType) throws SQLException {
		super(_files, _type, _recno, _expression, _position2, _table, _orderType);
		this.parent = _parent;
		// Must be set before refresh: a child sizes its buffer from it, while the header passes 0
		// and reads it from the file.
		this.recordSize = recordSize;
		refresh();
	}

	protected void refresh() throws SQLException {
		if (parent == null) {
			byte[] b = new byte[512];
			this.getFile().readBytesAt(firstPage, b);
			buffer = ArrayUtils.subArray(b, 0, 512);

			fileType = b[0];
			// Block size is read big-endian, unlike the other header fields.
			recordSize = ByteCodec.readIntBE(b, 20, 2);
			int subpagesCount = ByteCodec.readInt(b, 28, 2); // Count of sub
															// index page.
			nodeCount = ByteCodec.readInt(b, 32, 4);
			freeHead = ByteCodec.readInt(buffer, 36, 4);

			// Directory entries are 43 bytes starting at offset 555 when byte 0 is 0x03, else 32
			// bytes at 544: a 4-byte block number, then a NUL-terminated name of up to 33 or 11
			// bytes.
			final int unitSize = fileType == (byte) (0x03) ? 43: 32;
			// b is reused for the directory and grown only when too small, e.g. 20 entries of 32
			// bytes need 640.
			if (b.length < subpagesCount * unitSize) {
				b = new byte[subpagesCount * unitSize];
			}
			this.getFile().readBytesAt(firstPage + (fileType == (byte) (0x03) ? 555: 544), b);

			int p = 0;
			keyValues = new byte[subpagesCount][];
			pageOffsets = new int[subpagesCount];

			for (int i = 0; i < pageOffsets.length; i++) {
				int page = ByteCodec.readInt(b, p, 4);
				// Block number times block size, e.g. block 3 with 512-byte blocks is offset 1536.
				pageOffsets[i] = page * recordSize;
				keyValues[i] = ArrayUtils.copyUntil(b, p + 4, fileType == (byte) (0x03) ? 33: 11, (byte) 0);

				p += unitSize;
			}
		} else {
			buffer = new byte[recordSize * 2];

			this.getFile().readBytesAt(firstPage, buffer);
			// Tag header: 0..3 block number, 4..7 entryCount, 8 flag bits, 9 key type character.
			position2 = ByteCodec.readInt(buffer, 0, 4) * recordSize;
			entryCount = ByteCodec.readInt(buffer, 4, 4);

			if ((buffer[8] & 0x40) != 0) {
				this.type = 2;
			} else {
				this.type = 1;
			}

			// Any other character leaves dataTypeCode at its sentinel, and toBytesIndex then
			// throws for non-null keys.
			switch (buffer[9]) {
			case '+':
			case 'I':
				dataTypeCode = Types.INTEGER;
				break;

			case '@':
				dataTypeCode = Types.TIMESTAMP;
				break;

			case 'C':
				dataTypeCode = Types.VARCHAR;
				break;

			case 'D':
				dataTypeCode = Types.DATE;
				break;

			case 'N':
				dataTypeCode = Types.NUMERIC;
				break;
			}

			length = ByteCodec.readInt(buffer, 12, 2);
			keyOffset = ByteCodec.readInt(buffer, 14, 2);
			maxKeyLength = ByteCodec.readInt(buffer, 18, 2);

			// A nonzero byte 23 also forces type 2.
			if (this.type != 2 && buffer[23] != 0) {
				this.type = 2;
			}

			{
				int i = 24;
				// Expression text runs from 24 up to a NUL, at most to byte 243.
				for (; (i < 256 - 12) && (buffer[i] != 0); i++) {
				}

				if (i > 24) {
					expressionText = StringUtils.decode(buffer, 24, i - 24, orderTag);
				}

			}

			// Comment text is located at 762 - 1023 when byte 245 is 1.
			if (buffer[245] == (byte) 1) {
				int i = 762;
				for (; (i < 1024) && (buffer[i] != 0); i++) {
				}
				if (i > 762) {
					forText = StringUtils.decode(buffer, 762, i - 762, orderTag);
				}
			}

			childStart = ByteCodec.readInt(buffer, 248, 4);
			childEnd = ByteCodec.readInt(buffer, 252, 4);

			// Bit 0x08 of byte 8 sets flags[0].
			flags = new boolean[] { (buffer[8] & 8) != 0 };
			columns = new int[] { length };

			parseExpressions(orderTag, false);

			// Built last, after every field it may read is set.
			currentNode = new IndexNode6(this, stepCount, recordSize);
		}
	}

	protected int countRecords() {
		return dataTypeCode;
	}

	protected static IndexBase[] openSubIndexes(AbstractLobStream[] _files, int _type, String _table, short _orderType)
			throws SQLException {

		// recordSize 0 is a placeholder until the header reads it; each tag gets its offset, the
		// header's block size, its directory name and position i + 1.
		DbfIndexFile header = new DbfIndexFile(_files, _type, 0, null, 0, null, ROOT, _table, _orderType);
		IndexBase[] indexFiles = new IndexBase[header.pageOffsets.length];

		for (int i = 0; i < header.pageOffsets.length; i++) {
			indexFiles[i] = new DbfIndexFile(_files, _type, header.pageOffsets[i], header, header.recordSize,
					header.keyValues[i], i + 1, _table, _orderType);
		}

		return indexFiles;
	}

	protected synchronized int newPageNumber() throws SQLException {
		if (parent == null) {
			int pageNumber;
			// The header reuses its one free slot unless the file is shared, clearing it;
			// otherwise it grows by a block and sets nodeCount to the new block number plus
			// stepCount, e.g. offset 5120 with 512-byte blocks gives 12.
			if (freeHead != 0 && !isShared) {
				pageNumber = freeHead;

				freeHead = 0;
				ByteCodec.writeInt(freeHead, buffer, 36, 4);
				dirty = true;
			} else {
				pageNumber = this.allocateNewPage(recordSize);
				nodeCount = pageNumber / recordSize + stepCount;
				ByteCodec.writeInt(nodeCount, buffer, 32, 4);
				dirty = true;
			}

			return pageNumber;
		} else {
			// A tag updates its count before delegating, so entryCount changes even if the
			// parent's allocation throws.
			adjustCount(stepCount);
			return parent.newPageNumber();
		}
	}

	protected synchronized void seekTo(int pageNumber) throws SQLException {
		if (parent == null) {
			// Only the latest freed page is kept; writing is skipped when it is already the slot's
			// value.
			if (freeHead != pageNumber) {
				freeHead = pageNumber;
				ByteCodec.writeInt(freeHead, buffer, 36, 4);
				dirty = true;
			}
		} else {
			adjustCount(-stepCount);
			parent.seekTo(pageNumber);
		}
	}

	protected synchronized boolean moveToRecord(boolean checkUpdate) throws SQLException {
		boolean flushed = false;
		if (parent != null) {
			// The parent is flushed first; the result is true if either header was written.
			flushed = parent.moveToRecord(checkUpdate);
			if (isShared && checkUpdate) {
				// Shared tags bump byte 20 and write only that byte, wrapping as a Java byte.
				buffer[20] = (byte) (buffer[20] + 1);
				this.getFile().writeAt(firstPage + 20, buffer, 20, 1);
			}
		}
		if (dirty) {
			this.getFile().writeBytesAt(firstPage, buffer);
			dirty = false;
			flushed = true;
		}
		return flushed;
	}

	/**
	 * Encodes a double as the 12-byte BCD key of numeric index entries.
	 * 
	 * @param numberValue
	 *            the double value in JAVA.
	 * @return the encoded bytes.
	 */
	private static byte[] doubleToBcd(double numberValue) {
		boolean negative = numberValue < 0;
		if (negative) {
			numberValue = -numberValue;
		}
		long integerValue;
		// Splits the magnitude, e.g. 12.5 into 12 and 0.5.
		double decimalValue = numberValue % 1;
		integerValue = (long) (numberValue - decimalValue);

		// One decimal digit per byte; the integer part ends just before offset.
		byte[] everyBit = new byte[2112];
		int offset = 1024;
		int p = offset - 1;
		// Integer digits are stored right to left ending at index 1023; 12 gives [1022]=1,
		// [1023]=2.
		while (integerValue != 0 && p >= 0) {
			everyBit[p] = (byte) (integerValue % 10);
			integerValue = integerValue / 10;
			--p;
		}

		// Fraction digits fill from 1024 until the remainder is zero or the array ends; 0.5 gives
		// [1024]=5.
		for (int k = offset; decimalValue > 0 && k < everyBit.length; k++) {
			decimalValue *= 10.0;
			everyBit[k] = (byte) decimalValue;
			if (everyBit[k] >= 1) {
				decimalValue -= everyBit[k];
			}
		}

		// beginning is the first nonzero digit and exp the count of digits before the point: 12.5
		// gives exp 2, 0.05 gives exp -1, zero gives 0.
		int beginning = 0;
		for (; beginning < everyBit.length && everyBit[beginning] == 0; beginning++) {
		}
		int exp;
		if (beginning == everyBit.length) {
			exp = 0;
			beginning = 0;
		} else {
			exp = offset - beginning;
		}

		// Rounds to 20 significant digits using the 21st; the carry moves left, and if all 20 were
		// nines a leading 1 is added and exp grows.
		if (everyBit[beginning + 20] >= 5) {

			int p2 = 19;
			while (true) {
				everyBit[beginning + p2] = (byte) (everyBit[beginning + p2] + 1);
				if (everyBit[beginning + p2] >= 10) {
					everyBit[beginning + p2] = 0;
					--p2;
					if (p2 >= 0) {
						continue;
					}
				}
				if (p2 < 0) {
					--beginning;
					everyBit[beginning] = 1;
					exp++;
				}
				break;
			}
		}

		byte[] numberBytes = new byte[12];
		// Packs 20 digits two per byte into bytes 2..11.
		for (int k = 0; k < 20; k = k + 2) {
			numberBytes[2 + k / 2] = (byte) ((everyBit[beginning + k] << 4) + everyBit[beginning + k + 1]);
		}
		// 12.5 gives 0x36.
		numberBytes[0] = (byte) (0x34 + exp);

		if (negative) {
			numberBytes[1] = (byte) (0xFD);
		} else {
			int numBytes;
			// Non-negatives store (index of last nonzero digit byte + 1) * 8 + 1: 12.5 packs 0x12,
			// 0x50, giving 17; zero gives 1, so zero encodes as 0x34, 0x01, the bytes written for
			// null numbers.
			for (numBytes = 9; numBytes >= 0; --numBytes) {
				if (numberBytes[2 + numBytes] != 0) {
					break;
				}
			}
			numberBytes[1] = (byte) ((numBytes + 1) * 8 + 1);
		}

		return numberBytes;
	}

	protected void scanRecords(RecordSource records) throws SQLException {
	}

	protected byte[] computeKey(int count, Object key, String orderTag) throws SQLException {
		return toBytesIndex(this.countRecords(), key, count, orderTag);
	}

	/**
	 * Translate a java object to byte array depend on the indexed data type.
	 * 
	 * @param columnType
	 *            Type code of the indexed column.
	 * @param obj
	 *            Export object.
	 * @param maxKeyLength
	 *            . Length of the export bytes.
	 * @param orderTag
	 *            Used for the value conversion.
	 * @return
	 * @throws SQLException
	 */
	private static final byte[] toBytesIndex(int columnType, Object obj, int maxKeyLength, String orderTag)
			throws SQLException {
		// Nulls get 'F' for BIT, spaces for strings, the zero BCD prefix for numbers, and zero
		// bytes otherwise.
		if (obj == null) {
			final byte[] b = new byte[maxKeyLength];
			switch (columnType) {
			case Types.BIT:
				b[0] = (byte) ('F');
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				for (int i = 0; i < maxKeyLength; i++) {
					b[i] = ' ';
				}
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case 1112:
				b[0] = (byte) ('4');
				b[1] = (byte) (0x01);
				break;
			}

			return b;
		} else {
			switch (columnType) {
			case Types.BIT: {
				byte[] b = new byte[1];
				if (ValueConverter.toBoolean(obj)) {
					b[0] = (byte) ('T');
				} else {
					b[0] = (byte) ('F');
				}
				return b;
			}
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.SMALLINT:
			case Types.INTEGER: {
				byte[] b = new byte[maxKeyLength];
				// BIGINT is converted with toInt here, then the sign bit is flipped as in the data
				// file.
				int v = ValueConverter.toInt(obj, orderTag);
				if (v >= 0)
					v = v | (0x80000000);
				else
					v = (v & (0x7fffffff));
				ByteCodec.writeInt(v, b, 0, b.length);
				return b;
			}
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR: {
				// Cut or space-padded to maxKeyLength.
				byte[] raw = ValueConverter.toByteArray(obj, orderTag);
				if (raw.length == maxKeyLength) {
					return raw;
				}

				byte[] b = new byte[maxKeyLength];
				int rawLength;
				if (raw.length <= b.length) {
					rawLength = raw.length;
				} else {
					rawLength = b.length;
				}

				for (int i = 0; i < rawLength; i++) {
					b[i] = raw[i];
				}

				for (int i = rawLength; i < b.length; i++) {
					b[i] = ' '/* padding char */;
				}
				return b;
			}
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.NUMERIC:
			case Types.REAL:
			case 1112: {
				// Always 12 bytes, whatever maxKeyLength is.
				double data = ValueConverter.toDouble(obj, orderTag, null);
				return doubleToBcd(data);
			}
			case Types.DATE:
			case Types.TIME: {
				byte[] raw = ArrayShift.toBytes(BigIntCodec.encodeValue(ValueConverter.toBigInteger(obj, orderTag, null)));
				// reverse the byte order.
				byte[] raw2 = new byte[raw.length];
				for (int k = 0; k < raw.length; k++) {
					raw2[k] = raw[raw.length - 1 - k];
				}
				return raw2;
			}
			case Types.TIMESTAMP:{
				return DBFTable2.encodeBinary(ValueConverter.toBinary(obj, orderTag, null));
			}
			}
		}
		// Also reached when dataTypeCode stayed at its sentinel because the key type byte was not
		// recognised.
		throw SQLState.SQLException("Failed to transfer class " + obj.getClass().getName() + ": " + obj
				+ " to byte[] because data type is " + columnType + ".", 139264);
	}
}
