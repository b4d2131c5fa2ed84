/*
 * Pairs an owning call statement with a second call statement prepared from SQL, and closes the
 * second one at most once, either explicitly or on finalization.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

class CallableStatementHolder {
   ProcedureCallStatement owner;
   ProcedureCallStatement statement;

   public CallableStatementHolder(AbstractConnection connection, ProcedureCallStatement owner, String sql) throws SQLException {
      this.owner = owner;
      // As JDBC constants, 1004, 1008 and 2 are scroll-insensitive, updatable and
      // close-cursors-at-commit.
      this.statement = (ProcedureCallStatement)connection.prepareCall(sql, 1004, 1008, 2);
   }

   protected void finalize() {
      this.closeStatement();
   }

   protected void closeStatement() {
      if (this.statement != null) {
         try {
            this.statement.close();
         } catch (SQLException e) {
            // ignored while closing
         } finally {
            this.statement = null;
         }
      }

   }
}
