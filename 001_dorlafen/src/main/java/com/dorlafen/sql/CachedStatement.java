/*
 * Binds a query plan to a CachedResultSet. Each operation casts the inherited resultSet to that
 * type and forwards the call, passing either the cursor state in the state field or the current
 * row bytes. The state field starts as null and is not assigned in this class, so it must be set
 * before any method that reads it or getBuffer runs. The update and remove paths reset the state's
 * status to 0 in a finally block, whether or not the delegate call throws.
 */
package com.dorlafen.sql;

import com.dorlafen.data.ByteKey;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CachedStatement extends ParamSpec {
   protected transient ByteRowSet state = null;

   protected CachedStatement(CachedResultSet owner, String name) {
      super(owner, name);
   }

   protected QueryContext getStateHandle() {
      return this.state;
   }

   protected int getNoResultCode() {
      return -2;
   }

   /**
    * The current row is the slot at index current in the state's slot array.
    */
   public byte[] getBuffer() {
      return this.state.slots[this.state.current];
   }

   protected byte[] transform(byte[] row, int index) throws SQLException {
      return ((CachedResultSet) this.resultSet).getRowBytes(row, index);
   }

   public int getLength() throws SQLException {
      return ((CachedResultSet) this.resultSet).getIndex(this.getBuffer());
   }

   public void finishState() throws SQLException {
      ((CachedResultSet) this.resultSet).rewindTo(this.state);
   }

   public void closeState() throws SQLException {
      ((CachedResultSet) this.resultSet).resetRow(this.state);
   }

   public boolean check(int offset) throws SQLException {
      return ((CachedResultSet) this.resultSet).moveRelative(this.state, offset);
   }

   /**
    * tryBytes and tryLob both position the cursor with mode 1; tryLob first takes the raw bytes
    * from the ByteKey.
    */
   public boolean tryBytes(byte[] key) throws SQLException {
      return this.tryOnce(key, 1);
   }

   public boolean tryLob(ByteKey key) throws SQLException {
      return this.tryOnce(key.getBytes(), 1);
   }

   private boolean tryOnce(byte[] key, int mode) throws SQLException {
      return ((CachedResultSet) this.resultSet).moveToKey(key, this.state, mode);
   }

   /**
    * The parameter resultSet is the source rows to load, while this.resultSet is the cached set
    * that loads them.
    */
   protected int readRowInto(int[] columns, ResultSet resultSet) throws SQLException {
      return ((CachedResultSet) this.resultSet).loadRows(columns, resultSet);
   }

   protected byte[] execute(int[] columns, Object[] values, DefaultConverter converter) throws SQLException {
      return ((CachedResultSet) this.resultSet).encodeRow(columns, values, converter);
   }

   /**
    * Because the status reset sits in finally, a failed update still leaves the state's status at
    * 0.
    */
   protected byte[] executeRows(byte[] row, Object value, Object[] values, Object[] extraValues, int[] columns, boolean flag) throws SQLException {
      try {
         byte[] result = ((CachedResultSet) this.resultSet).updateRow(row, value, values, extraValues, columns, flag);
         return result;
      } finally {
         this.state.status = 0;
      }
   }

   /**
    * Returns true when the delegate collection contains the state's current value.
    */
   public boolean hasMore() throws SQLException {
      return ((CachedResultSet) this.resultSet).getDelegate().contains(this.state.getCurrentValue());
   }

   protected boolean executeFlag(byte[] row, boolean flag) throws SQLException {
      try {
         boolean result = ((CachedResultSet) this.resultSet).removeRow(row, flag);
         return result;
      } finally {
         this.state.status = 0;
      }
   }

   /**
    * The key is cast to IndexLookupKey, so any other LookupKey type fails with a
    * ClassCastException.
    */
   public Object lookupKey(LookupKey key, int mode, String encoding) throws SQLException {
      return ((CachedResultSet) this.resultSet).getCachedValue(this.state, (IndexLookupKey) key, mode, encoding);
   }

   public boolean isComplete() throws SQLException {
      return ((CachedResultSet) this.resultSet).sendBytes(this.getBuffer());
   }
}
