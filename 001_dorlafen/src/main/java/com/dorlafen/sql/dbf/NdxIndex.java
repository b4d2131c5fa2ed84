/*
 * Reads and writes NDX index files, each a header block followed by fixed-size node blocks. doInit
 * parses the header into key length, entries per node, key type, entry size, unique flag and key
 * expression, then sizes the node buffer and creates the IndexNode that builds the tree. Node
 * pages come from nextPosition, which can reuse one page remembered by setPosition, and advance
 * writes rawData back only after a change has set headerDirty. encodeValue turns key values into
 * byte strings whose byte order follows value order, which compareKey depends on. create writes
 * the header and an empty root block for a new file.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.util.ArrayShift;
import com.dorlafen.text.DateCodec;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.aggregate.BinaryWriter;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.JdbcTypes;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.sql.DbfFile;
import com.dorlafen.sql.StatementInfo;
import com.dorlafen.storage.Session;

import java.sql.SQLException;
import java.util.Arrays;

class NdxIndex extends DbfFile
{
	/**
	 * Bytes per node entry, read from header offset 18.
	 */
	protected int entrySize;
	/**
	 * Entries per node, read from header offset 14.
	 */
	protected int maxEntries;
	/**
	 * True when the 2-byte header field at offset 20 is nonzero.
	 */
	protected boolean NORMAL_INDEX;
	/**
	 * Header byte 16: create writes 1 for numeric and date keys and 0 for character keys, and
	 * getKeyType maps it to a SQL type.
	 */
	private byte typeByte;
	/**
	 * Holds 512 while the header is read, then the rounded node size computed by doInit.
	 */
	protected int bufferSize;
	/**
	 * Set whenever rawData changes, and cleared by advance once rawData has been written.
	 */
	private boolean headerDirty;
	private int blockCount;
	static final int ZERO_FLAG = 0;
	/**
	 * Offset of one freed page waiting for reuse. 0 means there is none, since offset 0 is the
	 * header.
	 */
	private int pendingOffset;
	/** The header block as last read or written. */
	protected byte[] rawData;

	protected long getMemoOffset()
	{
		return 0L;
	}

	protected int getBlockSize2()
	{
		return 512;
	}

	protected NdxIndex(final AbstractLobStream[] pagedStorages, final int mode, final Session session, final String charset) throws SQLException
	{
		super(pagedStorages, mode, 0L, null, 1, session, charset);
		this.entrySize = 0;
		this.maxEntries = 0;
		this.headerDirty = false;
		this.pendingOffset = 0;
		// The header is read at once, so the file must already hold one, for example one written
		// by create.
		this.doInit();
	}

	/**
	 * Header fields are unsigned little-endian: root block at 0, block count at 4, then 12, 14, 18
	 * and 20 as read below. The type byte is at 16, the unique byte at 23, and the key expression
	 * starts at 24.
	 */
	protected void doInit() throws SQLException
	{
		// read the 512-byte header block
		this.bufferSize = 512;
		// rawData starts as exactly one 512-byte block, the amount readBytesAt fills.
		this.rawData = new byte[this.bufferSize];
		this.getStorage().readBytesAt(this.headerOffset, this.rawData);
		// The root is stored as a block number and multiplied by 512, the value bufferSize holds
		// at this point, so block 1 becomes offset 512.
		this.rootPage = ByteCodec.readInt(this.rawData, 0, 4) * this.bufferSize;
		this.blockCount = ByteCodec.readInt(this.rawData, 4, 4);
		this.keyLength = ByteCodec.readInt(this.rawData, 12, 2);
		this.maxEntries = ByteCodec.readInt(this.rawData, 14, 2);
		this.typeByte = this.rawData[16];
		this.entrySize = ByteCodec.readInt(this.rawData, 18, 2);
		this.NORMAL_INDEX = (ByteCodec.readInt(this.rawData, 20, 2) != 0);
		// Byte 23 equal to 64 marks a unique index (kind 2); any other value an ordinary one (kind 1).
		if (this.rawData[23] == 64)
		{
			this.setKind(2);
		}
		else
		{
			this.setKind(1);
		}
		this.descending = new boolean[] { false };
		this.columnWidths = new int[] { this.keyLength };
		int i = 24;
		// The key expression runs from byte 24 up to the first zero byte or the end of the block. It
		// stays unset if byte 24 is zero.
		while (i < 512 && this.rawData[i] != 0)
		{
			++i;
		}
		if (i > 24)
		{
			this.expression = new String(this.rawData, 24, i - 24);
		}
		// Parses the expression read above, or the one left unset when byte 24 is zero.
		this.parseIndexExpression(this.charset, false);
		// node size rounded up to a multiple of 512
		this.bufferSize = 8 + this.entrySize * this.maxEntries;
		// Worked example: key length 10 gives entry size 20 and 25 entries, so the node needs 8 +
		// 500 = 508 bytes. (508 + 512) / 512 * 512 = 512. A size that is already a multiple of 512
		// is kept as it is.
		if (this.bufferSize % 512 != 0)
		{
			this.bufferSize = (this.bufferSize + 512) / 512 * 512;
		}
		if (this.bufferSize != 512)
		{
			// The header bytes stay at the front of the longer array, and advance later writes all
			// bufferSize bytes at headerOffset.
			this.rawData = Arrays.copyOf(this.rawData, this.bufferSize);
		}
		this.indexNode = new IndexNode(this, this.bufferSize);
	}

	protected int getKeyType()
	{
		int dataType;
		// Type byte 0 gives VARCHAR unless getName resolves to NUMERIC. Type byte 1 gives DATE if
		// getName resolves to DATE, and NUMERIC otherwise. Any other byte gives VARCHAR.
		switch (this.typeByte)
		{
		case 0:
		{
			dataType = JdbcTypes.getDataType(this.getName());
			if (dataType != java.sql.Types.NUMERIC)
			{
				dataType = java.sql.Types.VARCHAR;
			}
			break;
		}
		case 1:
		{
			dataType = JdbcTypes.getDataType(this.getName());
			if (dataType != java.sql.Types.DATE)
			{
				dataType = java.sql.Types.NUMERIC;
			}
			break;
		}
		default:
		{
			dataType = java.sql.Types.VARCHAR;
			break;
		}
		}
		return dataType;
	}

	protected int getBlockSize()
	{
		return this.bufferSize;
	}

	protected synchronized int nextPosition() throws SQLException
	{
		int nextPos;
		// A freed page is reused only while writable is false, and only once. Otherwise a new page
		// is allocated and blockCount becomes its index plus one: offset 1024 with 512-byte nodes
		// gives 3 blocks, stored at header offset 4.
		if (this.pendingOffset != 0 && !this.writable)
		{
			nextPos = this.pendingOffset;
			this.pendingOffset = 0;
		}
		else
		{
			nextPos = this.allocatePage(this.bufferSize);
			this.blockCount = nextPos / this.bufferSize + 1;
			ByteCodec.writeInt(this.blockCount, this.rawData, 4, 4);
			this.headerDirty = true;
		}
		return nextPos;
	}

	protected synchronized void setPosition(final int pos) throws SQLException
	{
		// Only one freed page is remembered, so a second call before reuse replaces the first.
		if (this.pendingOffset != pos)
		{
			this.pendingOffset = pos;
		}
	}

	protected synchronized boolean advance(final boolean initPosition) throws SQLException
	{
		final boolean result = false;
		// The argument is ignored. The result is true only when the header was actually written.
		if (this.headerDirty)
		{
			this.getStorage().writeBytesAt(this.headerOffset, this.rawData);
			this.headerDirty = false;
			return true;
		}
		return result;
	}

	public void buildIndex(final BinaryWriter filter) throws SQLException
	{
		((IndexNode) this.indexNode).buildTree(filter);
	}

	protected byte[] buildKeyBytes(final int capacity, final Object keyValue, final int charFlag, final String enc) throws SQLException
	{
		return encodeValue(this.getKeyType(), keyValue, capacity, charFlag, enc);
	}

	/**
	 * allocatePage and freePage are public aliases of nextPosition and setPosition.
	 */
	public long allocatePage() throws SQLException
	{
		return nextPosition();
	}

	public void freePage(final int page) throws SQLException
	{
		setPosition(page);
	}

	/**
	 * Writes the key expression again at byte 24 of the header block (where create puts it).
	 */
	public void invalidate() throws SQLException
	{
		// putText is bounded by the 512-byte header block. The header is then marked dirty and
		// flushed right away, so it reaches storage immediately.
		putText(this.rawData, 24, 512, getName().toString(), this.charset);
		this.headerDirty = true;
		flush(false);
	}

	public boolean flush(final boolean bumpCounter) throws SQLException
	{
		return advance(bumpCounter);
	}

	protected byte[] formatValue(final int length, final Object value, final String charset) throws SQLException
	{
		return buildKeyBytes(length, value, 0, charset);
	}

	/**
	 * Keys are encoded so that their bytes compare in key order (see encodeValue).
	 */
	public int compareKey(final byte[] keys, final int offset, final int length, final byte[] key)
	{
		if (this.getKeyType() == java.sql.Types.DATE)
		{
			// Date keys are stored in reverse order, so their last byte is the most significant.
			for (int i = Math.min(length, key.length) - 1; i >= 0; --i)
			{
				final int d = (keys[offset + i] & 0xFF) - (key[i] & 0xFF);
				if (d != 0)
				{
					return d;
				}
			}
			// When the shared bytes are equal, the shorter key sorts first.
			return length - key.length;
		}
		// Every key type except dates is compared byte by byte from the first byte, which matches
		// the encodings from encodeValue.
		return ArrayUtils.compare(keys, offset, length, key, 0, key.length);
	}

	public int getPageSize()
	{
		return getBlockSize();
	}

	/**
	 * Builds the stored key bytes for one value, using the SQL type from getKeyType. Numeric and
	 * date encodings come from ArrayShift.toBytes, and integer encodings from ByteCodec, so their
	 * lengths are set by those helpers rather than by capacity.
	 */
	private static final byte[] encodeValue(final int dataType, final Object keyValue, final int capacity, final int charFlag, final String enc) throws SQLException
	{
		// A null key becomes a placeholder of capacity bytes: BIT gets false's byte 70, integer
		// types get 0x80 in the first byte, and numeric types get 52 then 1. Character and binary
		// types are filled with 32, and date or unlisted types stay all zero instead of throwing.
		if (keyValue == null)
		{
			final byte[] result = new byte[capacity];
			switch (dataType)
			{
			case java.sql.Types.BIT:
			{
				result[0] = 70;
				break;
			}
			case java.sql.Types.TINYINT:
			case java.sql.Types.BIGINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
			case 1112:
			{
				result[0] = Byte.MIN_VALUE;
				break;
			}
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.REAL:
			case java.sql.Types.DOUBLE:
			{
				result[0] = 52;
				result[1] = 1;
				break;
			}
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.BINARY:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			{
				for (int i = 0; i < capacity; ++i)
				{
					result[i] = 32;
				}
				break;
			}
			}
			return result;
		}
		switch (dataType)
		{
		case java.sql.Types.BIT:
		{
			final byte[] result = new byte[1];
			if (ValueConverter.toBoolean(keyValue, enc))
			{
				result[0] = 84;
			}
			else
			{
				result[0] = 70;
			}
			return result;
		}
		case java.sql.Types.TINYINT:
		case java.sql.Types.BIGINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
		{
			// flip the sign bit so that keys compare correctly as unsigned bytes
			final int intValue = ValueConverter.toInt(keyValue, enc);
			byte[] result;
			int data;
			// Flipping the sign bit keeps numeric order as unsigned values: 5 becomes 0x80000005,
			// -1 becomes 0x7FFFFFFF and -2 becomes 0x7FFFFFFE, so -2 < -1 < 5.
			if (intValue >= 0)
			{
				data = (intValue | Integer.MIN_VALUE);
				result = ByteCodec.intToBytes(data);
			}
			else
			{
				data = (intValue & Integer.MAX_VALUE);
				result = ByteCodec.intToBytes(data);
			}
			return result;
		}
		case java.sql.Types.LONGVARBINARY:
		case java.sql.Types.VARBINARY:
		case java.sql.Types.BINARY:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		{
			final byte[] b = ValueConverter.toBytes(keyValue, enc);
			// A value of exactly capacity bytes is returned as it is. A longer one is cut to
			// capacity, and a shorter one is padded with 32.
			if (b.length == capacity)
			{
				return b;
			}
			final byte[] result = new byte[capacity];
			final int len = (b.length <= capacity) ? b.length : capacity;
			for (int j = 0; j < len; ++j)
			{
				result[j] = b[j];
			}
			for (int k = len; k < capacity; ++k)
			{
				result[k] = 32;
			}
			return result;
		}
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
		case java.sql.Types.DOUBLE:
		{
			// positive values get the sign bit set, negative values are inverted
			final byte[] result = ArrayShift.toBytes(((Number) keyValue).doubleValue());
			// The first byte carries the double's sign bit. 1.0 (0x3FF0…) becomes 0xBFF0…, while
			// -1.0 (0xBFF0…) is inverted to 0x400F…, so -1.0 sorts below 1.0 and larger negative
			// magnitudes sort lower. A keyValue that is not a Number raises ClassCastException.
			if ((result[0] & 0x80) == 0x0)
			{
				result[0] |= Byte.MIN_VALUE;
			}
			else
			{
				for (int i = 0; i < result.length; ++i)
				{
					result[i] ^= -1;
				}
			}
			return result;
		}
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
		{
			// The Julian day number is encoded as a double and its bytes reversed, so compareKey's
			// backward scan meets the most significant byte first.
			final byte[] values = ArrayShift.toBytes((double) DateCodec.toJulianDay(ValueConverter.toDate(keyValue, enc, null)));
			final byte[] result = new byte[values.length];
			for (int m = 0; m < values.length; ++m)
			{
				result[m] = values[values.length - 1 - m];
			}
			return result;
		}
		case 1112:
		{
			// A LongWrapper is unwrapped directly, and other values are converted. The 64-bit
			// value then gets the same sign-bit flip as the int case.
			long l;
			if (keyValue instanceof LongWrapper)
			{
				l = ((LongWrapper) keyValue).getValue();
			}
			else
			{
				l = ValueConverter.toLong(keyValue, enc);
			}
			byte[] result;
			long encoded;
			if (l >= 0L)
			{
				encoded = (l | Long.MIN_VALUE);
				result = ByteCodec.longToBytes(encoded);
			}
			else
			{
				encoded = (l & Long.MAX_VALUE);
				result = ByteCodec.longToBytes(encoded);
			}
			return result;
		}
		default:
		{
			// Any type with no encoding here fails with code 139264 and names the value's class
			// and the type.
			throw SQLState.SQLException(new StringBuffer().append("Failed to transfer class ").append(keyValue.getClass().getName()).append(": ").append(keyValue).append(" to byte[] because data type is ").append(dataType)
					.append(".").toString(), 139264);
		}
		}
	}

	/** DbfFile's name of doInit. */
	public void advance() throws SQLException
	{
		// Re-reads the header from storage and rebuilds the node buffer.
		doInit();
	}

	/** DbfFile's name of buildIndex. */
	public void writeRow(final BinaryWriter entries) throws SQLException
	{
		buildIndex(entries);
	}

	/**
	 * Writes a new NDX file: the 512-byte header (root at block 1, 2 blocks, key length, entries
	 * per block, key type, entry size, unique byte 64, key expression from byte 24) and the empty
	 * root block. Keys longer than 100 bytes are cut to 100; entries hold two 4-byte pointers and
	 * the key rounded up to 4 bytes. Numeric and date keys have key type 1, character keys 0.
	 */
	protected static final void create(final AbstractLobStream stream, final boolean unique, final StatementInfo key,
			final String charset) throws SQLException
	{
		// Worked example: key length 10 gives entry size 12 + 8 = 20 and 504 / 20 = 25 entries,
		// while the 100-byte cap gives 112 and 4 entries.
		final int blockSize = 512;
		final byte[] header = new byte[blockSize];
		ByteCodec.writeInt(1, header, 0, 4);
		ByteCodec.writeInt(2, header, 4, 4);
		ByteCodec.writeInt(1, header, 8, 4);
		int keyLength = key.keyLength > 100 ? 100 : key.keyLength;
		ByteCodec.writeInt(keyLength, header, 12, 2);
		int entrySize = (keyLength + 3) / 4 * 4 + 8;
		ByteCodec.writeInt((blockSize - 8) / entrySize, header, 14, 2);
		switch (JdbcTypes.getDataType(key.getUserData()))
		{
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.DOUBLE:
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.TINYINT:
		case java.sql.Types.BIGINT:
		case java.sql.Types.DATE:
		case java.sql.Types.TIMESTAMP:
			header[16] = 1;
			break;
		default:
			header[16] = 0;
			break;
		}
		// Entry size is written as 4 bytes. Since it is at most 112, bytes 20 and 21 are zero
		// under little-endian order, and doInit reads them back as NORMAL_INDEX false.
		ByteCodec.writeInt(entrySize, header, 18, 4);
		// Flag 4 raises an error only when neither unique nor flag 2 applies, because the else
		// branch is skipped otherwise.
		if (unique || (key.getFlags() & 2) != 0)
		{
			header[23] = 64;
		}
		else if ((key.getFlags() & 4) != 0)
		{
			throw SQLState.SQLException("NDX index files can't support PRIMARY KEY", 270337);
		}
		final byte[] expression = ValueConverter.toBytes(key.expression, charset);
		// 488 is the space between byte 24 and the end of the block. An expression of exactly 488
		// bytes has no ending zero, and doInit then stops at byte 512.
		if (expression.length > 488)
		{
			throw SQLState.SQLException("the length of " + key.expression
					+ " expression is over 488 bytes limitation.", 139264);
		}
		ArrayUtils.copyInto(expression, header, 24);
		stream.writeBytesAt(0L, header);
		// The cleared header array is reused as the empty root block at offset 512, which the
		// header names as block 1.
		ArrayUtils.clear(header);
		stream.writeBytesAt(blockSize, header);
	}
}
