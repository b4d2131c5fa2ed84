package com.dorlafen.storage;

/** 
* This class implements semaphores, which are counters that will not go negative.
* 
* Semaphores conceptually maintain a count of permits. Each acquire blocks if necessary until a permit is available, and then takes it. 
* Each release adds a permit, potentially releasing a blocking acquirer. 
* 
*/
public class TimedSemaphore 
{
  private int permits;
  private WaitQueue waiters=null;
  /**
   * 0 means no timeout, so acquire waits without limit.
   */
  private int timeoutMillis=0;
  private boolean suspended=false;

  /**
   * Cleared by shutdown(). After that, a release outside suspension neither signals nor adds a
   * permit.
   */
  private boolean active=true;

  public TimedSemaphore(int initialPermits)
  {
    permits=initialPermits;
    waiters=new WaitQueue();
  }

  public TimedSemaphore(int initialPermits, int timeout)
  {
    this(initialPermits);
    this.timeoutMillis=timeout;  
  }

  /** 
   * Acquire one permit from this semaphore, blocking until one is available,
   * or until the timeout elapses when a timeout is set.
   */ 
  public void acquire() throws InterruptedException 
  {
    // With a timeout set, acquire delegates to tryAcquire and turns a timeout into
    // InterruptedException.
    if(timeoutMillis>0)
    {
      if(!tryAcquire(timeoutMillis)) throw new InterruptedException("Timeout Interrupted Exception: beyond "+timeoutMillis+" msecs.");
      return;
    }

    // throw InterruptedException if thread is interrupted.
    if(Thread.interrupted()) throw new InterruptedException();

    // try to get an available permit without 'timeout' operation.
    if (tryAcquireNow()) return;

    // creating the waiter outside synch reduces lock times when
    // multiple requests arrive at about the same time
    Waiter waiter=new Waiter();
    
    // Takes a permit or joins the FIFO queue in one synchronized step. When queued, await blocks
    // until a release signals this waiter.
    if(!tryAcquireOrWait(waiter)) // Enter wait queue as FIFO
    { 
      waiter.await();
    }
  }

  /**
   * Acquire one permit from this semaphore, waiting up to timeout milliseconds.
   * Returns false when no permit is available and timeout is not positive.
   */ 
  public boolean tryAcquire(int timeout) throws InterruptedException 
  {
    // throw InterruptedException if thread is interrupted.
    if(Thread.interrupted()) throw new InterruptedException();

    // try to get an available permit without 'timeout' operation.
    if (tryAcquireNow()) return true;
    else if (timeout <= 0) return false; 

    // creating the waiter outside synch reduces lock times when
    // multiple requests arrive at about the same time
    Waiter waiter=new Waiter();

    if (tryAcquireOrWait(waiter)) // Enter wait queue as FIFO
    {
      return true;
    }
    else
    {
      return waiter.awaitMillis(timeout);
    }
  }


  /** 
   * Suspend the semaphore: releases only add permits, and acquirers are queued until resume().
   */
  public void suspend()
  {
    // While suspended, tryAcquireNow fails and tryAcquireOrWait queues every caller even when
    // permits are available.
    suspended=true;
  }

  /** 
   * Resume the semaphore, handing available permits to queued waiters.
   */
  public void resume()
  {
    if(suspended)
    {
      suspended=false;
      Waiter suspendedWaiter;
      // Hands out at most the available permits, and each successful signal consumes one. A polled
      // waiter that does not accept the signal is dropped, and the next one is tried.
      while(true)
      { 
        synchronized(this) // for some rare cases, say, if new threads enqueue at the very time
        {
          if(permits<=0) break;
          suspendedWaiter=waiters.poll();
          if(suspendedWaiter==null) break;
          permits--;
        }

        if(!suspendedWaiter.signal()) synchronized(this){permits++;}
      }
    }
  }

  /** 
   * Release the given number of permits.  
   */
  public synchronized void releaseMany(int count) 
  {
    if(count<0) throw new IllegalArgumentException("Negative argument");
    // Runs under this monitor, so each release re-enters the same lock.
    for(int j=0;j<count;j++) release(); 
  }

  /**
   * Release the semaphore by the clients.
   */
  public void release() 
  {
    Waiter waiterToSignal;

    // if suspended, only restore the permit, rather than notifying!
    if(suspended) synchronized(this){++permits;}
    else 
    {
      while(active)
      {
          synchronized(this)
          {
            waiterToSignal=waiters.poll();
            // With no waiter queued, the permit is kept. A signalled waiter receives the permit
            // directly, so permits is not incremented.
            if (waiterToSignal==null){ ++permits; return;}
          }
          if (waiterToSignal.signal()) return; 
        // if chosen waiter was not signalled we fall through to
        // try next Waiter.
      }
    }
  }

  /** 
   * Returns current number of available permits 
   */
  public synchronized int availablePermits() 
  {
    return permits;
  }

  /** 
   * Returns true if no waiter is queued.
   */
  public synchronized boolean hasNoWaiters() 
  {
    return waiters.head==null;
  }


  protected synchronized boolean tryAcquireNow() 
  {
    // Suspension blocks immediate acquisition even when permits are available.
    if(suspended) return false;

    boolean acquired= permits>0;
    if(acquired) --permits;  
    return acquired;
  }

  /**
   * if one permit is available, acquire it and DO NOT record this Waiter; otherwise,
   * try to offer this waiter into the end of wait Queue
   */
  protected synchronized boolean tryAcquireOrWait(Waiter waiter) 
  {

    // suspended, but still allow the waiter to add in the queue.
    if(suspended) 
    {
      waiters.offer(waiter);
      return false;
    }

    boolean acquired=permits>0;
    if(acquired) --permits; else waiters.offer(waiter);
    return acquired;
  }

  protected void shutdown() { active=false; }

}
