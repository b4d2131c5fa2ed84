package com.dorlafen.transfer;

import java.sql.SQLException;

public abstract class PooledConnection extends PooledResource implements com.dorlafen.global.Releasable
{ protected static final int MODE_READ   = 1;
	protected static final int MODE_WRITE  = 2;
	protected static final int MODE_APPEND = 3;
	protected static final int MODE_CLOSE  = 4;
	protected static final int MODE_DEFAULT = MODE_READ;
	protected boolean shared=true;
	private int timeout;
	private static transient Object lock = new Object();
	private static transient com.dorlafen.global.ReleasePool sharedPool = null;
	private static transient com.dorlafen.global.ReleasePool exclusivePool = null;

	protected PooledConnection( String path, String user
		, int maxIdle, int maxInUse, int timeout) throws SQLException
	{ super( path, user, maxIdle, maxInUse);
		this.timeout = timeout;
	}

	// 将连接返回到连接池
	protected void returnToPool( int timeout) throws SQLException
	{ com.dorlafen.global.ReleasePool pool;
		// A zero timeout falls back to the one given at construction; a negative result closes the
		// connection at once instead of scheduling it.
		if (timeout == 0)
			timeout = this.timeout;
		if (timeout < 0)	// 同步调用
		{	this.closeNow();
			return;
		}
		// Both static pools are created lazily under one lock, so only one shared and one
		// exclusive pool ever exist.
		synchronized (lock)
		{ 
			if( shared)
				pool = ((sharedPool==null)
					? (sharedPool = new com.dorlafen.global.ReleasePool()) : sharedPool);
			else
				pool = ((exclusivePool==null) 
					? (exclusivePool = new com.dorlafen.global.ReleasePool()) : exclusivePool);
		}
		// Scheduling runs outside the lock; every connection is scheduled in read mode.
		pool.schedule( this, MODE_READ, timeout, shared);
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
	 * With MODE_READ, release is allowed only when nothing uses the connection or it is already
	 * closed; any other value always allows it.
	 */
	public boolean canRelease( int timeout)
	{ if( timeout == MODE_READ)
			return usage.isEmpty() || !isOpen();
		return true;
	}

	public boolean isIdle( int timeout)
	{ if( timeout == MODE_READ)
			return usage.isWaiting();
		return false;
	}
}
