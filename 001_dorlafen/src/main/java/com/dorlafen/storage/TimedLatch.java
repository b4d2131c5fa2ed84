/*
 * One-shot latch that moves from PENDING to NOTIFIED or TIMED_OUT; signal succeeds only while
 * PENDING, so a signaller learns when a waiter has already given up. Every method uses the
 * instance monitor.
 */
package com.dorlafen.storage;

//该类阻塞等待的线程,直到收到通知或等待超时.
 
class TimedLatch
{

	//等待中,已通知,已超时
	static final int STATE_PENDING=1;
	static final int STATE_NOTIFIED=2;
	static final int STATE_TIMED_OUT=3;

	int state=STATE_PENDING;

	//通知一个等待的线程;已不在等待状态时返回false
	protected synchronized boolean signal()
	{
		// Fails after an earlier signal or a timeout alike.
		if (state!=STATE_PENDING) return false;
		state=STATE_NOTIFIED;
		notify();
		return true;
	}

	/**
	 * 最多等待给定的毫秒数,收到通知时返回true,超时返回false
	 */
	protected synchronized boolean awaitTimeout(int timeout) throws InterruptedException {
		// Any state other than PENDING returns at once; true only when NOTIFIED.
		if (state!=STATE_PENDING) {
			return state==STATE_NOTIFIED;
		}
		// A non-positive timeout times out at once instead of waiting forever, as wait(0) would.
		if (timeout <= 0) {
			state=STATE_TIMED_OUT;
			return false;
		}
		long numTicks=timeout;
		long startTime=System.currentTimeMillis();
		try
		{
			while (true)
			{
				wait(numTicks);
				if (state!=STATE_PENDING)
					return true;
				//剩余的等待时间
				numTicks=timeout-(System.currentTimeMillis()-startTime);
				if (numTicks <= 0) {
					state=STATE_TIMED_OUT;
					return false;
				}
			}
		}
		//中断时若已收到通知,则保留中断状态并返回true
		catch (InterruptedException e)
		{
			// Interrupted before any signal, the latch times out so that later signals fail, and
			// the exception propagates.
			if (state==STATE_PENDING)
			{	state=STATE_TIMED_OUT; throw e; }
			// An earlier signal wins; the interrupt flag is restored for the caller.
			Thread.currentThread().interrupt();
			return true;
		}
	}
	/**
	 * 等待直到收到通知
	 */
	protected synchronized void await() throws InterruptedException
	{
		try
		{
			while (state==STATE_PENDING)
			wait();
		}
		catch (InterruptedException e)
		{
			if (state==STATE_PENDING)
			{	state=STATE_TIMED_OUT; throw e; }
			Thread.currentThread().interrupt();
		}
	}
}
