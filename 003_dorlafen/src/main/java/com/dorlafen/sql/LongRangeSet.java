/*
 * Holds a set of long positions as inclusive [start, end] ranges, plus a count of the values they
 * cover, which nextId returns. advanceTo and removeAt treat the set as a sequence: they reach the
 * n-th value by walking the ranges in list order and summing their lengths. The static helpers
 * intersect two sets and return a plain LongList when fewer than 5 values remain.
 */
package com.dorlafen.sql;

import com.dorlafen.global.LongRangeList;
import com.dorlafen.global.LongList;
import com.dorlafen.global.SequenceSource;

public class LongRangeSet implements SequenceSource {
  private transient LongRangeList ranges;
  
  private transient int size;
  
  public long nextId() {
    return this.size;
  }
  
  public int getMemorySize() {
    return this.ranges.getValues().length << 2;
  }
  
  public LongRangeSet(LongRangeList ranges, int size) {
    this.ranges = ranges;
    this.size = size;
  }
  
  public LongRangeSet(LongRangeSet rangeSet) {
    // Locking the source while copying keeps size and ranges consistent with each other against
    // other code that synchronizes on it.
    synchronized (rangeSet) {
      this.size = rangeSet.size;
      this.ranges = new LongRangeList(rangeSet.ranges);
    } 
  }
  
  public void accept(long position) {
    // Values already covered are ignored, so size counts distinct values.
    if (contains(position))
      return; 
    this.size++;
    // Extend a range that the position touches, otherwise start a new one
    for (int i = 0; i < this.ranges.size(); i++) {
      // For example, with [5, 7], accepting 4 gives [4, 7] and accepting 9 adds [9, 9]. Only the
      // first range that touches the position changes.
      if (position == this.ranges.get(i)[0] - 1L || position == this.ranges.get(i)[1] + 1L) {
        if (position == this.ranges.get(i)[0] - 1L) {
          this.ranges.get(i)[0] = this.ranges.get(i)[0] - 1L;
        } else {
          this.ranges.get(i)[1] = this.ranges.get(i)[1] + 1L;
        } 
        return;
      } 
    } 
    this.ranges.add(position, position);
  }
  
  private boolean contains(long position) {
    for (int i = 0; i < this.ranges.size(); i++) {
      if (position >= this.ranges.get(i)[0] && position <= this.ranges.get(i)[1])
        return true; 
    } 
    return false;
  }
  
  /**
   * With [10, 12] and [20, 21], base 3 passes the first range (3 values), stops in the second and
   * returns 20 + 3 - 3 = 20.
   */
  public long advanceTo(long base) {
    int i = 0, currentSize = 0;
    for (; i < this.ranges.size(); i++) {
      long fragmentSize = this.ranges.get(i)[1] - this.ranges.get(i)[0] + 1L;
      if (fragmentSize <= 0L)
        continue; 
      if (currentSize + fragmentSize > base)
        break; 
      currentSize = (int)(currentSize + fragmentSize);
    } 
    return this.ranges.get(i)[0] + base - currentSize;
  }
  
  /**
   * For example, removing index 2 from [10, 14] returns 12 and leaves [10, 11] and [13, 14].
   */
  public long removeAt(int index) {
    int i = 0, currentSize = 0;
    for (; i < this.ranges.size(); i++) {
      long fragmentSize = this.ranges.get(i)[1] - this.ranges.get(i)[0] + 1L;
      if (fragmentSize <= 0L)
        continue; 
      if (currentSize + fragmentSize > index)
        break; 
      currentSize = (int)(currentSize + fragmentSize);
    } 
    long[] r = this.ranges.get(i);
    long value = r[0] + index - currentSize;
    // Removing an endpoint just shrinks its range, and a range left empty is removed.
    if (value == r[0] || value == r[1]) {
      if (value == r[0]) {
        r[0] = r[0] + 1L;
      } else {
        r[1] = r[1] - 1L;
      } 
      if (r[0] > r[1])
        this.ranges.remove(i); 
    } else {
      // Split the range around the removed value
      this.ranges.add(value + 1L, r[1]);
      r[1] = value - 1L;
    } 
    this.size--;
    return value;
  }
  
  protected static final Object intersect(LongRangeSet rangeSet1, LongRangeSet rangeSet2) {
    // A null set on either side gives an empty LongList.
    if (rangeSet1 == null || rangeSet2 == null)
      return new LongList(0L); 
    LongRangeList r = new LongRangeList(rangeSet1.ranges.size());
    for (int i = 0; i < rangeSet1.ranges.size(); i++) {
      for (int j = 0; j < rangeSet2.ranges.size(); j++) {
        // Each pair of ranges contributes its overlap, from the larger start to the smaller end,
        // when that overlap is not empty.
        long a = (rangeSet1.ranges.get(i)[0] >= rangeSet2.ranges.get(j)[0]) ? rangeSet1.ranges.get(i)[0] : rangeSet2.ranges.get(j)[0];
        long b = (rangeSet1.ranges.get(i)[1] <= rangeSet2.ranges.get(j)[1]) ? rangeSet1.ranges.get(i)[1] : rangeSet2.ranges.get(j)[1];
        if (a <= b)
          r.add(a, b); 
      } 
    } 
    if (r.size() == 0L)
      return new LongList(0L); 
    return simplify(r);
  }
  
  public static final Object simplify(LongRangeList ranges) {
    ranges.sort(new int[1], new boolean[1]);
    int size = 0;
    // Only ranges with start <= end count toward size.
    for (int i = 0; i < ranges.size(); i++) {
      if (ranges.get(i)[0] <= ranges.get(i)[1])
        size = (int)(size + ranges.get(i)[1] - ranges.get(i)[0] + 1L); 
    } 
    // Small sets are kept as a plain list of values
    if (size < 5) {
      LongList list = new LongList(size);
      if (size > 0)
        for (int i = 0; i < ranges.size(); i++) {
          for (long j = ranges.get(i)[0]; j <= ranges.get(i)[1]; j++)
            list.accept(j); 
        }  
      return list;
    } 
    return new LongRangeSet(ranges, size);
  }
  
  protected static final LongList retainContained(LongList list, LongRangeSet rangeSet) {
    // Keeps, in the list's own order, each value of list that the range set contains, reading the
    // list by ordinal.
    LongList collector = new LongList(list.nextId());
    for (int i = 0; i < list.nextId(); i++) {
      if (rangeSet.contains(list.advanceTo(i)))
        collector.accept(list.advanceTo(i)); 
    } 
    return collector;
  }
  
  protected static final LongList retainMatching(LongRangeSet rangeSet, LongList list) {
    LongList collector = new LongList(list.nextId());
    // Walks the range set's values in ordinal order and keeps the ones that are also in list.
    for (int i = 0; i < rangeSet.nextId(); i++) {
      if (list.contains(rangeSet.advanceTo(i)))
        collector.accept(rangeSet.advanceTo(i)); 
    } 
    return collector;
  }
}
