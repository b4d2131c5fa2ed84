package com.dorlafen.sql.access;

import com.dorlafen.global.ObjectList;

class SchemaEntry {

  String key;

  String alias;

  String owner;

  ObjectList entries = new ObjectList();

  ObjectList freeEntries = new ObjectList();

  private String cachedName;

  public String toString() {
    // Object's identity string is computed once and reused.
    if (cachedName == null)
      cachedName = super.toString();
    return cachedName;
  }
}
