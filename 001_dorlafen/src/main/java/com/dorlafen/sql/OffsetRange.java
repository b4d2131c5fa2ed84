/*
 * A column reference that adds a stored offset to each value. computeOffset sets the offset to to
 * minus from, so from 10 and to 25 make shift(3) return 18.
 */
package com.dorlafen.sql;

public class OffsetRange extends ColumnRef {
   protected int offset = 0;

   public OffsetRange(int column, int start, int length) {
      super(column, start, length);
   }

   protected int shift(int value) {
      return this.offset + value;
   }

   protected void computeOffset(int from, int to) {
      this.offset = to - from;
   }
}
