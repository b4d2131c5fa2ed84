/*
 * Records, for each parameter slot, whether an optimized expression supplied it, along with its
 * type and value. It also keeps a list of the expressions and a deduplicated list of indexes.
 * addValue fills slots through the owner's mapIndex, merge copies another optimizer's slots after
 * this owner's parameters, and addCall turns the collected state into a CallEntry and a PairArrays
 * record.
 */
package com.dorlafen.sql;

import com.dorlafen.expression.ConditionExpression;
import com.dorlafen.expression.ValueExpression;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class ParameterOptimizer {
   private ParameterOwner owner;
   protected ObjectArrayList expressions;
   protected boolean[] used;
   protected int[] types = null;
   protected Object[] values = null;
   protected IntList indexes;

   protected ParameterOwner getOwner() {
      return this.owner;
   }

   public ParameterOptimizer(ParameterOwner owner, int count) {
      this.owner = owner;
      this.expressions = new ObjectArrayList();
      // All three slot arrays have count as their length, which bounds every mapped slot and every
      // merge offset.
      this.used = new boolean[count];
      this.types = new int[this.used.length];
      this.values = new Object[this.used.length];
      this.indexes = new IntList(5);
   }

   protected void addValue(int index, Object value, PairArrays pairs) throws SQLException {
      int slot;
      if (value instanceof ValueExpression) {
         this.expressions.add(value);
         ValueExpression expression = (ValueExpression)value;
         // An expression of any type but 1081 whose operand is an array fills one slot per item of
         // its value, at index, index+1 and so on; a two-item value at index 3 sets the slots
         // mapped from 3 and 4.
         if (expression.operand instanceof Object[] && expression.type != 1081) {
            Object[] items = (Object[])expression.value;

            for(int i = 0; i < items.length; ++i) {
               slot = this.getOwner().mapIndex(index + i);
               this.used[slot] = true;
               this.types[slot] = expression.type;
               this.values[slot] = items[i];
            }
         } else {
            slot = this.getOwner().mapIndex(index);
            this.used[slot] = true;
            this.types[slot] = expression.type;
            this.values[slot] = expression.value;
         }
      } else {
         if (value instanceof Object[]) {
            Object[] items = (Object[])value;

            for(int i = 0; i < items.length; ++i) {
               this.expressions.add(items[i]);
               slot = this.getOwner().mapIndex(index + i);
               this.used[slot] = true;
               // Array items and condition expressions are recorded with type 1036 and value TRUE
               // rather than with a value taken from the item.
               this.types[slot] = 1036;
               this.values[slot] = Boolean.TRUE;
            }
         } else {
            if (!(value instanceof ConditionExpression)) {
               throw SQLState.SQLException("Inner error on optimize expression " + value, 393216);
            }

            this.expressions.add(value);
            slot = this.getOwner().mapIndex(index);
            this.used[slot] = true;
            this.types[slot] = 1036;
            this.values[slot] = Boolean.TRUE;
         }
      }

      this.indexes.add(pairs.ids);
      this.indexes.removeDuplicates();
   }

   protected void merge(ParameterOptimizer other) throws SQLException {
      // Slot i of the other optimizer lands at offset plus i: with 3 parameters here, its slot 1
      // goes to slot 4. A slot already used here throws.
      int offset = this.getOwner().getParameterCount();

      for(int i = 0; i < other.getOwner().getParameterCount(); ++i) {
         if (other.used[i]) {
            if (this.used[offset + i]) {
               throw SQLState.SQLException("Inner error on optimize index expression ", 393216);
            }

            this.used[offset + i] = true;
            this.types[offset + i] = other.types[i];
            this.values[offset + i] = other.values[i];
         }
      }

      this.indexes.addAll(other.indexes);
      this.indexes.removeDuplicates();
      this.expressions.addAll(other.expressions);
   }

   protected void addCall(int callId, ResultValues results, int removedIndex, ObjectArrayList entries, ObjectArrayList pairList, int mode) {
      entries.add(new CallEntry(callId, 1036, this.expressions.toArray(), results, this.getOwner().getName(), mode));
      PairArrays pairs = new PairArrays();
      pairs.ids = IndexLists.copy(this.indexes);
      pairs.values = new Object[]{this.getOwner().getName(), results};
      // The removal changes this optimizer's own indexes, after ids has captured the full copy; if
      // nothing remains, the list gets -2147483545. With indexes {2, 5} and removedIndex 5, ids
      // keeps {2, 5} and the second indexes row becomes {2}.
      this.indexes.removeValue(removedIndex);
      if (this.indexes.size() == 0) {
         this.indexes.add(-2147483545);
      }

      pairs.indexes = new int[][]{{removedIndex}, this.indexes.toArray()};
      pairs.names = new String[]{this.getOwner().getName(), null};
      pairs.sizes = new int[]{this.owner.getSize(), 0};
      pairList.add(pairs);
   }
}
