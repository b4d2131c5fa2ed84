package com.dorlafen.sql;

import com.dorlafen.expression.JoinReference;

/**
 * Represents an entry in the change list of an updateable row.
 *
 */
class ChangeEntry {
  /**
   * This change entry has been dirty.
   */
  boolean dirty;
  /**
   * The original value of the row.
   */
  Object oldValue;
  
  /**
   * The current value of the row.
   */
  Object newValue;
  /**
   * The condition of the change.
   */
  Condition column;
  /**
   * The reference of a join.
   */
  JoinReference ref;
  /**
   * The LEVEL pseudo column of a CONNECT BY query, made on first use.
   */
  com.dorlafen.expr.Constant levelColumn;
}
