package com.dorlafen.archive;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * A DataAccess over a MemoryStore. Reads and writes pass an explicit position to the store, and
 * region locks are tracked by this instance's own RegionLockManager.
 */
class LockedStorage extends StorageAccess
{
	/**
	 * The source data storage.
	 */
	private MemoryStore storage = null;

	/**
	 * The current position in the file.
	 */
	private long position = 0;

	/**
	 * Manager of locks for this source.
	 */
	private RegionLockManager lockManager = null;

	public LockedStorage(String name, MemoryStore storage, int mode, int lockWait)
				throws SQLException
	{
		super(name, mode, lockWait);
		this.storage = storage;

		lockManager = new RegionLockManager();
	}

	protected void closeResources() throws SQLException
	{
		// Clearing storage marks this access closed, because lockRegion, unlockRegion and isLocked
		// test storage for null under monitor.
		source = null;
		lockManager = null;

		storage = null;
	}

	/**
	 * Sets the mode in which data access should be performed. This
	 * implementation does not distinguish different modes.
	 * 
	 * @param mode
	 *            the access mode.
	 * @exception SQLException
	 * @see com.dorlafen.archive.StorageFactory
	 *******************************************************************************/
	public void setMode(int mode) throws SQLException
	{
		// Only the field changes; the store is not reopened.
		if (this.mode == mode)
			return;

		lock();

		this.mode = mode;

		unlock();
	}

	/**
	 * The method set working position for reading and writing.
	 * 
	 * @param pos
	 *            the offset position, measured in bytes from the beginning of
	 *            the stream, at which to set the next position.
	 * @exception SQLException
	 *******************************************************************************/
	public void seek(long pos) throws SQLException
	{
		position = pos;
	}

	/**
	 * Reads up to <code>len</code> bytes of data from the storage into an
	 * array of bytes. If the value is -1, end-of-file is reached.
	 * 
	 * @param b
	 *            the buffer into which the data is read.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code>
	 *         if there is no more data because the end of the stream has been
	 *         reached.
	 * @exception SQLException
	 *******************************************************************************/
	public int read(byte[] b, int off, int len) throws SQLException
	{
		// The store takes the position explicitly, so seek() costs nothing. position advances only
		// on a positive count.
		int count = storage.read(position, b, off, len);
		if (count > 0)
			position += count;

		return count;
	}

	/**
	 * Writes up to <code>len</code> bytes of data to the storage starting
	 * at the current position.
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
		storage.write(position, b, off, len);

		position += len;
	}

	/**
	 * Truncate the storage to a shorter length
	 * 
	 * @param length
	 *            the length to truncate to.
	 * @throws SQLException
	 */
	protected void truncate(long length) throws SQLException
	{
		storage.setLength(length);
	}

	/**
	 * Gets the size of this file, in bytes.
	 * 
	 * @return the size of the file, in bytes.
	 * @exception SQLException
	 *******************************************************************************/
	protected long length() throws SQLException
	{
		return storage.length();
	}

	/**
	 * Locks a region through the lock manager of this source and returns a
	 * lock object for it.
	 * 
	 * @param lockHolder
	 *            the object with whom the lock is to be associated.
	 * @param position
	 *            the position at which the locked region is to begin; must be
	 *            non-negative
	 * @param size
	 *            the size of the region to be locked; must be non-negative
	 * @param shared
	 *            the shared flag of the lock.
	 * @param wait
	 *            how long to wait for the lock.
	 * @return A new lock for the region.
	 * @exception SQLException
	 *                if the region can not be locked or this source has been
	 *                closed.
	 *******************************************************************************/
	public IndexAccessor lockRegion(Object lockHolder, long position, long size,
				boolean shared, int wait) throws SQLException
	{
		// Only the closed test is under monitor. A close in between can null lockManager, and the
		// NullPointerException handler below reports that as closed.
		synchronized (monitor)
		{
			if (storage == null)
				throw SQLState.SQLException("Failed to access file " + name
							+ " for it has been closed.", 393216);
		}

		try
		{
			// Only the start position reaches the lock manager; size and shared are not passed, so
			// locks are told apart by their start alone.
			boolean isLocked = lockManager.lock(position, wait);

			// false after the wait means the region stayed locked, which is reported with code
			// 721152.
			if (isLocked)
				return new MemoryRegionLock(lockHolder, this, position, size, shared);
			else
				throw SQLState.SQLException("Failed to lock the data region[" + position
							+ "," + (position + size) + "] of " + name, 721152);
		} catch (NullPointerException e)
		{
			throw SQLState.SQLException("Failed to access file " + name
						+ " for it has been closed.", 393216);
		}
	}

	/**
	 * Unlock a region with the specifications.
	 * 
	 * @param from
	 *            beginning of the locked region
	 * @param size
	 *            size of the region
	 * @throws SQLException
	 *******************************************************************************/
	protected void unlockRegion(long from, long size) throws SQLException
	{
		synchronized (monitor)
		{
			if (storage == null)
				throw SQLState.SQLException("Failed to access file " + name
							+ " for it has been closed.", 393216);
			// Released by start position only, matching lockRegion.
			lockManager.unlock(from);
		}
	}

	/**
	 * @return <code>true</code> if the lock manager reports the region
	 *         starting at <code>position</code> as locked,
	 *         <code>false</code> otherwise.
	 *******************************************************************************/
	public boolean isLocked(long position, long size, boolean shared) throws SQLException
	{
		synchronized (monitor)
		{
			if (storage == null)
				throw SQLState.SQLException("Failed to access file " + name
							+ " for it has been closed.", 393216);

			return lockManager.isLocked(position);
		}
	}
}
