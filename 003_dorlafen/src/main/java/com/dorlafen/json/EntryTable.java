package com.dorlafen.json;

import java.sql.SQLException;

/**
 * A search data structure of Key/SingleValueNode Entries
 */
public interface EntryTable {

  /**
   * Returns the index of a key.
   */
  public int indexOf(String key);

  /**
   * Inserts an object with a key.
   */
  public SingleValueNode put(String key, Object value) throws SQLException;

  /**
   * Returns true if no entries are stored.
   */
  public boolean isEmpty();

  /**
   * Returns a key value at an index.
   */
  public String getKeyAt(int index);

  public boolean isStrict();

}
