/*
 * Grants exclusive locks keyed by long values: lockTable maps each locked value to its holder, and
 * lockWaiters queues latches that lock() waits on with a timeout. unlock hands the value straight
 * to the first queued waiter that is still pending, skipping those that already timed out. Every
 * table and queue change happens under the lockTable monitor.
 */
package com.dorlafen.storage;

import com.dorlafen.global.LongObjectHashMap;
import com.dorlafen.global.ObjectArrayList;

/**
 * 按long值加锁,等待者排队直到锁被释放或等待超时
 */

public class LockManager
{
	private ObjectArrayList lockWaiters = null;

	/**
	 * 已加锁的值及其持有者
	 */
	private LongObjectHashMap lockTable = null;

	public LockManager()
	{
		lockWaiters=new ObjectArrayList ();
		lockTable = new LongObjectHashMap(103);
	}
	public boolean lock(long value,int timeout){
		//线程已被中断则不加锁
		if (Thread.interrupted()) return false;
		LockWaiter me = new LockWaiter(value);	
		synchronized (lockTable)
		{
			//尚未加锁则直接取得
			if (lockTable.get(value)==null)	{
				me.state=2;//已通知
				lockTable.put(value,me); 
				return true;
			}
			lockWaiters.add(me);//排队等待
		}

		try
		{
			// Waits outside the monitor so that unlock can signal; false on timeout or
			// interruption.
			return me.awaitTimeout(timeout) ; 
		} catch (InterruptedException ie) {
			return false;
		}
	}
	/**
	 * 检查给定值是否已被加锁
	 */
	public boolean remove(long value){
		synchronized (lockTable)
		{
			return lockTable.containsKey(value);
		}	
	}
	
	/** FileLob's name for remove: true while the value is locked. */
	public boolean tryLock(long value) {
		return remove(value);
	}

	public boolean unlock(long value) {

		synchronized(lockTable)
		{
			LockWaiter b=(LockWaiter)lockTable.remove(value);
			boolean hasLock = (b!=null);
			if (lockWaiters.size()>0)
			{
				LockWaiter waiter;
				//把锁交给第一个仍在等待的线程
				do
				{
					// A waiter whose signal fails has already given up; it is dropped and the
					// search repeats.
					int i=lockWaiters.find(new Long(value));
					if (i<0) return hasLock;
					waiter= (LockWaiter)lockWaiters.remove(i);
				} 
				while(!waiter.signal());
				lockTable.put(value,waiter);
			}
			return hasLock;
		}
	}
}
