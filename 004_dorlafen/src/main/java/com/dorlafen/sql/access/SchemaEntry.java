/*
 * Holds a schema entry's key, alias and owner along with two lists, and caches the Object.toString
 * result after the first call.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ObjectArrayList;

class SchemaEntry {

  String key;

  String alias;

  String owner;

  ObjectArrayList entries = new ObjectArrayList();

  ObjectArrayList freeEntries = new ObjectArrayList();

  String cachedName;

  public String toString() {
    if (cachedName == null)
      cachedName = super.toString();
    return cachedName;
  }
}
