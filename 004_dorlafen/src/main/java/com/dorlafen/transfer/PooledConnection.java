package com.dorlafen.transfer;

import java.sql.SQLException;

public abstract class PooledConnection extends com.dorlafen.storage.ResourceRef implements com.dorlafen.global.CacheKey
{ protected static final int MODE_READ   = 1;
	protected static final int MODE_WRITE  = 2;
	protected static final int MODE_APPEND = 3;
	protected static final int MODE_CLOSE  = 4;
	protected static final int MODE_DEFAULT = MODE_READ;
	protected boolean shared=true;
	private int timeout;
	private static transient Object lock = new Object();
	private static transient com.dorlafen.global.CacheCleaner sharedPool = null;
	private static transient com.dorlafen.global.CacheCleaner exclusivePool = null;

	protected PooledConnection( String path, String user
		, int maxIdle, int maxInUse, int timeout) throws SQLException
	{ super( path, user, maxIdle, maxInUse);
		this.timeout = timeout;
	}

	// 将连接返回到连接池
	protected void returnToPool( int timeout) throws SQLException
	{ com.dorlafen.global.CacheCleaner pool;
		// A zero timeout falls back to the one given at construction; a negative result closes the
		// connection at once instead of scheduling it.
		if (timeout == 0)
			timeout = this.timeout;
		if (timeout < 0)	// 同步调用
		{	super.onIdle( timeout);
			return;
		}
		// Both static pools are created lazily under one lock, so only one shared and one
		// exclusive pool ever exist.
		synchronized (lock)
		{ 
			if( shared)
				pool = ((sharedPool==null)
					? (sharedPool = new com.dorlafen.global.CacheCleaner()) : sharedPool);
			else
				pool = ((exclusivePool==null) 
					? (exclusivePool = new com.dorlafen.global.CacheCleaner()) : exclusivePool);
		}
		// Scheduling runs outside the lock; every connection is scheduled in read mode.
		pool.putEntry( this, MODE_READ, timeout, shared);
	}

	public synchronized void closeSafely( int timeout)
	{ boolean canClose = canRelease( timeout);
		if( !canClose && timeout == MODE_READ)
		{ try
			{ 
				this.closeNow();
			}
			catch( SQLException e)
			{}
		}
	}
	
	/**
	 * With MODE_READ, the cleaner may drop the connection without closing it only when it was taken
	 * again or is already closed; any other value always allows it.
	 */
	public boolean canRelease( int timeout)
	{ if( timeout == MODE_READ)
			return isInUse() || !isOpen();
		return true;
	}

	public boolean isIdle( int timeout)
	{ if( timeout == MODE_READ)
			return isBusy();
		return false;
	}

	/** Opens (or reopens) the connection through the subclass's initialize. */
	protected void open( int timeout, com.dorlafen.storage.Session options) throws SQLException
	{ initialize( timeout, options);
		onStart( timeout);
	}

	/** Runs after initialize: the connection is ready to be handed out. */
	protected void onStart( int mode) throws SQLException
	{ synchronized( this)
		{	state = STATE_READY;
		}
	}

	/** AbstractTable's names for open and release (a work table of ALTER TABLE). */
	protected void prepareAlter( int mode, com.dorlafen.storage.Session options) throws SQLException
	{	open( mode, options);
	}

	protected void releaseAlter( int count, int delay) throws SQLException
	{	release( count, delay);
	}

	/** The name in messages: the pooled entry's value (e.g. its file's database name). */
	public String getName()
	{	return getValue();
	}

	/** Nobody holds the connection. */
	public boolean isIdle()
	{	return !isInUse();
	}

	public boolean isClosed()
	{	return !isOpen();
	}

	/** The subclass's open hook, run by open. */
	protected abstract void initialize( int timeout, com.dorlafen.storage.Session options) throws SQLException;

	public synchronized boolean isOpen()
	{	return state != STATE_CLOSED;
	}

	/** A connection closed by its pool must not be used again. */
	protected void checkOpen() throws SQLException
	{ if( !isOpen())
			throw com.dorlafen.global.SQLState.SQLException( "Resource " + key + " is closed.", 270336);
	}

	public void ensureOpen() throws SQLException
	{	checkOpen();
	}

	/** The last use was given back: keep the connection open for timeout ms (see returnToPool). */
	protected void onIdle( int timeout) throws SQLException
	{	returnToPool( timeout);
	}

	// CacheCleaner's names: drop the entry, time out, or close it when its time ran out
	public boolean isInterrupted( int slot)
	{	return canRelease( slot);
	}

	public boolean isTimedOut( int slot)
	{	return isIdle( slot);
	}

	public void setTimeout( int slot)
	{	closeSafely( slot);
	}
}
