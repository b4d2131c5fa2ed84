package com.dorlafen.global;

/**
 * LongRangeList under the name the range planners (ScopeRowidList, IntScopeCursor) use.
 */
public class RangeList extends LongRangeList {

    public RangeList(long capacity) {
        super(capacity);
    }

    public RangeList(LongRangeList source) {
        super(source);
    }
}
