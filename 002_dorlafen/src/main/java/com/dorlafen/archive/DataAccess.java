package com.dorlafen.archive;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.PacketOutputStream;
import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/*******************************************************************************
 * The DataAccess provides fundamental and thread-safe data storage access
 * methods. The semantics of those methods are similar to those in
 * RandomAccessFile class.
 *
 * <p>All operations along with file pointer seeking are performed in an
 * atomic manner for thread safety. <code>DataAccess</code> provides
 * data-positioning methods that read or write data at any given position
 * directly. In the case, callers have to specify the absolute position when
 * accessing data.</p>
 *******************************************************************************/
public abstract class DataAccess
{
	/**
	 * Four-byte buffer for reading and writing integer numbers.
	 */
	protected byte[] scratch = new byte[4];
	//
	//
	//
	// BASIC DATA-POSITIONING METHODS THAT MUST BE OVERRIDDEN

	/**
	 * Positions data received by the next call.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the next position.
	 * @exception SQLException
	 *                if an I/O error occurs.
	 */
	public abstract void seek(long pos) throws SQLException;

	/**
	 * Reads up to <code>len</code> bytes of data from a data stream or this
	 * source, into an array of bytes. An attempt is made to read as many as
	 * <code>len</code> bytes, but a smaller number may be read. The number of
	 * bytes actually read is returned as an integer.
	 * 
	 * @param b
	 *            the data buffer into
	 * @param start
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes read.
	 * @return int number of bytes read, or <code>-1</code> if no more to read.
	 * 
	 * @exception SQLException
	 *                if an I/O error occurs.
	 *******************************************************************************/
	public abstract int read(byte[] b, int start, int len) throws SQLException;

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at
	 * offset <code>off</code> to this file.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the number of bytes to write.
	 * @exception SQLException
	 *                if an I/O error occurs.
	 *******************************************************************************/
	public abstract void write(byte[] b, int off, int len) throws SQLException;

	/**
	 * Locks the all methods of this class before calling this method, and then
	 * unlock them. After lock, only the locker thread may access those methods.
	 * Note: this lock is only for thread-safety locking and has nothing with
	 * inter-process locking so conflicts between processes can still occur if
	 * the resource is in a shared storage system.
	 * 
	 * @exception SQLException
	 */
	protected abstract void lock() throws SQLException;

	/**
	 * Unlocks.
	 */
	protected abstract void unlock();

	// HELPERS TO EXECUTE ATOMIC METHODS INVOLVING DATA POSITIONING //

	/**
	 * Read an unsigned 8-bit integer from the input stream and this method is
	 * declared for convenience. There is no endianness for single byte.
	 * 
	 * @return the unsigned 8-bit value, or <code>-1</code> if no more to read.
	 *******************************************************************************/
	protected final int readUnsignedByte() throws SQLException
	{
		// Any result other than a positive count, including 0 for a zero-length read, is reported
		// as -1, the end of data. Like the other helpers here it uses the shared scratch array, so
		// it must run while lock() is held.
		return read(scratch, 0, 1) > 0 ? scratch[0] & 0xFF : -1;
	}

	/**
	 * Write an 8-bit to the output stream.
	 * 
	 * @param v
	 *            the value to be written, in the lower 8 bits of the integer.
	 *******************************************************************************/
	protected final void writeByte(int v) throws SQLException
	{
		// The cast keeps only the low 8 bits, so 0x1FF and -1 are both written as 0xFF.
		scratch[0] = (byte) v;
		write(scratch, 0, 1);
	}

	/**
	 * Write an integer to the stream in a big-endian order
	 * 
	 * @param v
	 *            the value to be written.
	 *******************************************************************************/
	protected final void writeIntBE(int v) throws SQLException
	{
		// scratch is shared by every helper of this instance. Filling it and writing it must
		// happen under one lock(), or another thread's helper could overwrite the four bytes in
		// between.
		ByteCodec.writeIntBE(v, scratch, 0, 4);
		write(scratch, 0, 4);
	}

	/**
	 * Write an integer to the stream in a little-endian order
	 * 
	 * @param v
	 *            the value to be written.
	 *******************************************************************************/
	protected final void writeIntLE(int v) throws SQLException
	{
		// Same four-byte layout as writeIntBE, but low-order byte first, as documented on
		// writeIntLEAt.
		ByteCodec.writeInt(v, scratch, 0, 4);
		write(scratch, 0, 4);
	}

	/**
	 * Write an integer to the stream in a little-endian order
	 * 
	 * @param v
	 *            the value to be written.
	 * @param len
	 *            the number of bytes to be written, max 4.
	 *******************************************************************************/
	protected final void writeIntN(int v, int len) throws SQLException
	{
		// len must lie between 0 and 4 because scratch holds four bytes. With len 2 only the low
		// two bytes of v are written, low-order first, and the higher bytes are dropped.
		ByteCodec.writeInt(v, scratch, 0, len);
		write(scratch, 0, len);
	}

	// DATA-POSITIONING READ/WRITE METHODS ///////////////////////////////////////
	/**
	 * To read Data into buffer. These methods are similar to methods without
	 * such as, readFully() in DataInputStream, or others. The main difference
	 * is that all those data positioning methods involve file pointer changing
	 * and must therefore be locked to ensure safety.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to read data.
	 * @param buffer
	 *            the data into
	 * @return the number of bytes read.
	 * @exception SQLException
	 *******************************************************************************/
	public final int readAt(long pos, byte[] buffer) throws SQLException
	{
		// One read call only. The result may be less than buffer.length, or -1 at the end of data,
		// so callers must check it rather than assume a full buffer.
		return readRangeAt(pos, buffer, 0, buffer.length);
	}

	/**
	 * To writeAt data in the buffer. These methods are similar to methods
	 * without such as, writeFully() in DataOutputStream, or others. The main
	 * difference is that all those data positioning methods involve file pointer
	 * changing and must therefore be locked to ensure safety.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the next position.
	 * @param buffer
	 *            the data buffer to write.
	 * @exception SQLException
	 *******************************************************************************/
	public final void writeAt(long pos, byte[] buffer) throws SQLException
	{
		writeRangeAt(pos, buffer, 0, buffer.length);
	}

	/**
	 * To write data in the buffer and adjust the position after writing. These
	 * methods are similar to methods without such as, writeFully() in
	 * DataOutputStream, or others. The main difference is that all those data
	 * positioning methods involve file pointer changing and must therefore be
	 * locked to ensure safety.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the next position.
	 * @param buffer
	 *            the data buffer to write.
	 * @return the next position after writing is adjusted.
	 * @exception SQLException
	 *******************************************************************************/
	public final long writeAndAdvance(long pos, byte[] buffer) throws SQLException
	{
		writeRangeAt(pos, buffer, 0, buffer.length);

		// The returned position assumes every byte was written and is where the next write
		// belongs. For example, pos 100 with a 16-byte buffer gives 116.
		return pos + buffer.length;
	}

	/**
	 * Atomically sets the data position by <code>pos.</code> and then writes an
	 * <code>int</code> to this file. The four bytes are written out in big
	 * endian order: The high-order byte appears first.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the file pointer.
	 * @param value
	 *            the integer to write at the specified pointer.
	 * @exception SQLException
	 *******************************************************************************/
	public void writeIntAt(long pos, int value) throws SQLException
	{
		// lock() comes before seek() so the seek and the write form one step; a seek by another
		// thread in between would send this write elsewhere.
		lock();

		try
		{
			seek(pos);
			writeIntBE(value);
		} finally
		{
			// unlock() runs in finally so a failing seek or write never leaves the access locked.
			unlock();
		}
	}

	/**
	 * Atomically sets the data position by <code>pos.</code> and then writes an
	 * <code>int</code> to this file. The four bytes are written out in little
	 * endian order: The low-order byte appears first.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the file pointer.
	 * @param value
	 *            the integer to write at the specified pointer.
	 * @exception SQLException
	 *******************************************************************************/
	public void writeIntLEAt(long pos, int value) throws SQLException
	{
		lock();

		try
		{
			seek(pos);
			writeIntLE(value);
		} finally
		{
			unlock();
		}
	}

	/**
	 * Atomically sets the data position by <code>pos.</code> and then writes
	 * the low <code>len</code> bytes of an <code>int</code> to this file in
	 * little endian order: The low-order byte appears first.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the file pointer.
	 * @param value
	 *            the integer to write at the specified pointer.
	 * @param len
	 *            the number of bytes to be written, max 4.
	 * @exception SQLException
	 *******************************************************************************/
	public void writeIntNAt(long pos, int value, int len) throws SQLException
	{
		lock();

		try
		{
			seek(pos);
			writeIntN(value, len);
		} finally
		{
			unlock();
		}
	}

	/**
	 * Copy from the input stream into this source, starting at the given
	 * position, until the end of the stream is reached.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to write the data.
	 * @param input
	 *            the <code>InputStream</code> to read bytes from
	 * @exception SQLException
	 *******************************************************************************/
	public void copyFrom(long pos, InputStream input) throws SQLException
	{
		lock();

		try
		{
			seek(pos);
			// The input is consumed in 4096-byte chunks until it returns -1. It is not closed
			// here, and each chunk is written right after the previous one.
			byte[] b = new byte[4096];
			int count;

			while ((count = input.read(b, 0, b.length)) != -1)
				write(b, 0, count);
		} catch (IOException e)
		{
			// Only an IOException from the input stream reaches here. Unlike toSqlException, this
			// does not close the access.
			throw SQLState.SQLException(null, e, 393216);
		} finally
		{
			unlock();
		}
	}

	/**
	 * To locate the data position and read data into the buffer. These methods
	 * are similar to methods without <code>"At"</code> such as, readFully() in
	 * DataInputStream, or others. The main difference is that all those data
	 * positioning methods involve file pointer changing and must therefore be
	 * locked to ensure safety.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to read data.
	 * @param buffer
	 *            the data into
	 * @param offset
	 *            the offset in <code>buffer</code> at which the first byte is
	 *            read.
	 * @param len
	 *            the number of bytes to read.
	 * @return the number of bytes read.
	 * @exception SQLException
	 *******************************************************************************/
	public final int readRangeAt(long pos, byte[] buffer, int offset, int len) throws SQLException
	{
		lock();

		try
		{
			seek(pos);
			// A single read, so fewer than len bytes, or -1 at the end of data, may come back.
			return read(buffer, offset, len);
		} finally
		{
			unlock();
		}
	}

	/**
	 * To locate the data position and writeAt data in the buffer to this
	 * source. These methods are similar to methods without such as,
	 * writeFully() in DataOutputStream, or others. The main difference is that
	 * all those data positioning methods involve file pointer changing and must
	 * therefore be locked to ensure safety.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the next position.
	 * @param buffer
	 *            the data buffer to write.
	 * @param offset
	 *            the offset in <code>buffer</code> at which data written.
	 * @param len
	 *            the number of bytes to write.
	 * @exception SQLException
	 *******************************************************************************/
	public void writeRangeAt(long pos, byte[] buffer, int offset, int len) throws SQLException
	{
		lock();

		try
		{
			seek(pos);
			write(buffer, offset, len);
		} finally
		{
			unlock();
		}
	}

	/**
	 * Locates data at the given position and read an unsigned 8-bit integer
	 * from it. There is no endianness for single byte.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to read one byte.
	 * @return the unsigned 8-bit value
	 *******************************************************************************/
	public final int readUnsignedByteAt(long pos) throws SQLException
	{
		lock();

		try
		{
			seek(pos);
			// Returns -1 at the end of data instead of throwing.
			return readUnsignedByte();
		} finally
		{
			unlock();
		}
	}

	/**
	 * Locates data at the given position and write an 8-bit to it.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the next position.
	 * @param v
	 *            the value to be written, in the lower 8 bits of the integer.
	 *******************************************************************************/
	public final void writeByteAt(long pos, int v) throws SQLException
	{
		lock();

		try
		{
			seek(pos);
			writeByte(v);
		} finally
		{
			unlock();
		}
	}

	/**
	 * Locates data at the given position and reads data into two buffers.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the next position.
	 * @param b1
	 *            the first data buffer.
	 * @param b2
	 *            the second data buffer.
	 *******************************************************************************/
	public void readTwoAt(long pos, byte[] b1, byte[] b2) throws SQLException
	{
		lock();

		try
		{
			seek(pos);
			// Both reads are one locked step, so b2 receives the bytes directly after b1. The read
			// counts are not checked, so near the end of the data b1 or b2 may be only partly
			// filled.
			read(b1, 0, b1.length);
			read(b2, 0, b2.length);
		} finally
		{
			unlock();
		}
	}

	/**
	 * Locates data at the given position and writeAt two data buffer to this
	 * source.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the next position.
	 * @param b1
	 *            the first data buffer to write.
	 * @param b2
	 *            the second data buffer to write.
	 * @exception SQLException
	 *******************************************************************************/
	public void writeTwoAt(long pos, byte[] b1, byte[] b2) throws SQLException
	{
		lock();

		try
		{
			seek(pos);
			// b2 is written directly after b1, at pos + b1.length, under the same lock.
			write(b1, 0, b1.length);
			write(b2, 0, b2.length);
		} finally
		{
			unlock();
		}
	}

	/**
	 * Locates data at the given position and writeAt one data buffer and one
	 * byte to this source.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to set the next position.
	 * @param buffer
	 *            the data buffer to write.
	 * @param b
	 *            the byte to write.
	 * @exception SQLException
	 *******************************************************************************/
	public void writeBytesAndByteAt(long pos, byte[] buffer, byte b) throws SQLException
	{
		lock();

		try
		{
			seek(pos);
			write(buffer, 0, buffer.length);
			// The single byte lands at pos + buffer.length.
			writeByte(b);
		} finally
		{
			unlock();
		}
	}

	// COMMON METHODS ONLY NEED TO BE OVERWRITTEN BY NON-RANDOMACCESSFILE CLASSES

	/**
	 * Closes this <code>DataAccess</code> and releases any system resources
	 * associated with the stream.
	 * 
	 * @exception SQLException
	 *******************************************************************************/
	public void close() throws SQLException
	{
		// The same closeResources() is also reached from finalize(), so an access may be closed
		// twice and implementations must accept that.
		closeResources();
	}

	/**
	 * Closes this access after an error. If closing fails, the exception of
	 * closing is returned with <code>e</code> chained to it.
	 */
	protected SQLException closeWithError(SQLException e)
	{
		try
		{
			// If closing fails, that failure becomes the result and e is chained behind it with
			// setNextException, so neither is lost.
			closeResources();
		} catch (SQLException e2)
		{
			e2.setNextException(e);
			e = e2;
		}

		return e;
	}

	/**
	 * Converts an I/O error into an <code>SQLException</code> and closes this
	 * access; an exception of closing is chained to the returned one.
	 */
	protected SQLException toSqlException(IOException e)
	{
		// The order is the reverse of closeWithError: the I/O error stays the head and a close
		// failure is chained behind it.
		SQLException root = SQLState.SQLException(e.toString(), 393216);

		try
		{
			closeResources();
		} catch (SQLException e2)
		{
			root.setNextException(e2);
		}

		return root;
	}

	/**
	 * Called from close(), closeWithError(), toSqlException() and finalize(), and, as in
	 * FileStorage, from a constructor that failed partway. It may therefore run more than once and
	 * on fields that were never set.
	 */
	protected abstract void closeResources() throws SQLException;

	/**
	 * Releases the resources of this DataAccess when there are no more
	 * references to it.
	 * 
	 * @exception SQLException
	 *                the <code>Exception</code> raised by this method
	 * @see com.dorlafen.archive.DataAccess#close()
	 *******************************************************************************/
	protected void finalize() throws SQLException
	{
		// The JVM finalizer ignores an exception thrown here, so a close failure goes unreported;
		// only an explicit close() surfaces it.
		closeResources();
	}

	/**
	 * Sets the mode in which data access should be performed. This method may
	 * reopen the underlying file.
	 * 
	 * @param mode
	 *            the access mode.
	 * @exception SQLException
	 *                if an I/O error occurs.
	 *******************************************************************************/
	public abstract void setMode(int mode) throws SQLException;

	/**
	 * Queries whether a mode is supported.
	 * 
	 * @param mode
	 *            the access mode.
	 * @return <code>true</code> if the mode is supported, <code>false</code>
	 *         otherwise.
	 *******************************************************************************/
	public abstract boolean supportsMode(int mode) throws SQLException;

	/**
	 * Returns the size of data and these size methods should be implemented in
	 * form of thread-safety.
	 * 
	 * @return the size of data in bytes.
	 * @exception SQLException
	 *******************************************************************************/
	protected abstract long length() throws SQLException;

	// BULK IO METHODS WHICH NEED ONLY BE OVERWRITTEN IF YOU CAN DO SOMETHING
	// MORE EFFICIENT THAN MY DUMB GUYS

	/**
	 * To obtain the size of data this source, measured in bytes. This
	 * implementation supports lock-safe requisition for the size.
	 * 
	 * @return the size of data this source, measured in bytes.
	 * @exception SQLException
	 *******************************************************************************/
	public long size() throws SQLException
	{
		// length() runs under the same lock as the positioned reads and writes, so it never sees
		// the size partway through one of them.
		lock();

		try
		{
			return length();
		} finally
		{
			unlock();
		}
	}

	/**
	 * Copies one line of data starting at <code>pos</code> into the given
	 * stream. The line ends at a carriage return, a line feed or a carriage
	 * return followed by a line feed; the terminator is not copied.
	 * 
	 * @param pos
	 *            the position at which the line begins.
	 * @param os
	 *            the stream into which the line is written.
	 * @param buffer
	 *            the buffer used for reading.
	 * @return number of bytes consumed, including the line terminator.
	 * @exception SQLException
	 *******************************************************************************/
	public int copyLines(long pos, PacketOutputStream os, byte[] buffer) throws SQLException
	{
		int line = -1;
		int total = 0;
		boolean newline_found = false;
		for (int count; ((count = readAt(pos, buffer)) > 0) && !newline_found;)
		{
			// pos moves past the whole chunk even when the line ends inside it. Callers must
			// advance by the returned count, not by what was read.
			pos += count;
			for (int i = 0; i < count; i++)
			{
				// total counts every byte examined, including the terminator, whether or not it is
				// copied.
				total++;
				if (buffer[i] == '\r' || buffer[i] == '\n')
				{
					newline_found = true;
					if (buffer[i] == '\r')
					{
						// A '\r' as the last byte of a chunk causes the next chunk to be read from
						// pos to see whether a '\n' follows. With a 4-byte buffer and data
						// "abc\r\nx", "abc" is copied and 5 is returned.
						if (++i == count)
						{
							i = 0;
							count = readAt(pos, buffer);
						}
						if (count > 0 && buffer[i] == '\n')
							total++;
					}
					break;
				}
				os.write(buffer, i, 1);
			}
		}

		// Data without any terminator is copied in full and its whole length returned. If nothing
		// is readable at pos, 0 is returned.
		return total;
	}

	/**
	 * Truncates the data to the given length.
	 * 
	 * @param length
	 *            the length to truncate to.
	 * @exception SQLException
	 *******************************************************************************/
	public void truncateTo(long length) throws SQLException
	{

		// Truncation runs under the lock so it cannot cut the data between another thread's seek
		// and its read or write.
		lock();

		try
		{
			truncate(length);
		} finally
		{
			unlock();
		}
	}

	protected abstract void truncate(long length) throws SQLException;

	// LOCK METHODS//

	/**
	 * Locks the region of the data determined by the given
	 * <em>position</em> and <em>size</em> parameters and returns a new
	 * {@link com.dorlafen.archive.IndexAccessor } representing the lock.
	 * 
	 * @param lockOwner
	 *            the object with whom the lock is to be associated.
	 * @param position
	 *            the position at which the locked region is to begin; must be
	 *            non-negative
	 * @param size
	 *            the size of the region to be locked; must be non-negative
	 * @param shared
	 *            <code>true</code> to request a shared lock,
	 *            <code>false</code> to request an exclusive lock.
	 * @param wait
	 *            how long to wait for the lock.
	 * @return A new lock conforming to the passed-in parameters.
	 * @exception SQLException
	 *                if the region can not be locked or this source has been
	 *                closed.
	 *******************************************************************************/
	public abstract IndexAccessor lockRegion(Object lockOwner, long position, long size, boolean shared,
			int wait) throws SQLException;

	/**
	 * Tests whether the given region is currently locked, without acquiring a
	 * lock.
	 * 
	 * @param position
	 *            the position at which the locked region is to begin; must be
	 *            non-negative
	 * @param size
	 *            the size of the region to be locked; must be non-negative
	 * @param shared
	 *            <code>true</code> to test for a shared lock,
	 *            <code>false</code> to test for an exclusive lock.
	 * @return <code>true</code> if the region is locked, <code>false</code>
	 *         otherwise.
	 *******************************************************************************/
	public abstract boolean isLocked(long position, long size, boolean shared) throws SQLException;

	/**
	 * Releases a previously acquired lock on a region.
	 * 
	 * @param regionBegin
	 *            beginning of the locked region
	 * @param size
	 *            size of the region
	 * @exception SQLException
	 *                if an error occurs trying to release the specified lock.
	 *******************************************************************************/
	protected abstract void unlockRegion(long regionBegin, long size) throws SQLException;

}
