/*
 * Abstract base for a table on a DBF file that turns filter conditions into cached row sets and
 * builds result sets through subclass hooks. executeQuery fills a Vector through fillResults and
 * hands it to buildResultSet. Filter results are BaseKey objects kept in a per-table ObjectCache
 * under string keys. lookupEntry reserves a missing key with a marker, and cacheEntry later stores
 * or removes it, evicting by hit counts when the estimated size passes the limit. loadChain
 * narrows a first condition's rows by each further condition, reusing cached intermediate results
 * under keys joined with "&".
 */
package com.dorlafen.sql;

import com.dorlafen.dbf.BaseFile;
import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.DbfFileHandle;
import com.dorlafen.expr.Expression;
import com.dorlafen.global.FlagList;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectCache;
import com.dorlafen.sql.common.BaseColumn;
import com.dorlafen.sql.common.ColumnSpec;
import com.dorlafen.util.Bucket;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public abstract class BaseTable extends BaseFile {
   /**
    * Placeholder put into the cache by lookupEntry while one thread builds the entry for a key, so
    * other threads asking for that key wait instead of building it too.
    */
   private static final transient Object pendingMarker = new Object();
   protected int mode;
   protected String tableName = null;
   protected int lockType;
   protected ParamBatchStatement cursor;
   /**
    * Row data and cache references dropped by closeCursor and releaseResources; transient, so they
    * are not kept when the object is serialized.
    */
   protected transient Object[] rowBuffer = null;
   protected transient FlagList cacheRef = null;
   protected static final int UNSET_VALUE = -1;
   protected static final int NOT_SET = -2;
   protected transient ObjectCache cache = null;
   /**
    * Byte budget for the cache; cacheEntry starts evicting once cacheSize exceeds it.
    */
   private transient int cacheLimit;
   /**
    * Estimated cache size: the sum of memorySize() plus 32 for each cached entry.
    */
   private transient int cacheSize = 0;
   /**
    * Running total of hits, used in cacheEntry to work out the average hits per cached key.
    */
   private transient int usageCount = 0;
   public static final int DEFAULT_CACHE_SIZE = 2000000;
   private static final int ENTRY_OVERHEAD = 32;

   protected String getTypeName() {
      return "table";
   }

   /**
    * Maps lockType codes 0 to 6 to a readable lock description, or "CLOSED" when the file is
    * closed, and appends " idle" when the file is idle.
    */
   protected String getLockState() {
      String state = null;
      if (this.isClosed()) {
         state = "CLOSED";
      } else {
         switch(this.lockType) {
         case 0:
            state = "EXCLUSIVE WRITE";
            break;
         case 1:
            state = "EXCLUSIVE READ/WRITE";
            break;
         case 2:
            state = "SHARED WRITE";
            break;
         case 3:
            state = "SHARED READ/WRITE";
            break;
         case 4:
            state = "EXCLUSIVE READ";
            break;
         case 5:
         case 6:
            state = "SHARED READ";
         }

         if (this.isIdle()) {
            state = state + " idle";
         }
      }

      return state;
   }

   public ResultSet executeQuery() throws SQLException {
      Vector rows = new Vector();
      this.fillResults(rows);
      String label = null;
      return this.buildResultSet(rows, label);
   }

   protected abstract ResultSet buildResultSet(Vector rows, String label) throws SQLException;

   public abstract void fillResults(Vector rows) throws SQLException;

   public abstract DbfFileHandle getRowDescriptor();

   /**
    * Takes a snapshot of the cache while holding its lock, then filters outside the lock so other
    * threads are not blocked. Each slot of the snapshot is cleared as it is read.
    */
   public static Vector filterTables(ObjectCache cache) {
      Object[] entries = null;
      synchronized(cache) {
         entries = cache.elements();
      }

      Vector tables = new Vector(entries.length);

      for(int i = 0; i < entries.length; ++i) {
         if (entries[i] instanceof BaseTable) {
            tables.addElement(entries[i]);
         }

         entries[i] = null;
      }

      entries = null;
      return tables;
   }

   protected abstract BaseKey openCachedEntry(ChangeListener listener, FilterCondition condition, int options, BindContext context, String charset, boolean useCache) throws SQLException;

   protected int lastIndex() throws SQLException {
      return this.size() - 1;
   }

   public abstract int size();

   public abstract int fetchRows(boolean forward, int count) throws SQLException;

   /**
    * Empties and drops the filter cache and forgets the row buffer; the cursor object itself is
    * left to releaseResources.
    */
   public void closeCursor() throws SQLException {
      if (this.cache != null) {
         this.cache.clear();
         this.cache = null;
         this.cacheSize = 0;
      }

      this.rowBuffer = null;
      this.cacheRef = null;
   }

   /**
    * Cache key made of the handle name, then the type code cast to a single char, then "&" and the
    * suffix.
    */
   public static final String makeKeyWithSuffix(DbfFileHandle handle, int type, String suffix) throws SQLException {
      return handle.getName() + (char)type + "&" + suffix;
   }

   public static final String makeKey(DbfFileHandle handle, int type) throws SQLException {
      return handle.getName() + (char)type;
   }

   public int getMode() {
      return this.mode;
   }

   public String getTableName() {
      return this.tableName;
   }

   protected BaseTable(String name, String path, int lockType, int mode, int accessFlags, int bufferSize, int cacheLimit) throws SQLException {
      super(name, path, lockType, accessFlags, bufferSize);
      this.lockType = lockType;
      this.mode = mode;
      this.cacheLimit = cacheLimit;
   }

   /**
    * Closes and forgets the batch cursor and drops the row references; the filter cache is left
    * alone.
    */
   protected void releaseResources() {
      if (this.cursor != null) {
         this.cursor.close();
         this.cursor = null;
      }

      this.cacheRef = null;
      this.rowBuffer = null;
   }

   protected abstract int execute(int command, String sql, Object[] params) throws SQLException;

   /**
    * Any cached filter results are thrown away when a statement on this table closes, since they
    * may no longer match the data.
    */
   protected void onStatementClosed(BaseTable2 statement) throws SQLException {
      if (this.cacheSize > 0 && this.cache != null) {
         this.cache.clear();
         this.cacheSize = 0;
      }

   }

   /**
    * Stores a built entry, or removes the key when the entry is null or marked uncacheable, which
    * also clears the pending marker lookupEntry left. Over the limit, averageUse = usageCount /
    * cache.size(), for example 30 hits over 10 keys gives 3. Entries with at least 3 hits are kept
    * and their counts reset. When averageUse is 1 or less, only the low-hit entries at odd
    * positions are dropped. Sizes are recounted while scanning.
    */
   protected void cacheEntry(String key, BaseKey entry) {
      synchronized(this.cache) {
         if (entry != null && !entry.uncacheable) {
            if (this.cacheSize > this.cacheLimit) {
               // over the limit: keep the more used entries, then only every third one if still too big
               Object[] keys = this.cache.keys();
               int averageUse = this.usageCount / this.cache.size();
               this.usageCount = 0;
               this.cacheSize = 0;
               if (averageUse <= 1) {
                  for(int i = 0; i < keys.length; ++i) {
                     Object value = this.cache.get(keys[i]);
                     if (value instanceof BaseKey) {
                        BaseKey cached = (BaseKey)value;
                        if (cached.hitCount <= averageUse && i % 2 != 0) {
                           this.cache.remove(keys[i]);
                        } else {
                           cached.hitCount = 0;
                           this.cacheSize += cached.memorySize() + 32;
                        }
                     }
                  }
               } else {
                  for(int i = 0; i < keys.length; ++i) {
                     Object value = this.cache.get(keys[i]);
                     if (value instanceof BaseKey) {
                        BaseKey cached = (BaseKey)value;
                        if (cached.hitCount >= averageUse) {
                           cached.hitCount = 0;
                           this.cacheSize += cached.memorySize() + 32;
                        } else {
                           this.cache.remove(keys[i]);
                        }
                     }
                  }
               }

               // Second pass if still over budget: only every third key by position survives, for
               // example keys 0, 3, 6. Pending markers are skipped by both passes.
               if (this.cacheSize > this.cacheLimit) {
                  this.cacheSize = 0;

                  for(int i = 0; i < keys.length; ++i) {
                     Object value = this.cache.get(keys[i]);
                     if (value instanceof BaseKey) {
                        BaseKey cached = (BaseKey)value;
                        if (i % 3 == 0) {
                           this.cacheSize += cached.memorySize() + 32;
                        } else {
                           this.cache.remove(keys[i]);
                        }
                     }
                  }
               }
            }

            // The new entry is added after eviction, so cacheSize may end slightly above the
            // limit.
            this.cacheSize += entry.memorySize() + 32;
            this.usageCount += entry.hitCount;
            this.cache.put(key, entry);
         } else {
            this.cache.remove(key);
         }

      }
   }

   /**
    * Returns the cached entry and counts a hit for it. It returns null when the key is absent, and
    * unless skipCache is set it reserves the key first. A caller that got null with skipCache
    * false must later call cacheEntry for that key, or other threads keep polling every 20 ms.
    */
   protected BaseKey lookupEntry(String key, boolean skipCache) {
      BaseKey found = null;

      Object value;
      do {
         synchronized(this.cache) {
            value = this.cache.get(key);
            // reserve the key so that other threads wait for this one to build the entry
            if (value == null && !skipCache) {
               this.cache.put(key, pendingMarker);
            }
         }

         if (value == null) {
            break;
         }

         if (value instanceof BaseKey) {
            found = (BaseKey)value;
            ++found.hitCount;
            ++this.usageCount;
            break;
         }

         if (value == pendingMarker) {
            try {
               Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
         }
      } while(value != null);

      return found;
   }

   /**
    * The conditions are visited in the order given by the order array, which must have at least
    * one element. The first condition is opened as its own cached entry, and each later one
    * narrows the result. The loop stops early once the result is empty.
    */
   protected AbstractRowCursor loadChain(ChangeListener listener, Object[] conditions, int[] order, int options, BindContext context, String charset) throws SQLException {
      FilterCondition first = (FilterCondition)conditions[order[0]];
      BaseKey result = this.openCachedEntry(listener, first, options, context, charset, true);
      int prefixChar = first.prefixChar;

      for(int i = 1; i < order.length && result.count() != 0; ++i) {
         FilterCondition next = (FilterCondition)conditions[order[i]];
         result = this.loadChained(prefixChar, listener, result, next, options, context, charset);
      }

      return result.toCursor(first.closeChar);
   }

   /**
    * When the previous result has at most 8 rows, the condition is not evaluated on its own. Only
    * its key text is built, and an already cached operand is used if present. Otherwise the
    * previous rows are filtered directly. With more rows, the operand is opened as a full cached
    * entry and the two results are joined.
    */
   private final BaseKey loadChained(int prefixChar, ChangeListener listener, BaseKey previous, FilterCondition condition, int options, BindContext context, String charset) throws SQLException {
      BaseKey operand = null;
      String operandKey;
      if (previous.count() <= 8) {
         operandKey = FilterCondition.appendTo(condition, Expression.build(condition.firstOperand, condition.secondOperand, 1, charset)).toString();
      } else {
         operand = this.openCachedEntry(listener, condition, options, context, charset, true);
         operandKey = operand.key;
      }

      // For example, a previous key "A" and an operand key "B" give the chain key "A&B".
      String chainKey = previous.key + "&" + operandKey;
      BaseKey result = this.lookupEntry(chainKey, condition.skipCache);
      if (result != null) {
         return result;
      } else {
         try {
            Object value;
            if (operand == null) {
               value = this.cache.get(operandKey);
               if (value instanceof BaseKey) {
                  operand = (BaseKey)value;
               }
            }

            if (operand != null) {
               result = QueryExecutor.joinOperandsWithPrecision(chainKey, prefixChar, previous, operand);
            } else {
               value = this.filterEntries(listener, previous, condition, options, context, charset);
               // filterEntries returns either an IntList of row numbers or a Bucket, and each is
               // wrapped in the matching key type under the chain key.
               if (value instanceof IntList) {
                  result = new IntSetKey(chainKey, (IntList)value, previous.tag);
               } else {
                  result = new BucketKey(chainKey, (Bucket)value, previous.tag);
               }
            }
         } finally {
            // Runs even when building failed. The result inherits the operand's uncacheable flag.
            // Unless skipCache is set, cacheEntry is called, which either stores the result or,
            // for null, removes the pending marker reserved by lookupEntry.
            if (result != null) {
               result.uncacheable = operand != null && operand.uncacheable;
            }

            if (!condition.skipCache) {
               this.cacheEntry(chainKey, result);
            }

         }

         return result;
      }
   }

   protected abstract Object filterEntries(ChangeListener listener, BaseKey previous, Expression condition, int options, BindContext context, String charset) throws SQLException;

   protected abstract BaseColumn getColumn(int index) throws SQLException;

   protected abstract boolean matchesRecord(Object key, byte[] record);

   protected abstract void releaseRecord(Object key);

   protected abstract void removeStatement(BaseTable2 statement);

   protected abstract int findRow(ResultRow row, String charset) throws SQLException;

   protected abstract ColumnDescriptor createColumn(ResultRow row, int index, String charset) throws SQLException;

   protected abstract int getColumnIndex(String name);

   protected abstract ColumnDescriptor defineColumn(ColumnInfo info, int index, ColumnSpec spec, int flags, String charset) throws SQLException;

   protected void recordBatch(String sql, Object[] params) throws SQLException {
      this.recordBatch(sql, params, 0);
   }

   /**
    * Parameters are recorded for batch replay only when there are parameters and the table mode is
    * 4096; otherwise nothing happens.
    */
   protected void recordBatch(String sql, Object[] params, int offset) throws SQLException {
      if (params != null && this.mode == 4096) {
         ParamBatchStatement.record(this, sql, params, offset);
      }

   }
}
