package com.dorlafen.charset;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectIntHashMap;

import java.sql.SQLException;

/**
 * NodeTable stores an ordered collection of NamePaths.
 */
public class NodeTable {
  /** The table name. */
  public String name;
  /** This contains the NamePaths for the columns. */
  public NamePath[] items;
  /** This contains the maps for the columns. */
  public ObjectIntHashMap index;
  /**  Trie index. */
  protected NameTrie trie;
  /** Whether this should be case insensitive or not. */
  public boolean caseInsensitive;

  /**
   * Create a new column table.
   *
   * @param ignoreCase whether case sensitive or not.
   */
  protected NodeTable(String tableName, ObjectArrayList columns, boolean ignoreCase) {
    name = tableName;
    items = new NamePath[columns.size()];
    columns.toArray(items);
    index = new ObjectIntHashMap(32, ignoreCase);
    for(int i = 0; i < items.length; i ++) {
      // Positions follow column order. A duplicate path keeps the later position.
      index.put(items[i].getPath(), i);
    }
    trie = NameTrie.build(items, ignoreCase);
    this.caseInsensitive = ignoreCase;
  }


  /**
   * Get the index of the given column.
   *
   * @param name the column name.
   *
   * @return index position in the table.
   */
  public int indexOf(ColumnSource name) {
    // An exact path match wins.
    int result = index.get(name);
    if(result >= 0) {
      return result;
    }
    // try @{name}
    if(name.getDepth() == 1)
      if(name.getText().length() > 0 && name.getText().charAt(0) != '@') 
      {
        // A one-part name without '@' is retried as an attribute. Example: "id" is looked up as
        // "@id".
        result = index.get("@" + name);
        if(result >= 0) {
          return result;
        }
      }      
    // A missing name gives Integer.MIN_VALUE, not -1.
    return Integer.MIN_VALUE;
  }

  /**
   * Whether name2 starts with name (equal qualifiers).
   *
   * @param name  the first name (query name).
   * @param name2 the second name (entity name).
   * @return true if it starts with.
   */
  private static boolean startsWithName(NamePath name, NamePath name2, boolean ignoreCase) {
    if(name == name2) return true;
    // A deeper query name cannot be a prefix of a shallower one.
    if(name.depth() > name2.depth()) return false;
    if(ignoreCase) 
      return startsAtPart(name2.getPath().toLowerCase(), name.getPath().toLowerCase());
    else
      return startsAtPart(name2.getPath(), name.getPath());
  }

  /**
   * Whether path starts with prefix and the prefix ends at a path-part boundary.
   */
  private static boolean startsAtPart(String path, String prefix) {
    if(!path.startsWith(prefix)) return false;
    return prefix.length() == 0 || path.length() == prefix.length()
        || path.charAt(prefix.length()) == '/';
  }

  /**
   * Add a new column to the given table.
   *
   * @param name the column name.
   * @return the NamePath.
   * @throws SQLException if creating the name fails.
   */
  public NamePath add(String name) throws SQLException {
    // A new column takes the next position, and the trie is updated in place instead of rebuilt.
    int to = items.length;
    NamePath col = new NamePath(name);
    items = (NamePath[])ArrayUtils.append(items, col);
    index.put(col.getPath(), to);
    NameTrie.insert(trie, col, to, 0,  this.caseInsensitive); 
    return col;
  }

  /**
   * Rename an existing column.
   *
   * @param indices  the column indices (0 based).
   * @param newNames the new columns names.
   * @throws SQLException if creating a name fails.
   */
  public void rename(int[] indices, String[] newNames) throws SQLException {
    for(int i = 0; i < indices.length; i ++) {
      int index2 = indices[i];
      NamePath old = items[index2];
      index.remove(old.getPath());
      NamePath col = new NamePath(newNames[i]);
      items[index2] = col;
      index.put(col.getPath(), index2);
    }
    // The trie is rebuilt because renamed paths may move to different branches.
    trie = NameTrie.build(items, caseInsensitive); 
    
  }

  /**
   * Removes the flagged names and every name that extends a flagged name.
   *
   * @param covered which names are flagged for removal.
   */
  public void removeRedundant(boolean[] covered) {
	  ObjectArrayList names = new ObjectArrayList();
    // The index is rebuilt with new positions, since removal shifts later names down.
    index.clear();
    for(int i = 0; i < items.length; i ++) {
      boolean goodName2 = covered[i];
      if(!goodName2) { // only if not already covered
        // covered must be as long as items. Example: items [a, a/b, c] with covered [true, false,
        // false] keeps only c, at position 0.
        for(int j = 0; j < covered.length && !goodName2; j ++) {
          if(covered[j]) {
            goodName2 = startsWithName(items[j], items[i], caseInsensitive);
          }
        }
        if(!goodName2) {
          names.add(items[i]);
          index.put(items[i].getPath(), names.size() - 1);
        }
      }
    }
    items = new NamePath[names.size()];
    names.toArray(items);
    trie = NameTrie.build(items, caseInsensitive);
  }
}
