package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.d.RecordSource;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.Clock;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.sql.JdbcTypes;

import java.sql.SQLException;
import java.util.Date;

/**
 * Index file whose header is read from a 1024 byte block.
 */
class DbfIndexFile2 extends IndexBase {
	/**
	 * Byte 0 of the header must hold one of these two markers, and byte 0x200 must repeat it, or
	 * refresh() rejects the file.
	 */
	static final byte DBASE_III_MARKER = (byte)0x52;
	static final byte FOXPRO_MARKER = (byte)0x81;
	protected byte fileVersion;
	static final int NO_VALUE = -1;
	protected int blockSize = 1024;

	private int decimalCount; // number of decimal places

	protected int keyCount = 0;

	protected int entryCount = 0;

	private byte[] collationTable;
	/**
	 * This is a sentinel meaning the header gave no key type; countRecords() then derives the type
	 * from the expression.
	 */
	private int dataType = -80298029;
	private boolean dirty = false;
	private int freeRecord = 0;
	private int blockEnd = 0;

	/**
	 * Returns the limit for the given key type.
	 */
	protected long maxFileSize(int dataType) {
		// Key types not listed here return 0.
		switch (dataType) {
			case 1:
			case 2:
			case 32:
			case 128:
			case 2048:
				return 2147483646;
			case 4:
			case 64:
			case 512:
			case 1024:
				return 1073741824;
			case 8:
			case 16:
			case 256:
				return 999999999;
			default:
				return 0;
		}
	}

	/**
	 * Returns the field size for the given key type.
	 */
	protected int getFieldSize(int dataType) {
		switch (dataType) {
			case 1:
			case 2:
			case 32:
			case 128:
			case 2048:
				return 1;
			case 4:
			case 64:
			case 512:
			case 1024:
				return 0x3fffffff;
			case 8:
			case 16:
			case 256:
				return 2;
			default:
				return 1024;
		}
	}

	/**
	 * Returns the key data type, derived from the expression when the header
	 * did not set it.
	 * 
	 * @return
	 */
	protected int countRecords() {
		// The type is resolved once, on first use, and cached in dataType.
		if (dataType == -80298029)
			dataType = JdbcTypes.getDataType(expression);
		return dataType;
	}

	/**
	 * Returns the position of a new block, taken from the free list or
	 * allocated at the end of the file.
	 * 
	 * @return int
	 * @throws SQLException
	 */
	protected synchronized int newPageNumber() throws SQLException {
		int newBlock;
		// A shared file never reuses the free block and always appends, so concurrent users never
		// hand out the same free block.
		if (freeRecord == NO_VALUE || isShared) {
			// block at end of file
			newBlock = allocateNewPage(blockSize);
			blockEnd = newBlock + blockSize;
			// next begin new block location
			ByteCodec.writeInt(blockEnd, buffer, 8, 4);
			// index must be saved back to disk
			dirty = true;
		} else {
			// block is next free block/record
			newBlock = freeRecord;
			// Only one free block is tracked, so taking it leaves the list empty.
			freeRecord = NO_VALUE;
			ByteCodec.writeInt(freeRecord, buffer, 4, 4);
			dirty = true;
		}
		return newBlock;
	}

	/**
	 * Sets the head of the free block list and marks the header dirty when it
	 * changes.
	 */
	protected synchronized void seekTo(int node) {
		if (freeRecord != node) {
			freeRecord = node;
			ByteCodec.writeInt(freeRecord, buffer, 4, 4);
			// Update the index block
			dirty = true;
		}
	}

	/**
	 * Writes the header back when it changed; returns whether it was written.
	 */
	protected synchronized boolean moveToRecord(boolean isWrite)
			throws SQLException {
		// On a shared dBASE III file, the two header bytes at 0xa are written back on every write,
		// even when the header is not dirty.
		if (isShared && isWrite && fileVersion == DBASE_III_MARKER) {
			int b = ByteCodec.readInt(buffer, 0xa, 2) + 1;
			ByteCodec.writeInt(b, buffer, 0xa, 2);
			getFile().writeAt(firstPage + 0xa, buffer, 0xa, 2);
		}
		if (dirty) {
			// write current index
			getFile().writeBytesAt(firstPage, buffer);
			dirty = false;
			return true;
		}
		return false;
	}

	protected void scanRecords(RecordSource rows) throws SQLException {
		((IndexNode2) refreshIfChanged()).rebuildFrom(rows);
	}

	protected DbfIndexFile2(AbstractLobStream[] files, int id, int open_for,
			IndexBase parent, byte[] prefix, int prefixLen, String encoding,
			short hash) throws SQLException {
		super(files, id, open_for, prefix, prefixLen, encoding, hash);
		refresh();
	}

	/**
	 * Reads the index header
	 * 
	 * @throws SQLException
	 */
	protected void refresh() throws SQLException {
		int st, ln;
		buffer = new byte[0x400];
		getFile().readBytesAt(firstPage, buffer);

		fileVersion = buffer[0x0];
		// The marker byte at 0x200 must repeat byte 0 as a consistency check.
		if (buffer[0x200] != fileVersion)
			throw SQLState.SQLException("Unknown index file version",
					786691);

		switch (fileVersion) {
			case DBASE_III_MARKER:
			case FOXPRO_MARKER:
				if ((buffer[0x01] & 0x01) != 0)
					type = 2;
				else
					type = 1;
				int dbfColType;
				if (fileVersion == DBASE_III_MARKER)
					dbfColType = 0x04;
				else
					dbfColType = 0x14;
				// An unlisted type letter leaves dataType unchanged, so a sentinel value makes the
				// type come from the expression later.
				switch (buffer[dbfColType]) {
					// CHAR
					case 'C':
						dataType = 12;
						break;
					// DATE
					case 'D':
						dataType = 91;
						break;
					// INTEGER
					case 'I':
						dataType = 4;
						break;
					// LOGICAL
					case 'L':
						dataType = -7;
						break;
					// NUMERIC
					case 'N':
						dataType = 2;
						break;
				}
				if (fileVersion == DBASE_III_MARKER) {
					length = ByteCodec.readInt(buffer, 0x02, 1);
					if (dataType == 2)
						decimalCount = ByteCodec.readInt(buffer, 0x03, 1);

					blockSize = ByteCodec.readInt(buffer, 0x08, 2);
					ln = ByteCodec.readInt(buffer, 0x10, 4);
					position2 = blockSize * ln;
					// next begin empty node
					freeRecord = ByteCodec.readInt(buffer, 0x04, 4) * blockSize;
					if (freeRecord == 0)
						freeRecord = NO_VALUE;
					entryCount = ByteCodec.readInt(buffer, 0x18, 4);
					blockEnd = ByteCodec.readInt(buffer, 0x04, 4) * blockSize;
					int fileSize = (int) getFile().getLength();
					// An end position that is zero or more than one block away from the file size
					// is snapped down to a block multiple: a 5000 byte file with 1024 byte blocks
					// gives 4096.
					if ((blockEnd == 0) || (blockEnd > fileSize + blockSize)
							|| (blockEnd < fileSize - blockSize))
						blockEnd = (fileSize / blockSize) * blockSize;

					// index expression string
					for (st = 0x52; st < 0x200 && buffer[st] != 0x00; st++);
					if (st > 0x52)
						expressionText = StringUtils.decode(buffer, 0x52, st
								- 0x52, orderTag);

					// for expression string
					for (st = 0x21a; st < 0x2e2 && buffer[st] != 0x00; st++);
					if (st > 0x21a)
						forText = StringUtils.decode(buffer, 0x21a, st
								- 0x21a, orderTag);
				} else {
					length = ByteCodec.readInt(buffer, 0x02, 1);
					decimalCount = ByteCodec.readInt(buffer, 0x03, 1);
					blockEnd = ByteCodec.readInt(buffer, 0x04, 4) * blockSize;
					int fileSize = (int) getFile().getLength();
					if ((blockEnd == 0) || (blockEnd > fileSize + blockSize)
							|| (blockEnd < fileSize - blockSize))
						blockEnd = (fileSize / blockSize) * blockSize;
					blockSize = ByteCodec.readInt(buffer, 0x08, 2);
					length = ByteCodec.readInt(buffer, 0x18, 4);
					entryCount = ByteCodec.readInt(buffer, 0x1c, 4);
					// index expression string
					for (st = 0x20; st < 0x1c4 && buffer[st] != 0x00; st++);
					if (st > 0x20)
						expressionText = StringUtils.decode(buffer, 0x20, st
								- 0x20, orderTag);

					// for expression string
					for (st = 0x21a; st < 0x300 && buffer[st] != 0x00; st++);
					if (st > 0x21a)
						forText = StringUtils.decode(buffer, 0x21a, st
								- 0x21a, orderTag);
				}
				if (dataType == 12) {
					// A 256 byte table at 0x300 is kept only for character keys.
					collationTable = ArrayUtils.subArray(buffer, 0x300, 0x100);
				}
				flags = new boolean[] { (buffer[0x01] & 0x02) != 0 };
				columns = new int[] { length };
				parseExpressions(orderTag, true);
				currentNode = new IndexNode2(this);
				break;
			default:
				throw SQLState.SQLException("Unknown index file version",
						786691);
		}
	}

	/**
	 * Transfers an index key to a byte array that will be inserted into
	 * the tree
	 */
	protected byte[] computeKey(int keyCount, Object key, String encoding)
			throws SQLException {
		return encodeValue(countRecords(), key, keyCount, encoding);
	}

	/**
	 * Transfer the specified value of the specified length into a byte array
	 */
	private final static byte[] encodeValue(int dbfType, Object value,
			int length, String encoding) throws SQLException {
		if (value == null) {
			// A null key is all zero bytes at the key length, except that a date key starts with
			// 0x80.
			byte[] bf = new byte[length];
			switch (dbfType) {
				case 91:
					bf[0] = (byte) 0x80;
					break;
			}
			return bf;
		}
		switch (dbfType) {
			// -6=TINYINT,-5=BIGINT,4=INTEGER,5=SMALLINT
			case -6:
			case -5:
			case 4:
			case 5:
				int checkNumber;
				checkNumber = ValueConverter.toInt(value, encoding);
				// Flipping the sign bit puts negatives below non-negatives in unsigned order: 1
				// becomes 0x80000001 and -1 becomes 0x7FFFFFFF.
				if (checkNumber >= 0)
					checkNumber = checkNumber | 0x80000000;
				else
					checkNumber = checkNumber & 0x7fffffff;
				return ByteCodec.intToBytes(checkNumber);
			// 2=NUMERIC,3=DECIMAL,6=FLOAT,7=REAL,8=DOUBLE
			case 2:
			case 3:
			case 6:
			case 7:
			case 8:
				double dvalue = ValueConverter.toDouble(value, encoding, null);
				byte[] bfd = ArrayShift.toBytes(dvalue);
				// set the sign bit of positive values
				if ((bfd[0] & 0x80) == 0)
					bfd[0] = (byte) (bfd[0] | 0x80);
				else
					// invert all bits
					for (int i = 0; i < bfd.length; i++)
						bfd[i] = (byte) ~bfd[i];
				return bfd;
			// -4=LONGVARBINARY,-3=VARBINARY,-2=BINARY,-1=LONGVARCHAR,1=CHAR,12=VARCHAR
			case -4:
			case -3:
			case -2:
			case -1:
			case 1:
			case 12:
				byte[] co = ValueConverter.toBytes(value, encoding);
				if (co.length == length) {
					return co;
				}
				byte[] bo = new byte[length];
				int cl;
				// Longer values are truncated and shorter ones are padded with spaces: "ABC" at
				// length 5 becomes "ABC  ".
				if (co.length <= length)
					cl = co.length;
				else
					cl = length;
				for (int i = 0; i < cl; i++)
					bo[i] = co[i];
				for (int i = cl; i < length; i++)
					bo[i] = (byte) ' ';
				return bo;
			// 1112=MONEY
			case 1112:
				long l;
				if (value instanceof LongWrapper)
					l = ((LongWrapper) value).getValue();
				else
					l = (long) (ValueConverter
							.toDouble(value, encoding, null) * 10000.);
				if (l >= 0)
					l = l | 0x8000000000000000L;
				else
					l = l & 0x7fffffffffffffffL;
				return ByteCodec.longToBytes(l);
			// 92=TIME,93=TIMESTAMP,91=DATE
			case 91:
			case 92:
			case 93:
				long date = Clock.toMillis((Date) ValueConverter.toDate(value,
						encoding));
				// A zero millisecond value gets no offset and encodes as the sign bit alone.
				if (date != 0) {
					long fix = 4702495534168932352L;
					if (dbfType == 93) {
						long time = date % 86400000 / 1000;
						// The seconds of the day are spread over the 31 low bits. At 86399
						// seconds, timeM is 116480, which becomes 11648 after division, and
						// 86399*24855+11648 = 2147458793, which is below 2^31.
						long timeM = time * 116480 / 86399;
						// A last digit of 8 or 9 rounds up, and anything lower truncates.
						if (timeM % 10 > 7)
							timeM = timeM / 10 + 1;
						else
							timeM = timeM / 10;
						date /= 86400000;
						date = (date << 31) + fix + (time * 24855 + timeM);
					} else
						date = (date / 86400000 << 31) + fix;
				}
				if (date >= 0)
					date |= 0x8000000000000000L;
				else
					date = ~date;
				return ByteCodec.longToBytes(date);
				// -7=BIT
			case -7:
				byte[] bb = new byte[1];
				boolean bool;
				bool = ValueConverter.toBoolean(value);
				if (bool)
					bb[0] = 0x01;
				else
					bb[0] = 0x00;
				return bb;
			default:
				throw SQLState.SQLException(
						"Failed to transfer class " + value.getClass().getName()
								+ ": " + value + " to byte[]"
								+ " because data type is " + dbfType + ".",
						139264);
		}
	}
}
