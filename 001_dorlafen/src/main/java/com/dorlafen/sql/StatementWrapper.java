/*
 * Wraps a JDBC Statement so that every SQLException from the delegate is first passed to the
 * owning ExceptionHandlingConnection and then rethrown unchanged. Result sets from queries,
 * getResultSet and getGeneratedKeys are wrapped in WrappedResultSet, tied to the same connection
 * and to this wrapper. getConnection returns the wrapping connection rather than the delegate's.
 * unwrap and isWrapperFor answer for the wrapper itself before asking the delegate.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class StatementWrapper implements Statement {
   /**
    * Receives every failure through handleException and is handed out by getConnection.
    */
   protected ExceptionHandlingConnection connection;
   private Statement statement;
   private boolean closed;

   public StatementWrapper(Statement statement, ExceptionHandlingConnection connection) {
      this.connection = connection;
      this.statement = statement;
   }

   /**
    * Subclasses can override this to change reporting. Each delegating method calls it before
    * rethrowing the same exception object, so the caller still sees the original error and its
    * state code.
    */
   protected void handleException(SQLException e) {
      this.connection.handleException(e);
   }

   public void close() throws SQLException {
      try {
         // A failure to close is reported to the connection like any other error and still
         // propagates.
         this.statement.close();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public boolean execute(String sql) throws SQLException {
      try {
         // true means the first result is a result set, which the caller then fetches through
         // getResultSet so that it arrives wrapped.
         return this.statement.execute(sql);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public Connection getConnection() throws SQLException {
      // Callers receive the wrapping connection, not the delegate's own connection.
      return this.connection;
   }

   public SQLWarning getWarnings() throws SQLException {
      try {
         return this.statement.getWarnings();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void clearWarnings() throws SQLException {
      try {
         this.statement.clearWarnings();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public ResultSet executeQuery(String sql) throws SQLException {
      try {
         ResultSet resultSet = this.statement.executeQuery(sql);
         // A null from the delegate stays null instead of becoming a wrapper.
         return resultSet == null ? null : new WrappedResultSet(resultSet, this.connection, this);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int executeUpdate(String sql) throws SQLException {
      try {
         return this.statement.executeUpdate(sql);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int getMaxFieldSize() throws SQLException {
      try {
         // Limits are read from and set on the delegate; the wrapper keeps no copy of them.
         return this.statement.getMaxFieldSize();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void setMaxFieldSize(int max) throws SQLException {
      try {
         this.statement.setMaxFieldSize(max);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int getMaxRows() throws SQLException {
      try {
         return this.statement.getMaxRows();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void setMaxRows(int max) throws SQLException {
      try {
         this.statement.setMaxRows(max);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void setEscapeProcessing(boolean enable) throws SQLException {
      try {
         this.statement.setEscapeProcessing(enable);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int getQueryTimeout() throws SQLException {
      // Timeout values are in seconds and pass straight through; zero means no limit under JDBC.
      try {
         return this.statement.getQueryTimeout();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void setQueryTimeout(int seconds) throws SQLException {
      try {
         this.statement.setQueryTimeout(seconds);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void cancel() throws SQLException {
      try {
         // Cancellation is forwarded to the delegate, and a failure here is reported like a failed
         // query.
         this.statement.cancel();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void setCursorName(String name) throws SQLException {
      try {
         this.statement.setCursorName(name);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public ResultSet getResultSet() throws SQLException {
      try {
         ResultSet resultSet = this.statement.getResultSet();
         // Each call builds a new WrappedResultSet, so two calls for the same current result
         // return distinct wrapper objects over one delegate result set.
         return resultSet == null ? null : new WrappedResultSet(resultSet, this.connection, this);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int getUpdateCount() throws SQLException {
      try {
         // Under JDBC, -1 here means the current result is a result set or there are no more
         // results.
         return this.statement.getUpdateCount();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public boolean getMoreResults() throws SQLException {
      try {
         // Moving to the next result happens in the delegate; a result set from it is wrapped only
         // when fetched through getResultSet.
         return this.statement.getMoreResults();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void setFetchDirection(int direction) throws SQLException {
      try {
         // Fetch direction and size are hints forwarded to the delegate.
         this.statement.setFetchDirection(direction);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int getFetchDirection() throws SQLException {
      try {
         return this.statement.getFetchDirection();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void setFetchSize(int rows) throws SQLException {
      try {
         this.statement.setFetchSize(rows);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int getFetchSize() throws SQLException {
      try {
         return this.statement.getFetchSize();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int getResultSetConcurrency() throws SQLException {
      try {
         return this.statement.getResultSetConcurrency();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int getResultSetType() throws SQLException {
      try {
         // Type, concurrency and holdability are read from the delegate.
         return this.statement.getResultSetType();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void addBatch(String sql) throws SQLException {
      try {
         // Batched SQL is held by the delegate, not by this wrapper, so clearBatch and
         // executeBatch act on the same list.
         this.statement.addBatch(sql);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void clearBatch() throws SQLException {
      try {
         this.statement.clearBatch();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int[] executeBatch() throws SQLException {
      try {
         // Per-command update counts come straight from the delegate; a batch failure is reported
         // before it propagates.
         return this.statement.executeBatch();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public boolean execute(String sql, int[] columnIndexes) throws SQLException {
      try {
         // Each overload forwards its column or key arguments unchanged; generated keys are read
         // back through getGeneratedKeys to get a wrapped result set.
         return this.statement.execute(sql, columnIndexes);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
      try {
         return this.statement.execute(sql, autoGeneratedKeys);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public boolean execute(String sql, String[] columnNames) throws SQLException {
      try {
         return this.statement.execute(sql, columnNames);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
      try {
         return this.statement.executeUpdate(sql, columnIndexes);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
      try {
         return this.statement.executeUpdate(sql, autoGeneratedKeys);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int executeUpdate(String sql, String[] columnNames) throws SQLException {
      try {
         return this.statement.executeUpdate(sql, columnNames);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public boolean getMoreResults(int current) throws SQLException {
      try {
         // current takes the JDBC constants for keeping or closing the current result set.
         return this.statement.getMoreResults(current);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public ResultSet getGeneratedKeys() throws SQLException {
      try {
         // Generated keys get the same wrapping as query results.
         ResultSet resultSet = this.statement.getGeneratedKeys();
         return resultSet == null ? null : new WrappedResultSet(resultSet, this.connection, this);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public int getResultSetHoldability() throws SQLException {
      try {
         return this.statement.getResultSetHoldability();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public boolean isClosed() throws SQLException {
      try {
         return this.statement.isClosed();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void setPoolable(boolean poolable) throws SQLException {
      try {
         // Poolability hints go to the delegate unchanged.
         this.statement.setPoolable(poolable);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public boolean isPoolable() throws SQLException {
      try {
         return this.statement.isPoolable();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public void closeOnCompletion() throws SQLException {
      try {
         // Completion closing is tracked by the delegate against its own result sets.
         this.statement.closeOnCompletion();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public boolean isCloseOnCompletion() throws SQLException {
      try {
         return this.statement.isCloseOnCompletion();
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public <T> T unwrap(Class<T> iface) throws SQLException {
      // Asking for Statement or StatementWrapper yields this wrapper, so the delegate is exposed
      // only for interfaces the wrapper does not implement.
      if (iface.isInstance(this)) {
         return iface.cast(this);
      }
      try {
         return this.statement.unwrap(iface);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      if (iface.isInstance(this)) {
         return true;
      }
      try {
         // Answers true for the wrapper's own types first, matching unwrap, and otherwise lets the
         // delegate decide.
         return this.statement.isWrapperFor(iface);
      } catch (SQLException e) {
         this.handleException(e);
         throw e;
      }
   }

   protected void checkNotClosed() throws SQLException {
      // Fails with code 270339 once the closed flag is true, and returns normally while the flag
      // is false.
      if (this.closed) {
         throw SQLState.SQLException("This statement is already closed.", 270339);
      }
   }
}
