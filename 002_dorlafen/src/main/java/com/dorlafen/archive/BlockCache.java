package com.dorlafen.archive;

import java.sql.SQLException;

/**
 * Caches one block of the underlying access for reading; writes go through to
 * the underlying access.
 */
class BlockCache extends FilterDataAccess
{
	/**
	 * The cache holds the bytes from bufferStart up to bufferStart + bufferLength. A bufferLength
	 * of 0 means nothing is cached, and bufferLength never exceeds blockSize.
	 */
	private byte[] buffer;
	private int blockSize;

	/**
	 * Position of the cache buffer.
	 */
	private long bufferStart = 0;

	/**
	 * Actual buffer length.
	 */
	private int bufferLength = 0;

	/**
	 * Stream position for standalone seek, read, and write.
	 */
	private long position = 0;

	/**
	 * 
	 * @param source
	 *            the underlying access.
	 * @param blockSize
	 *            the size of the cached block.
	 * @throws SQLException
	 */
	public BlockCache(DataAccess source, int blockSize) throws SQLException
	{
		super(source);

		this.blockSize = blockSize;
		buffer = new byte[this.blockSize];
	}

	/**
	 * Initialize the stream for reading and writing by the given position.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the next position.
	 * @exception SQLException
	 *******************************************************************************/
	public void seek(long pos) throws SQLException
	{
		// Only records the position. No I/O happens until read or write, which seek fd themselves
		// when they touch it.
		position = pos;
	}

	/**
	 * Reads up to <code>len</code> bytes of data into an array of bytes. If
	 * the value is -1, end-of-file is reached.
	 * 
	 * @param b
	 *            the buffer into which the data is read.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code>
	 *         if there is no more data because the end of the file has been
	 *         reached.
	 * @exception SQLException
	 *******************************************************************************/
	public int read(byte[] b, int off, int len) throws SQLException
	{
		// position advances only on a positive count; -1 at the end of data leaves it unchanged.
		int read = readCached(position, b, off, len);

		if (read > 0)
			position += read;

		return read;
	}

	/**
	 * Writes up to <code>len</code> bytes of data to this cache and adjust
	 * current stream position. Data is firstly written to the underlying stream
	 * and then copied into the cached block when it lies within it.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the number of bytes to write.
	 * @exception SQLException
	 *******************************************************************************/
	public void write(byte[] b, int off, int len) throws SQLException
	{
		writeCached(position, b, off, len);

		position += len;
	}

	/**
	 * Release cached data if stream is to be truncated to a shorter length or
	 * data is to be truncated to zero.
	 * 
	 * @param length
	 *            the length to truncate to.
	 * @throws SQLException
	 */
	protected void truncate(long length) throws SQLException
	{
		// The cache is dropped when any of its cached bytes lie at or beyond the new length.
		if (bufferStart + bufferLength > length)
		{
			bufferStart = 0;
			bufferLength = 0;
		}
		super.truncate(length);
	}

	/**
	 * Reads a maximum of <i>len </i> bytes at position <i>pos </i> into
	 * <i>destBuf </i> beginning at <i>destOffset </i>, and returns the actual
	 * number of bytes read.
	 * <P>
	 * Requests larger than a block are read directly from the underlying
	 * access. Otherwise the block containing <i>pos </i> is loaded into the
	 * cache if needed, and data is copied from it. When more bytes are
	 * requested than the cached block holds, reading continues with the
	 * following block unless the freshly loaded block was short, i.e. the end
	 * of the data was reached.
	 * 
	 * @param pos
	 *            the desired seek position in the file
	 * @param destBuf
	 *            the output array of bytes
	 * @param destOffset
	 *            the offset into <i>destBuf </i>.
	 * @param len
	 *            the requested number of bytes to read
	 * @return the number of bytes read, or <code>-1</code> at the end of data.
	 * @exception SQLException
	 *******************************************************************************/

	private int readCached(long pos, byte[] destBuf, int destOffset, int len) throws SQLException
	{
		int roundedOff;
		int destAmount;
		boolean shortFull = false;

		roundedOff = (int) (pos - bufferStart);

		// Reads at position 0 before the cached block and requests larger
		// than a block go straight to the underlying access.
		if ((pos == 0 && roundedOff < 0) || (len > blockSize))
		{
			fd.seek(pos);
			return fd.read(destBuf, destOffset, len);
		}

		if (roundedOff < 0 || roundedOff >= bufferLength)
		{
			// load the block containing pos
			long firstPriBoundary;
			// Rounds pos down to a block boundary. With blockSize 2048, pos 5000 loads the block
			// starting at 4096, and roundedOff becomes 904.
			firstPriBoundary = (pos / blockSize) * blockSize;

			fd.seek(firstPriBoundary);

			bufferLength = fd.read(buffer, 0, blockSize);
			bufferStart = firstPriBoundary;
			roundedOff = (int) (pos - bufferStart);
			// bufferLength is -1 at the end of data, and the block may end before pos when the
			// data ends inside it.
			if ((bufferLength < 0) || (roundedOff >= bufferLength))
			{
				// No data at pos: end of data reached.
				return -1;
			}

			/*
			 * A block shorter than blockSize means the end of the data has
			 * been reached.
			 */
			shortFull = (bufferLength < blockSize);
		}

		// For example, with bufferLength 2048, roundedOff 2000 and len 100, 48 bytes come from
		// this block and the other 52 from the following block, read recursively.
		destAmount = bufferLength - roundedOff;
		if (destAmount >= len)
		{
			destAmount = len;
		}

		System.arraycopy(buffer, roundedOff, destBuf, destOffset, destAmount);

		if (destAmount < len && !shortFull)
		{
			int amount = readCached(bufferStart + bufferLength, destBuf, destOffset
						+ destAmount, len - destAmount);
			// A -1 from the following block keeps the bytes already copied as the result.
			if (amount > 0)
				destAmount += amount;
		}

		return destAmount;
	}

	/**
	 * Writes <i>len </i> bytes at position <i>pos </i> directly from
	 * <i>srcBuf </i> onto <i>fd </i>. If the bytes being written lie within
	 * the cached block or extend it within the block size, the cache is
	 * updated; otherwise the cache is discarded.
	 * 
	 * @param pos
	 *            the desired seek position in the file
	 * @param srcBuf
	 *            the input array of bytes
	 * @param srcOffset
	 *            the offset into <i>srcBuf </i>.
	 * @param len
	 *            the requested number of bytes to write
	 * @exception SQLException
	 *******************************************************************************/
	private void writeCached(long pos, byte[] srcBuf, int srcOffset, int len) throws SQLException
	{

		// Write through and update the corresponding bytes in cache
		fd.seek(pos);
		// The write goes to fd first, so if it throws, the cache is left as it was.
		fd.write(srcBuf, srcOffset, len);

		int arrayOffset = (int) (pos - bufferStart);
		// The cache is updated only when the write starts inside or right at the end of the cached
		// bytes and stays within blockSize. With bufferLength 100, a 50-byte write at offset 100
		// extends it to 150, while one at offset 120 would leave a 20-byte gap and drops the
		// cache.
		if ((arrayOffset < 0) || (arrayOffset > bufferLength)
					|| (blockSize < arrayOffset + len))
		{
			// entire block isn't in the cached area, so give up.
			bufferStart = 0;
			bufferLength = 0;
		} else
		{
			System.arraycopy(srcBuf, srcOffset, buffer, arrayOffset, len);

			if (arrayOffset + len > bufferLength)
			{
				bufferLength = arrayOffset + len;
			}
		}
	}
}
