/*
 * Query state that adds per-cursor caches (a map, value arrays, a page list and a row buffer) on
 * top of QueryState, and drops all of them when reset is called.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayRecordList;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectIntHashMap;

class CursorState extends QueryState
{
    protected TableReference stateCache;
    protected ObjectIntHashMap buffer;
    protected Object[] values;
    protected transient boolean[] valid;
    protected ObjectArrayList pageStore;
    protected transient Object[] cachedValues = null;
    protected AbstractValueList rowBuffer = new ArrayRecordList();
    
    /**
     * Shares the given state's statement context; none of that state's caches are carried over.
     */
    protected CursorState(final QueryState queryState) {
        this(queryState.context);
    }
    
    protected CursorState(final StatementContext context) {
        super(context);
    }
    
    @Override
    protected void reset(final int n) {
        // The base reset runs first; afterwards every cache here is null, rowBuffer included, so
        // code that uses them after a reset must allocate them again.
        super.reset(n);
        this.buffer = null;
        this.values = null;
        this.valid = null;
        this.pageStore = null;
        this.cachedValues = null;
        this.rowBuffer = null;
    }
}
