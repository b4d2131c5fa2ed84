/*
 * Builds a trie over the parts of each NamePath, one level per part, so the names in a table can
 * be found by walking their parts. Each full name's position in the input array is stored at its
 * last part, with attributes kept in a separate map.
 */
package com.dorlafen.charset;

import com.dorlafen.global.BaseCache;
import com.dorlafen.global.ValueConverter;

// Trie index of names in a table, for faster lookup of names.
class NameTrie {
  /**
   * For each part, elements holds either an Integer index for a name ending there or a subtrie for
   * longer names. attributes holds only final parts, stored without their first character.
   */
  protected BaseCache elements, attributes;
  protected int index;
  /**
   * Caches the result of getKeys and is cleared by every insert that changes this level.
   */
  private String[] keys;

  /**
   * The root uses index -1. A subtrie keeps the index of the name that became its prefix, or -1
   * if no name has that prefix.
   */
  private NameTrie(int index, boolean ignoreCase) {
    this.index = index;
    elements = new BaseCache(index >= 0 ? 32 : 16, ignoreCase);
    attributes = new BaseCache(index >= 0 ? 32 : 16, ignoreCase);
  }

  protected static NameTrie build(NamePath[] elements, boolean ignoreCase) {
    NameTrie result = new NameTrie(-1, ignoreCase);
    for(int i = 0; i < elements.length; i++) {
      insert(result, elements[i], i, 0, ignoreCase);
    }
    return result;
  }

  protected static void insert(NameTrie e, NamePath name, int nameIndex, int depth, boolean ignoreCase) {
    if(depth == name.depth() - 1) {
      String lastName = name.part(depth);
      if(name.isAttribute()) {
        e.attributes.put(lastName.substring(1), ValueConverter.toInteger(nameIndex));
      } else {
        e.elements.put(lastName, ValueConverter.toInteger(nameIndex));
      }
      e.keys = null;
    } else {
      String key = name.part(depth);
      Object subTrie = e.elements.get(key);
      NameTrie trie;
      // A shorter name already ends at this part, so its index moves into the new subtrie.
      // Example: inserting "a" as 0 and then "a/b" as 1 turns the root entry a→0 into a subtrie
      // with index 0 that holds b→1.
      if(subTrie instanceof Integer) {
        trie = new NameTrie(((Integer)subTrie).intValue(), ignoreCase);
        e.elements.put(key, trie);
        e.keys = null;
      } else if(subTrie == null) {
        trie = new NameTrie(-1, ignoreCase);
        e.elements.put(key, trie);
        e.keys = null;
      } else {
        trie = (NameTrie) subTrie;
      }
      insert(trie, name, nameIndex, depth + 1, ignoreCase);
    }
  }

  protected String[] getKeys() {
    if(keys == null) {
      Object[] k1 = elements.keys();
      Object[] k2 = attributes.keys();
      keys = new String[k1.length + k2.length];
      System.arraycopy(k1, 0, keys, 0, k1.length);
      for(int i = 0; i < k2.length; i++) {
        // Attribute keys come back with an "@" prefix in place of the character removed on insert.
        keys[k1.length + i] = "@" + k2[i];
      }
    }
    return keys;
  }
}
