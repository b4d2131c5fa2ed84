package com.dorlafen.cache;

import com.dorlafen.connection.Session2;
import com.dorlafen.connection.SequenceCounter;
import com.dorlafen.global.LinkedValueList;

public abstract class CacheGroup extends SequenceCounter {
  protected LinkedValueList entries = new LinkedValueList();
  
  public abstract Session2 getBackingStore();
  
  /**
   * Scans from the newest entry back, under the entries lock, so the latest holder with the id
   * wins. Non-holder entries are skipped; returns null when none matches.
   */
  public CacheGroupHolder findEntry(int id) {
    Object value = null;
    synchronized (this.entries) {
      int row = this.entries.size() - 1;
      while (true) {
        if (row >= 0) {
          value = this.entries.elementAt(row);
          if (value instanceof CacheGroupHolder && ((CacheGroupHolder)value).getId() == id) {
            return (CacheGroupHolder)value;
          }
          --row;
          continue;
        }
        break;
      }
    }
    return null;
  }
}
