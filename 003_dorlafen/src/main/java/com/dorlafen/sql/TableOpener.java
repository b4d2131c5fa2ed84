/*
 * Opens tables through a static ObjectPool that is built once with a TableFactory and shared by
 * every TableOpener. Each instance also carries one table handle, set at construction and cleared
 * by releaseHandle. Both openTable overloads ask the pool for the entry keyed by the object's
 * string form, passing the connection, view and object as creation arguments along with the
 * connection settings. A sentinel result from the pool becomes a timeout SQLException. The
 * RoutineInfo overload wraps the pooled TableOpener in a new TableRef, while the String overload
 * returns the pooled object itself as the TableRef.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.DbConstants;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Opens tables through a shared pool of opened handles.
 * 
 */
public class TableOpener extends com.dorlafen.storage.AbstractStorageBase {
  /**
   * The opened table handle.
   */
  private Object tableHandle;

  /**
   * The shared pool of opened tables.
   */
  private static transient com.dorlafen.storage.ObjectPool openCache;

  static
  {
      openCache = new com.dorlafen.storage.ObjectPool(new TableFactory());
  }
 
    protected TableOpener(final String position, final String name,
        final Object handle, final int flags, final int version, final int level)
            throws SQLException
    {
        super(position, name, flags, version, level);
        tableHandle = handle;
    }
    
    public Object getTableHandle() {
      return tableHandle;
    }

  /**
   * Releases the table handle.
   * @throws SQLException 
   */
  public void releaseHandle() throws SQLException {
    tableHandle = null;
  }

  protected com.dorlafen.storage.ObjectPool getOpenCache()
  {
      return openCache;
  }
 
  /**
   * Opens a table through the shared pool.
   *
   * @throws SQLException when opening times out
   */
  public static final TableRef openTable(final BaseConnection connection,
     final QualifiedName view, final RoutineInfo object)
          throws SQLException
  {
        final String name = object.toString();
        final Object handle = openCache.getOrCreate(name, 4096,
            new Object[] { connection, view, object },
                6,
                    connection.getSettings());

      // The sentinel means the pool produced no handle; the message reports the timeout from the
      // settings in milliseconds.
      if (handle == DbConstants.SENTINEL_OBJECT)
      {
          throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
              + connection.getSettings().timeout + " msecs to open a table of "
                  + view.getName() + ".", 721152);
      }
      
    return new TableRef(view, (TableOpener) handle,
        connection.getSettings(), connection.getSettings().flags);
  }
  
  public static final TableRef openTable(final BaseConnection connection,
      final QualifiedName view, final String object)
          throws SQLException
  {
        // Calling toString on a String returns that same string, so the pool key here is the
        // object name itself.
        final String name = object.toString();
        final Object handle = openCache.getOrCreate(name, 4096,
            new Object[] { connection, view, object },
                6,
                    connection.getSettings());
        if (handle == DbConstants.SENTINEL_OBJECT)
        {
          throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
              + connection.getSettings().timeout + " msecs to open a table of "
                  + view.getName() + ".", 721152);
        }
      
    return (TableRef) handle;
  }
}
