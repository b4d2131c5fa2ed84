/*
 * Runnable job that a caller drives by polling. start stores a lock and an EvalContext and marks
 * the job active. pulse resubmits the job through the context when it is pending, notifies the
 * lock and sleeps one millisecond. drain and waitUntil repeat pulse until the job turns inactive,
 * or until the subclass's time limit passes the expected position. Each run notifies the lock,
 * then ends the job when shouldContinue and running both hold, or else marks it pending for the
 * next pulse.
 */
package com.dorlafen.xpath;

import com.dorlafen.global.EvalContext;

import java.sql.SQLException;

public abstract class BackgroundJob implements Runnable
{
	private boolean running = true;
	private int timeout = Integer.MAX_VALUE;
	private transient boolean pending = false;
	private transient boolean queued;
	private transient EvalContext listener;
	private transient Object lock;
	private boolean active;

	public abstract int getTimeLimit();

	public abstract Object fetchValue(long position);

	protected boolean shouldContinue() throws SQLException
	{
		return true;
	}

	public void stop()
	{
		running = false;
		setActive(false);
		setPending(false);
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		// Zero or negative values are ignored, keeping the previous timeout (Integer.MAX_VALUE
		// unless set).
		if (timeout > 0)
		{
			this.timeout = timeout;
		}
	}

	@Override
	public final void run()
	{
		try
		{
			doRun();
		}
		catch (Throwable e)
		{
			// Any Throwable, Errors included, ends the job: running, active and pending all become
			// false, so drain and waitUntil stop looping.
			stop();
		}
	}

	public final void doRun() throws SQLException
	{
		try
		{
			notifyLock(lock);
			if (shouldContinue() && running)
			{
				setActive(false);
				setPending(false);
			}
			else
			{
				setPending(true);
			}
		}
		finally
		{
			// Cleared even when shouldContinue throws, so a later enqueue can submit the job
			// again.
			queued = false;
		}
	}

	public void setPending(boolean pending)
	{
		this.pending = pending;
	}

	public Object getLock()
	{
		return lock;
	}

	public void start(Object lock, EvalContext listener)
	{
		this.lock = lock;
		this.listener = listener;
		setActive(true);
	}

	public void enqueue()
	{
		// The queued flag allows one outstanding submission at a time; it is rechecked under the
		// monitor so two callers cannot both submit.
		if (!queued)
		{
			synchronized (this)
			{
				if (!queued)
				{
					queued = true;
					listener.submit(this);
				}
			}
		}
	}

	public boolean isActive()
	{
		return active;
	}

	public final void setActive(boolean active)
	{
		this.active = active;
	}

	public final void drain()
	{
		while (isActive())
		{
			pulse();
		}
	}

	protected void waitUntil(long expected)
	{
		// Example: with expected 5 and getTimeLimit() returning 3, this keeps pulsing; it stops
		// once the limit reaches 6 or the job goes inactive.
		while (expected >= getTimeLimit()&& isActive())
		{
			pulse();
		}
	}

	public final void pulse()
	{
		if (isActive())
		{
			if (pending)
			{
				enqueue();
			}
			notifyLock(lock);
			try
			{
				Thread.sleep(1L);
			}
			catch (InterruptedException e)
			{
				// ignore
			}
		}
	}

	public final Object waitValue(Object sync, long expected)
	{
		waitUntil(expected);
		// Reads under sync only while the job is still active; a finished job is read without
		// locking.
		if (isActive())
		{
			synchronized (sync)
			{
				return fetchValue(expected);
			}
		}
		return fetchValue(expected);
	}

	public static void notifyLock(Object lock)
	{
		if (lock != null)
		{
			synchronized(lock)
			{
				lock.notify();
			}
		}
	}
	
	public void waitLock()
	{
		if (lock != null)
		{
			synchronized(lock)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					// ignore
				}
			}
		}
	}
}
