/*
 * Declares the row operations that a concrete query plan must supply: encoding, loading, updating
 * and removing rows. The helper methods pass the current row buffer from getBuffer to those
 * operations and reduce their results to a void or boolean outcome.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractQuery extends QueryPlan {
   protected AbstractQuery(String name) {
      super(name);
   }

   protected abstract byte[] execute(int[] columns, Object[] values, DefaultConverter converter) throws SQLException;

   /**
    * The encoded bytes that execute returns are discarded, so a caller that needs them must call
    * execute directly.
    */
   protected void runQuery(int[] columns, Object[] values, DefaultConverter converter) throws SQLException {
      this.execute(columns, values, converter);
   }

   protected abstract int readRowInto(int[] columns, ResultSet resultSet) throws SQLException;

   protected abstract byte[] executeRows(byte[] row, Object value, Object[] values, Object[] extraValues, int[] columns, boolean flag) throws SQLException;

   protected abstract boolean executeFlag(byte[] row, boolean flag) throws SQLException;

   protected boolean executeWithFlag(boolean flag) throws SQLException {
      return this.executeFlag(this.getBuffer(), flag);
   }

   /**
    * Returns true only when executeRows gave back a non-null array; the array itself is discarded.
    */
   protected boolean executeWith(Object value, Object[] values, Object[] extraValues, int[] columns, boolean flag) throws SQLException {
      byte[] result = this.executeRows(this.getBuffer(), value, values, extraValues, columns, flag);
      return result != null;
   }
}
