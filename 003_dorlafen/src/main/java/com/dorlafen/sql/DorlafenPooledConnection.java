package com.dorlafen.sql;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.PooledConnection;

/**
 * Keeps at most one logical handle. The handle is held weakly, so an abandoned wrapper can be
 * collected and is then simply forgotten.
 */
public class DorlafenPooledConnection
    extends ConnectionEventSource
    implements PooledConnection {
  private DorlafenConnectionPoolDataSource ds = null;
  private String user = null;
  private String pw = null;
  private WeakReference connectionRef;

  /**
   * Only the emptiness check holds the lock. The event is fired outside it.
   */
  protected void fireConnectionError(SQLException e) {
    synchronized (listeners) {
      if (listeners.size() == 0) {
        return;
      }
    }
    fireConnectionEvent(new ConnectionEvent(this, e));
  }

  public DorlafenPooledConnection(DorlafenConnectionPoolDataSource dataSource,
                                String userName,
                                String password)
      throws SQLException {
    ds = dataSource;
    user = userName;
    pw = password;
    // The first handle is opened here, so data source failures surface from the constructor.
    getConnection();
  }

  /**
   * Closes the physical connection that this PooledConnection object represents.
   *
   * @throws SQLException
   */
  public synchronized void close() throws SQLException {
    if (connectionRef != null) {
      ConnectionWrapper c = (ConnectionWrapper) connectionRef.get();
      if (c != null) {
        c.close();
        c = null;
      }
      connectionRef = null;
    }

    // After close no former listener receives events.
    synchronized (listeners) {
      listeners.clear();
    }
  }

  /**
   * Errors while closing during finalization are dropped.
   */
  protected void finalize() {
    try {
      close();
    }
    catch (SQLException se) {
    }
  }

  /**
   * Creates and returns a Connection object that is a handle for the physical
   * connection that this PooledConnection object represents.
   *
   * @return Connection
   * @throws SQLException
   */
  public synchronized Connection getConnection() throws SQLException {
    if (connectionRef != null) {
      ConnectionWrapper c = (ConnectionWrapper) connectionRef.get();
      if (c != null) {
        c.close();
        c = null;
      }
      connectionRef = null;
    }

    // Each call asks the data source for another physical connection with the stored credentials.
    ConnectionWrapper wrapper = new ConnectionWrapper(this,
        ds.getPhysicalConnection(user, pw));
    connectionRef = new WeakReference(wrapper);

    return wrapper;
  }

  /** ConnectionEventSource's name: an error (or, with null, the close) of the handle. */
  protected void handleError(SQLException e) {
    fireConnectionError(e);
  }

  private final java.util.Vector statementListeners = new java.util.Vector();

  /**
   * Registers a statement listener. The handle's statements are not pooled here, so no statement
   * event is ever fired to it.
   */
  public void addStatementEventListener(javax.sql.StatementEventListener listener) {
    if (!statementListeners.contains(listener))
      statementListeners.addElement(listener);
  }

  public void removeStatementEventListener(javax.sql.StatementEventListener listener) {
    statementListeners.removeElement(listener);
  }

}
