package com.dorlafen.cache;

import com.dorlafen.connection.FrameSink;
import com.dorlafen.connection.EventHandler;
import com.dorlafen.connection.Session2;
import com.dorlafen.connection.Message;
import com.dorlafen.connection.ConnectionSettings;
import com.dorlafen.global.EvalContext;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ValueCodec;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

/**
 * Cache database that hands queued requests to a single CacheWriter thread, started on first use.
 */
public abstract class BaseCache extends Session2 {
  private EvalContext counter;
  private boolean closed = false;
  protected ObjectArrayList cacheItems = new ObjectArrayList(100);
  private volatile CacheWriter writer;
  
  public EvalContext getCounter() {
    // Created on first use with (0, 0) and dropped again by close.
    if (this.counter == null) {
      this.counter = new EvalContext(0, 0);
    }
    return this.counter;
  }
  
  public boolean isClosed() throws SQLException {
    return this.closed;
  }

  /** The threads background work of this connection runs on (getCounter under the parsers' name). */
  public EvalContext getExecutor() {
    return getCounter();
  }

  /**
   * Runs the shutdown at most once: the counter is released first, then onClose runs.
   */
  public final synchronized void close() throws SQLException {
    if (!this.closed) {
      this.closed = true;
      if (this.counter != null) {
        this.counter.release();
        this.counter = null;
      }
      onClose();
    }
  }
  
  protected abstract void onClose() throws SQLException;
  
  /**
   * Passed to Request.execute for every record the writer encodes; null by default.
   */
  protected ValueCodec getValueCodec() {
    return null;
  }
  
  // Items are held directly or through weak references, depending on the configuration.
  @SuppressWarnings("unchecked")
  protected void addItem(CacheGroup item) {
    // findItem unwraps by the same flag, so strongRefs must not change while items are held.
    if (this.settings.remote) {
      synchronized (this.cacheItems) {
        this.cacheItems.add(item);
      }
    } else {
      WeakReference ref = new WeakReference(item);
      synchronized (this.cacheItems) {
        this.cacheItems.add(ref);
      }
    }
  }
  
  public void removeItem(CacheGroup item) {
    synchronized (this.cacheItems) {
      if (this.settings.remote) {
        this.cacheItems.indexOf(item);
      } else {
        for (int i = this.cacheItems.size() - 1; i >= 0; i--) {
          if (((WeakReference)this.cacheItems.elementAt(i)).get() == item) {
            this.cacheItems.removeIndex(i);
            break;
          }
        }
      }
    }
  }
  
  public CacheGroup findItem(int id) {
    CacheGroup item;
    synchronized (this.cacheItems) {
      int i = this.cacheItems.size() - 1;
      while (true) {
        if (i >= 0) {
          if (this.settings.remote) {
            item = (CacheGroup)this.cacheItems.elementAt(i);
          } else {
            item = (CacheGroup)((WeakReference)this.cacheItems.elementAt(i)).get();
          }
          // a collected weak reference yields null
          if (item != null && item.getId() == id) {
            return item;
          }
          --i;
          continue;
        }
        break;
      }
    }
    return null;
  }
  
  public BaseCache(ConnectionSettings info, EventHandler config) {
    super(info, config);
  }
  
  public BaseCache(int open, int timeout, ConnectionSettings input, EventHandler config) {
    super(open, timeout, input, config);
  }
  
  public void setWriter(FrameSink writer) {
    // Even just setting a connection starts the writer thread.
    ensureWriter();
    if (this.writer != null) {
      this.writer.setWriter(writer);
    }
  }
  
  public FrameSink getWriter() {
    return (this.writer != null) ? this.writer.getWriter() : null;
  }
  
  /**
   * Creates the writer and starts its thread on first use. The second check under the lock keeps
   * two callers from starting two threads.
   */
  private void ensureWriter() {
    if (this.writer == null) {
      synchronized (this) {
        if (this.writer == null) {
          this.writer = new CacheWriter(this);
          new Thread(this.writer).start();
        }
      }
    }
  }
  
  public boolean enqueue(Message request) {
    ensureWriter();
    return this.writer.enqueue(request);
  }
  
  public void setWaitTime(int timeout) {
    // Has no effect until a writer exists.
    if (this.writer != null) {
      this.writer.setWaitTime(timeout);
    }
  }
}
