package com.dorlafen.cache;

import com.dorlafen.connection.FrameSink;
import com.dorlafen.connection.Message;
import com.dorlafen.connection.MessageSession;
import com.dorlafen.connection.IntPairKey;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.LinkedValueList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.PeriodicTask;

import java.sql.SQLException;

/**
 * Background task that batches queued requests into statements on the writer connection. Writing
 * pauses while no writer is set or while sequence is more than 500 past flushedSequence.
 */
public class CacheWriter extends PeriodicTask {
  private transient final BaseCache cache;
  private FrameSink writer;
  public static final int MAX_LAG = 500;
  private int flushedSequence;
  private int sequence;
  private LinkedValueList pendingInserts;
  private LinkedValueList pendingSelects;
  private ObjectMap lookup;
  private SerialBuffer buffer;
  private int waitMillis;

  public CacheWriter(BaseCache cache) {
    this.pendingInserts = new LinkedValueList();
    this.pendingSelects = new LinkedValueList();
    this.lookup = new ObjectMap();
    this.buffer = new SerialBuffer(1024);
    this.waitMillis = 300;
    this.cache = cache;
  }

  public void setWriter(FrameSink connection) {
    this.writer = connection;
    // Treats everything numbered so far as flushed, so a new connection starts with zero lag.
    this.flushedSequence = this.sequence;
  }

  public FrameSink getWriter() {
    return this.writer;
  }

  protected int nextSequence() {
    // Wraps before overflow: after Integer.MAX_VALUE the next number is 1, so numbers stay
    // positive.
    if (this.sequence == Integer.MAX_VALUE) {
      this.sequence = 0;
    }
    return ++this.sequence;
  }

  // Kind 1 requests are queued in order; all others are keyed, so a newer request replaces a pending one.
  @SuppressWarnings("unchecked")
  public boolean enqueue(Message request) {
    // True only when a keyed request replaced one still pending for the same key.
    boolean replaced = false;
    if (request.type == 1) {
      synchronized (this.pendingInserts) {
        this.pendingInserts.add(request);
      }
    } else {
      IntPairKey key = new IntPairKey(request.flags, request.sequence);
      synchronized (this.pendingSelects) {
        this.pendingSelects.add(key);
      }
      replaced = (this.lookup.put(key, request) != null);
    }
    // Wakes processLoop, which waits on lookup between passes.
    synchronized (this.lookup) {
      this.lookup.notify();
    }
    return replaced;
  }

  /**
   * Ends the current batch. It writes a kind 264 record carrying the count of requests still
   * pending, then closes the statement. The statement is released even if closing failed. Always
   * returns null, so the caller starts a fresh statement.
   */
  private MessageSession closeResult(FrameSink writer, MessageSession statement) {
    if (statement != null) {
      try {
        Message longResultRequest = new Message(264, new Integer(this.pendingInserts.size() + this.pendingSelects.size()));
        writeRecord(statement, longResultRequest);
        statement.flush();
      } catch (SQLException ex) {
      }
      writer.setSession(statement);
      statement = null;
    }
    return statement;
  }

  /**
   * Encodes the request into the shared buffer, then binds it to the statement. The statement is
   * created on the first record of a batch. On SQLException the record is dropped and the
   * statement is returned as it was, possibly still null.
   */
  private MessageSession writeRecord(MessageSession statement, Message request) {
    try {
      // The number is negated, so records are tagged from -1 down to -Integer.MAX_VALUE.
      Message.writeMessage(this.writer.getBuffer(), -nextSequence(), request.sequence, request.payload, this.buffer, this.cache.getValueCodec());
      if (statement == null) {
        statement = this.writer.getSession();
      }
      statement.queueFrame(request.type, request.flags, request.sequence, this.buffer.getBuffer(), 0, this.buffer.size());
    } catch (SQLException ex) {
    }
    return statement;
  }

  /**
   * Values above 300000 ms are clamped. Zero leaves the current wait unchanged.
   */
  public void setWaitTime(int timeout) {
    if (timeout > 300000) {
      timeout = 300000;
    }
    if (timeout != 0) {
      this.waitMillis = timeout;
    }
  }

  /**
   * Runs until stopped or until the cache closes. Each pass drains queued inserts first, then
   * keyed requests newest first. Returns false on every exit.
   */
  @SuppressWarnings("unchecked")
  protected boolean processLoop() {
    IntPairKey lastKey = null;
    Message request = null;
    MessageSession statement = null;
    while (!isStopped()) {
      try {
        // A failing close check is treated like a closed cache.
        if (this.cache.isClosed()) {
          return false;
        }
      } catch (Throwable ex) {
        return false;
      }
      FrameSink connection = this.writer;
      // 500 is the lag limit. With sequence at 1200, writing proceeds only while flushedSequence
      // is at least 700.
      if (connection != null && this.flushedSequence >= this.sequence - 500) {
        statement = null;
        while (this.pendingInserts.size() > 0) {
          request = null;
          synchronized (this.pendingInserts) {
            if (this.pendingInserts.size() > 0) {
              request = (Message) this.pendingInserts.removeFirst();
            }
          }
          if (request != null) {
            statement = writeRecord(statement, request);
          }
        }
        while (this.pendingSelects.size() > 0) {
          // Inserts that arrive meanwhile take priority over the remaining keyed requests.
          if (this.pendingInserts.size() != 0) {
            break;
          }
          IntPairKey valueSource = null;
          synchronized (this.pendingSelects) {
            if (this.pendingSelects.size() > 0) {
              // Taken from the end, so the most recently queued key is written first.
              valueSource = (IntPairKey) this.pendingSelects.removeLast();
            }
          }
          if (valueSource != null) {
            // Same key as the last one written: flush, then wait while newer requests for it keep arriving.
            if (valueSource.equals(lastKey) && this.lookup.getValue(valueSource) != null) {
              statement = closeResult(connection, statement);
              int timeout = 0;
              IntPairKey lastPending = null;
              // Polls every 30 ms for up to waitMillis (10 polls at the default 300). Stops as
              // soon as the newest queued key differs.
              while (timeout < this.waitMillis) {
                synchronized (this.lookup) {
                  try {
                    this.lookup.wait(30);
                    timeout += 30;
                  } catch (InterruptedException e) {
                  }
                }
                lastPending = null;
                synchronized (this.pendingSelects) {
                  if (this.pendingSelects.size() > 0) {
                    lastPending = (IntPairKey) this.pendingSelects.elementAt(this.pendingSelects.size() - 1);
                  }
                }
                if (!valueSource.equals(lastPending)) {
                  break;
                }
              }
            }
            if (valueSource != null) {
              // A key may be queued more than once, but lookup holds only its latest request.
              // Later copies find null and are skipped.
              request = (Message)this.lookup.remove(valueSource);
              if (request != null) {
                statement = writeRecord(statement, request);
                lastKey = valueSource;
              }
            }
          }
        }
        closeResult(connection, statement);
        if (this.pendingInserts.size() != 0 && this.pendingSelects.size() != 0) {
          continue;
        }
        // Sleeps up to 2 s unless enqueue notifies sooner.
        synchronized (this.lookup) {
          try {
            this.lookup.wait(2000);
          } catch (InterruptedException e) {
          }
          continue;
        }
      }
      // No writer, or lag over the limit: checks again after 50 ms.
      synchronized (this.lookup) {
        try {
          this.lookup.wait(50);
        } catch (InterruptedException e) {
        }
      }
    }
    return false;
  }

  /** The thread's pass is the whole processing loop, which returns false when it ends. */
  protected boolean sweep() {
    return processLoop();
  }
}
