/*
 * Caches values by string key in an ObjectMap and coordinates which caller may create or load a
 * value. While a key is claimed, it holds an ExpiringValue placeholder, which fulfill later
 * replaces with the real object or removes. Reservable values are handed out only after reserve
 * succeeds, and ResourceRef entries come back through releaseEntry, which decides whether the map
 * keeps the entry's value or drops the key. Callers that find a key claimed sleep 5 ms at a time
 * and retry until their timeout is spent.
 */
package com.dorlafen.storage;

import com.dorlafen.global.DbConstants;
import com.dorlafen.global.ExpiringValue;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.RowValue;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public final class ObjectPool
{
  private ObjectMap cache = new ObjectMap(100, true);

  private ObjectFactory factory;

  public ObjectMap getCache()
  {
    return this.cache;
  }

  public ObjectPool(ObjectFactory factory) {
    this.factory = factory;
  }

  public boolean acquireWithTimeout(String key, int timeout) {
    while (true) {
      // The timeout is passed multiplied by 100 (20 becomes 2000). The value returned as old picks
      // the case: a placeholder or a Reservable means the key is held, null returns true, and any
      // other value is replaced by a fresh placeholder if it is still current.
      Object old = this.cache.putOrRefresh(key, timeout * 100);
      if ((old instanceof ExpiringValue) || (old instanceof Reservable))
      {
        // another caller holds the placeholder; wait for it
        try {
          Thread.sleep(5L);
          // Each wait sleeps 5 ms but charges 10 to timeout, so a timeout of 100 allows about ten
          // retries.
          timeout -= 10;
        } catch (InterruptedException ex) {
        }
      }
      else {
        if (old == null)
        {
          return true;
        }if (!(old instanceof Reservable))
          synchronized (this.cache) {
            // This is rechecked under the map lock so that a value another thread changed since
            // putOrRefresh is not overwritten; if it did change, the loop tries again.
            if (this.cache.getValue(key) == old)
            {
              this.cache.put(key, new ExpiringValue(timeout));

              return true;
            }
          }
      }
      if (timeout <= 0) break;
    }
    return false;
  }

  public boolean acquire(String key)
  {
    return fulfill(key, null);
  }

  public boolean fulfill(String key, Object object)
  {
    // Acts only while the key still holds a placeholder: a null object removes the key, and any
    // other object takes the placeholder's place. If there is no placeholder, nothing changes and
    // false is returned.
    synchronized (this.cache) {
      Object old = this.cache.getValue(key);
      if ((old instanceof ExpiringValue)) {
        if (object == null)
          this.cache.remove(key);
        else
          this.cache.put(key, object);
        return true;
      }
    }
    return false;
  }

  /** The text table's name for acquireWithTimeout: claims key (a placeholder) within timeout. */
  public boolean lockKey(String key, int timeout)
  {
    return acquireWithTimeout(key, timeout);
  }

  /** The text table's name for acquire: drops the placeholder of key. */
  public boolean release(String key)
  {
    return acquire(key);
  }

  /** The text table's name for fulfill: value takes the place of key's placeholder. */
  public boolean release(String key, Object value)
  {
    return fulfill(key, value);
  }

  public boolean contains(String key)
  {
    synchronized (this.cache) {
      return this.cache.getValue(key) != null;
    }
  }

  public Object get(String key)
  {
    synchronized (this.cache) {
      return this.cache.getValue(key);
    }
  }

  public void markForLoad(String key, ResourceRef ref) throws SQLException
  {
    boolean release = false;
    // Checked once without the lock and again under it, so only one caller installs the 2000
    // placeholder and goes on to call releaseEntry with remove set to true.
    if (ref.needsLoad())
      synchronized (this.cache) {
        if (ref.needsLoad())
        {
          this.cache.put(key, new ExpiringValue(2000));

          release = true;
        }
      }
    if (release)
      releaseEntry(ref, true);
  }

  public final void releaseAll()
  {
    ResourceRef ref = null;
    Object[] values;

    // The map is copied and cleared under its lock first, so new lookups miss while each
    // ResourceRef is closed. An SQLException from one entry is swallowed so the rest still close.
    // The final clear drops the values that releaseEntry put back.
    synchronized (this.cache) {
      values = this.cache.getValues();
      this.cache.clear();
    }
    // Released outside the map's lock: releaseEntry takes the entry's lock, then the map's.
    {
      for (int i = 0; i < values.length; i++) {
        if (values[i] instanceof ResourceRef) {
          ref = (ResourceRef)values[i];
          try
          {
            releaseEntry(ref, false);
          }
          catch (SQLException ex) {
          }
        }
        values[i] = null;
      }
      ref = null;
    }
    synchronized (this.cache) {
      this.cache.clear();
    }
  }

  public void releaseEntry(ResourceRef entry, boolean remove) throws SQLException
  {
    String key = entry.key;
    try {
      // close runs first; the finally still updates the map if close throws, and the exception
      // then propagates to the caller.
      entry.close();
    }
    finally {
      synchronized (entry) {
        synchronized (this.cache) {
        // An idle entry is reset, and its value, if any, takes the key's slot; a null value
        // removes the key. An entry still in use keeps its slot unless remove is true.
        if (!entry.isInUse()) {
          entry.reset();
          if (entry.getValue() == null)
            this.cache.remove(key);
          else {
            // prune plain cached values once the map grows large
            if (this.cache.size() > 2000)
            {
              // Only plain non-null values are removed here; placeholders and ResourceRefs stay,
              // and the entry's own value is put back right after.
              Object[] keys = this.cache.getKeys();
              for (int i = 0; i < keys.length; i++) {
                Object value = this.cache.getValue(keys[i]);
                if ((value != null) && (!(value instanceof ExpiringValue)) && (!(value instanceof ResourceRef)))
                  this.cache.remove(keys[i]);
              }
            }
            this.cache.put(key, entry.getValue());
          }
        }
        else if (remove) this.cache.remove(key);
        }
      }
    }
  }

  public final Object getOrCreate(String key, int mask, Object creator, int priority, Session session) throws SQLException
  {
    return getOrCreateWithTimeout(key, mask, creator, priority, session, session.lockTimeout);
  }

  public final Object getOrCreateWithTimeout(String key, int mask, Object creator, int priority, Session session, int timeout)
    throws SQLException
  {
    // The wait is never shorter than the session's lockTimeout or than 1000; a timeout of 300 with
    // a lockTimeout of 500 becomes 500 and then 1000.
    if (timeout < session.lockTimeout) {
      timeout = session.lockTimeout;
    }
    if (timeout < 1000) timeout = 1000;
    ResourceRef ref = null;
    do
    {
      Object old = this.cache.putOrRefresh(key, timeout);
      if ((old instanceof Reservable))
      {
        Reservable res = (Reservable)old;
        // A Reservable is reserved, then checked again for busy and for still being the key's
        // value before it is returned. If any check fails, the finally releases the reservation
        // and the loop waits.
        if (!res.isBusy())
        {
          boolean reserved = false;
          try
          {
            res.reserve(priority);
            reserved = true;
            if (!res.isBusy())
            {
              if (this.cache.getValue(key) == res)
              {
                if ((res instanceof StreamBase)) {
                  ((StreamBase)res).touch(priority);
                }
                reserved = false; return res;
              }
            }
          } catch (SQLException ex) {
            // The SQLException is rethrown only if res is still cached; if it was replaced in the
            // meantime, the loop retries. A NullPointerException is ignored the same way.
            if (this.cache.getValue(key) == res)
              throw ex; 
          }
          catch (NullPointerException ex)
          {
          }
          finally {
            if (reserved) { 
              try { res.release(priority, timeout); }
              catch (Exception ex) {
              }
            }
          }
        }
      }
      else if (!(old instanceof ExpiringValue)) {
        // put a placeholder while the value is being created
        boolean created = true;
        if (old != null) {
          synchronized (this.cache) {
            if (this.cache.getValue(key) == old)
              this.cache.put(key, new ExpiringValue(timeout));
            else {
              created = false;
            }
          }
        }
        if (created)
        {
          try {
            // The factory receives the previous value. A null result puts old back and returns
            // null only when there was no previous value; otherwise the loop waits and retries.
            Object value = this.factory.create(key, mask, creator, priority, session, old);

            if (value == null)
            {
              this.cache.put(key, old);
              if (old == null) {
                return value;
              }
            } else {
              String oldKey = key;
              // A ResourceRef owned by another pool is wrapped in a PooledEntry under the
              // requested key, while one owned by this pool or by none goes under its own key. A
              // RowValue goes under its text form, and the old key is removed in the same locked
              // step.
              if ((value instanceof ResourceRef)) {
                ref = (ResourceRef)value;
                ObjectPool owner = ref.getOwner();
                if ((owner != null) && (owner != this)) {
                  value = new PooledEntry(this, ref, key, ref.getSize(), priority, timeout);
                }
                else
                  key = ref.key;
              }
              else if ((value instanceof RowValue)) {
                key = ((RowValue)value).appendTo(new StringBuffer()).toString();
              }

              if (key == oldKey)
                this.cache.put(key, value);
              else {
                synchronized (this.cache) {
                  this.cache.remove(oldKey);
                  this.cache.put(key, value);
                }
              }
              return value;
            }
          } catch (SQLException ex) {
            // old is restored on failure so the placeholder does not outlive the attempt; errors
            // other than SQLException are wrapped before they are thrown.
            this.cache.put(key, old);
            throw ex;
          } catch (Throwable ex) {
            this.cache.put(key, old);
            throw SQLState.SQLException(ex, 270336);
          }
        }
      }
      if (timeout <= 0) break;
      try {
        Thread.sleep(5L);
        timeout -= 5;
      }
      catch (InterruptedException ex) {
      }
    }while (timeout > 0);

    // Reached only once the timeout is spent; callers get this sentinel object instead of null.
    return DbConstants.SENTINEL_OBJECT;
  }
}
