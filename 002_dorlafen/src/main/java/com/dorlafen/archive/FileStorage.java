package com.dorlafen.archive;

import com.dorlafen.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.sql.SQLException;

/**
 * This implementation of <code>DataAccess</code> is a wrapper of
 * RandomAccessFile class.
 *******************************************************************************/
public class FileStorage extends StorageAccess
{
	/**
	 * The file object.
	 */
	private File file = null;
	/**
	 * The random access file object used
	 */
	private RandomAccessFile randomAccessFile = null;

	/**
	 * Channel for the file.
	 */
	private FileChannel channel = null;

	/**
	 * Returns the <code>RandomAccessFile</code> mode string for an access
	 * mode.
	 */
	private static String accessMode(int mode)
	{
		// Modes 0 to 3 open the file read-write with "rws", which writes every content and
		// metadata update to the device synchronously and creates the file if it is missing. Any
		// other mode opens it read-only, which fails if the file does not exist.
		switch (mode)
		{
		case 0:
		case 1:
		case 2:
		case 3:
			return "rws";
		}

		return "r";
	}

	/*
	 * CONSTRUCTORS
	 */

	public FileStorage(File file, int mode, int lockWait) throws SQLException
	{
		super(file.getName(), mode, lockWait);
		this.file = file;

		try
		{
			randomAccessFile = new RandomAccessFile(file, accessMode(mode));
			channel = randomAccessFile.getChannel();
		} catch (IOException e)
		{
			// toSqlException also runs closeResources(), which copes with the fields still being
			// null.
			throw toSqlException(e);
		}
	}

	protected void closeResources() throws SQLException
	{
		try
		{
			synchronized (monitor)
			{
				if (randomAccessFile != null)
				{
					try
					{
						randomAccessFile.close();
					} finally
					{
						// Cleared in finally so a failing close leaves no half-closed handle, and
						// a second close finds null and does nothing.
						randomAccessFile = null;
						channel = null;
					}
				}
			}
		} catch (IOException e)
		{
			// toSqlException closes again; randomAccessFile is already null, so that second pass
			// only clears the remaining fields.
			throw toSqlException(e);
		} finally
		{
			// Cleared even when closing the file fails.
			file = null;
			source = null;
		}
	}

	/**
	 * Sets the mode in which data access should be performed. The file is
	 * reopened with the new mode.
	 * 
	 * @param mode
	 *            the access mode.
	 * @exception SQLException
	 * @see com.dorlafen.archive.StorageFactory
	 *******************************************************************************/
	public void setMode(int mode) throws SQLException
	{
		if (this.mode == mode)
			return;

		lock();

		try
		{
			synchronized (monitor)
			{
				// Closing the file releases every FileLock taken through the old channel, so
				// region locks held by callers do not survive a mode change. The swap is under
				// monitor so isLocked never uses the channel mid-swap.
				randomAccessFile.close();
				randomAccessFile = null;
				channel = null;
				randomAccessFile = new RandomAccessFile(file, accessMode(mode));
				channel = randomAccessFile.getChannel();
			}

			this.mode = mode;
		} catch (IOException e)
		{
			throw toSqlException(e);
		} finally
		{
			unlock();
		}
	}

	/**
	 * Seek to the position specified by <code>pos</code> for both reading and
	 * writing. The argument <code>pos</code> is an offset that is measured in
	 * bytes from the beginning of the file.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the file, at which to read data.
	 * @exception SQLException
	 *******************************************************************************/
	public void seek(long pos) throws SQLException
	{
		try
		{
			// RandomAccessFile.seek rejects a negative pos with an IOException, which closes this
			// access through toSqlException.
			randomAccessFile.seek(pos);
		} catch (IOException e)
		{
			throw toSqlException(e);
		}
	}

	/**
	 * Reads up to <code>len</code> bytes of data from this file into an
	 * array of bytes. This method blocks until at least one byte of input is
	 * available. If the value is -1, end-of-file is reached.
	 * 
	 * @param b
	 *            the buffer into which the data is read.
	 * @param start
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code>
	 *         if there is no more data because the end of the stream has been
	 *         reached.
	 * @exception SQLException
	 *******************************************************************************/
	public int read(byte[] b, int start, int len) throws SQLException
	{
		try
		{
			// May return fewer than len bytes, and -1 at the end of the file.
			return randomAccessFile.read(b, start, len);
		} catch (IOException e)
		{
			throw toSqlException(e);
		}
	}

	/**
	 * Writes up to <code>len</code> bytes of data to this file starting
	 * at the current position of the file pointer.
	 * 
	 * @param b
	 *            the data.
	 * @param start
	 *            the start offset of the data.
	 * @param len
	 *            the number of bytes to write.
	 * @exception SQLException
	 *******************************************************************************/
	public void write(byte[] b, int start, int len) throws SQLException
	{
		try
		{
			randomAccessFile.write(b, start, len);
		} catch (IOException e)
		{
			throw toSqlException(e);
		}
	}

	/**
	 * Reduces the file to the specified size. If the present size of the file
	 * is greater than the specified size, the file is truncated to the
	 * specified size.
	 * 
	 * @param length
	 *            the length to truncate to.
	 * @throws SQLException
	 */
	protected void truncate(long length) throws SQLException
	{
		try
		{
			PlainFileStorage.setLength(randomAccessFile, length);
		} catch (IOException e)
		{
			throw toSqlException(e);
		}
	}

	/**
	 * Gets the size of this file, in bytes.
	 * 
	 * @return the size of the file, in bytes.
	 * @exception SQLException
	 *******************************************************************************/
	protected long length() throws SQLException
	{
		try
		{
			return randomAccessFile.length();
		} catch (IOException e)
		{
			throw toSqlException(e);
		}
	}

	/**
	 * Locks a region of the file and returns a lock object for it.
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
	 *            how long to wait for the lock in milliseconds; zero means
	 *            1000 milliseconds.
	 * @return A new lock for the region.
	 * @exception SQLException
	 *                if the region can not be locked or the file has been
	 *                closed.
	 *******************************************************************************/
	public IndexAccessor lockRegion(Object lockOwner, long position, long size,
				boolean shared, int wait) throws SQLException
	{
		synchronized (monitor)
		{
			if (randomAccessFile == null)
				throw SQLState.SQLException("Failed to access file " + name
							+ " for it has been closed.", 393216);
		}

		FileLock regionLock = null;

		try
		{
			try
			{
				// An IOException from locking is ignored and ends in the same lock-failure error
				// as a timeout.
				regionLock = lockWithRetry(position, size, shared, wait);
			} 
			catch (IOException e)
			{
			}

			if (regionLock != null)
				return new FileRegionLock(lockOwner, regionLock);

		} catch (NullPointerException e)
		{
			// A close on another thread can null channel after the check above, and the resulting
			// NullPointerException is reported as a closed file.
			throw SQLState.SQLException("Failed to access file " + name
						+ " for it has been closed.", 393216);
		}

		throw SQLState.SQLException("Failed to lock the data region[" + position + ","
					+ (position + size) + "] of " + name, 721152);
	}

	/**
	 * Attempt to lock a region with the parameters. A lock overlapping one
	 * already held in this JVM is reported as not lockable.
	 * 
	 * @param position
	 *            the position at which the locked region is to begin; must be
	 *            non-negative
	 * @param size
	 *            the size of the region to be locked; must be non-negative
	 * @param shared
	 *            <code>true</code> to retrieve a shared lock,
	 *            <code>false</code> to retrieve a exclusive lock.
	 * @return locked result, null if it is unable to be locked.
	 * @throws IOException
	 *******************************************************************************/
	private FileLock tryLockRegion(long position, long size, boolean shared) throws IOException
	{
		try
		{
			// tryLock returns null when another program holds an overlapping lock, and throws
			// OverlappingFileLockException when this JVM already holds one. Both mean the region
			// cannot be locked.
			return channel.tryLock(position, size, shared);
		} catch (OverlappingFileLockException e)
		{
			return null;
		}
	}

	/**
	 * Attempt to lock a region, retrying every 5 milliseconds until the wait
	 * time has passed.
	 * 
	 * @param position
	 *            position
	 * @param size
	 *            size of region
	 * @param shared
	 *            shared if not exclusive
	 * @param wait
	 *            milliseconds to wait; zero means 1000 milliseconds.
	 * @return the lock, if the lock is granted, otherwise <code>null</code>
	 * @throws IOException
	 *******************************************************************************/
	private FileLock lockWithRetry(long position, long size, boolean shared, long wait)
				throws IOException
	{
		FileLock regionLock = null;
		if ((regionLock = tryLockRegion(position, size, shared)) != null)
		{
			return regionLock;
		}

		// Zero does not mean no wait; it becomes 1000 milliseconds.
		if (wait == 0)
		{
			wait = 1000;
		}

		// wait counts down by 5 per retry. 1000 gives 200 retries and 7 gives 2, while a negative
		// wait leaves only the first attempt above.
		while (wait > 0)
		{
			long sleep = 5;
			wait -= sleep;
			try
			{
				// An interrupt only cuts one sleep short. Thread.sleep clears the interrupt status
				// when it throws, and the retries go on.
				Thread.sleep(sleep);
			} catch (InterruptedException ie)
			{
			}

			if ((regionLock = tryLockRegion(position, size, shared)) != null)
			{
				return regionLock;
			}
		}

		return null;
	}

	/**
	 * Unlock a region with the specifications. File locks are released
	 * through their lock objects, so nothing is done here.
	 * 
	 * @param from
	 *            beginning of the locked region
	 * @param size
	 *            size of the region
	 * @throws SQLException
	 *******************************************************************************/
	protected void unlockRegion(long from, long size) throws SQLException
	{
	}

	/**
	 * @return <code>true</code> if the data region can not be locked with the
	 *         parameters, <code>false</code> otherwise.
	 *******************************************************************************/
	public boolean isLocked(long position, long size, boolean shared) throws SQLException
	{
		synchronized (monitor)
		{
			if (randomAccessFile == null)
				throw SQLState.SQLException("Failed to access file " + name
							+ " for it has been closed.", 393216);

			try
			{
				// Tested by actually taking the lock and releasing it at once. A region held in
				// this JVM, even partly, also counts as locked.
				FileLock lock = tryLockRegion(position, size, shared);
				if (lock == null)
				{
					return true;
				}
				lock.release();
				return false;
			} catch (IOException e)
			{
				throw toSqlException(e);
			}
		}
	}
}
