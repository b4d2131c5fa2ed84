/*
 * Tracks whether an operation may keep running through one volatile state word that starts at
 * normal (1) and, once it leaves normal, never changes again. Callers poll throwIfInterrupted,
 * which turns a timed-out or canceled state into an SQLException naming the description. cancel,
 * suspend and setTimeout change the state only from normal, under the object's lock.
 */
package com.dorlafen.storage;

import com.dorlafen.global.CacheKey;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class CancelableOperation
  implements CacheKey
{
  /**
   * Written under the lock but read without it by throwIfInterrupted, so volatile is what makes a
   * change from another thread visible to that read.
   */
  private volatile int state = 1;

  private String description;

  public static final int STATE_NORMAL = 1;

  private static final int STATE_IDLE = 1;

  private static final int STATE_PAUSED = 2;

  private static final int STATE_TIMED_OUT = 4;

  private static final int STATE_CANCELED = 8;

  public CancelableOperation(String value)
  {
    this.description = value;
  }

  protected void finalize()
  {
    // An object that is reclaimed is marked canceled, unless it was already paused or timed out.
    cancel();
  }

  public synchronized void cancel()
  {
    if (this.state == STATE_NORMAL)
      this.state = STATE_CANCELED;
  }

  public synchronized void suspend()
  {
    if (this.state == STATE_NORMAL)
      this.state = STATE_PAUSED;
  }

  public void throwIfInterrupted()
    throws SQLException
  {
    // A paused state (2) matches no case and throws nothing, so only a time-out or a cancel stops
    // the caller.
    switch (this.state) {
    case STATE_TIMED_OUT:
      throw SQLState.SQLException(new StringBuffer().append("Query timeout for ").append(this.description).toString(), 721152);

    case STATE_CANCELED:
      throw SQLState.SQLException(new StringBuffer().append("Operation Canceled for ").append(this.description).toString(), 721408);
    }
  }

  /** The same as throwIfInterrupted (the query compiler's names). */
  public void checkCancel()
    throws SQLException
  {
    throwIfInterrupted();
  }

  public void checkCanceled()
    throws SQLException
  {
    throwIfInterrupted();
  }

  public synchronized boolean isInterrupted(int type)
  {
    return this.state != STATE_NORMAL;
  }

  public boolean isTimedOut(int type)
  {
    return false;
  }

  public synchronized void setTimeout(int type)
  {
    // Only type 1 has any effect; other types leave the state as it is.
    if (!isInterrupted(type))
      switch (type) {
      case 1:
        if (this.state == STATE_NORMAL)
          this.state = STATE_TIMED_OUT;
        break;
      }
  }
}
