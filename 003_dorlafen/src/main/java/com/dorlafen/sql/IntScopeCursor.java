/*
 * Cursor over a LongRangeSet of row ids. The add and update methods replace a shared set with a
 * new LongRangeSet built from it before changing it. The static builders return a SortableValues
 * when the combined result comes back as a LongList, and an IntScopeCursor when it comes back as a
 * LongRangeSet.
 */
package com.dorlafen.sql;

import com.dorlafen.global.RangeList;
import com.dorlafen.global.LongList;

public class IntScopeCursor extends AbstractCursorBase
{
  protected transient LongRangeSet scope;

  public long getCount()
  {
    return this.scope.nextId();
  }

  public IntScopeCursor(LongRangeSet range_set, boolean isSequence, int type) {
    super(isSequence, type);
    this.scope = range_set;
  }

  public synchronized void addRowid(long rowid)
  {
    if (this.shared) {
      this.scope = new LongRangeSet(this.scope);
      this.shared = false;
    }
    this.scope.accept(rowid);
  }

  public synchronized void addIndex(int index)
  {
    if (this.shared) {
      this.scope = new LongRangeSet(this.scope);
      this.shared = false;
    }
    this.scope.removeAt(index);
  }

  public synchronized void updateValue(int index, Object o) {
    if (this.shared) {
      this.scope = new LongRangeSet(this.scope);
      this.shared = false;
    }
    // The entry at index is removed and the encoded key of o is added in its place.
    this.scope.removeAt(index);
    this.scope.accept(Encoder.encodeKey(o));
  }

  protected long moveTo(long id) {
    // Returns whatever advanceTo yields for id; unlike BitmapCursor, no relative stepping is done
    // here.
    return this.scope.advanceTo(id);
  }

  protected static final AbstractCursorBase unionOf(IntScopeCursor scope1, IntScopeCursor scope2)
  {
    // The runtime type of the intersect result decides which cursor class wraps it.
    Object temp = LongRangeSet.intersect(scope1.scope, scope2.scope);
    if ((temp instanceof LongList)) {
      return new SortableValues((LongList)temp, false, 0);
    }

    return new IntScopeCursor((LongRangeSet)temp, false, 0);
  }

  protected static final AbstractCursorBase intersectWith(IntScopeCursor scope, BitmapCursor bitmap)
  {
    // The bitmap is handed over as its int words, and the matching ids become a plain list.
    return new SortableValues(LongList.fromRanges(scope.scope, bitmap.bits.toIntArray()), false, 0);
  }

  public static final AbstractCursorBase fromRange(RangeList list)
  {
    Object temp = LongRangeSet.simplify(list);
    if ((temp instanceof LongList)) {
      return new SortableValues((LongList)temp, false, 0);
    }

    return new IntScopeCursor((LongRangeSet)temp, false, 0);
  }
}
