/*
 * Keeps what its constructor receives: the query source, the result column list, a group key, a
 * value, arguments, column and sort indexes, and a scrollable flag. reset first runs the
 * superclass reset, then clears cursor, value, args and columnIndexes; key, sortIndexes and
 * scrollable keep their values.
 */
package com.dorlafen.sql;

class StoredResult extends AbstractBuffer {

    protected transient  ColumnList cursor = null;
    protected transient Object key = null;
    protected transient Object value;
    protected transient Object[] args = null;
    protected transient int[] columnIndexes = null;
    protected transient int[] sortIndexes = null;
 
    protected boolean scrollable=false;
    protected StoredResult (QueryContext source, ColumnList result,
            Object group, Object value, Object[] args,
            int[] columns,  int[] indexes,  boolean scroll) 
    {
        this.source=source;
        cursor=result;
        key=group;
        this.value=value;
        this.args = args;
        columnIndexes=columns;
        sortIndexes=indexes;
        scrollable=scroll;
    }

    @Override
    protected void reset(int reason){
           super.reset(reason);
           cursor = null;
            value = null;
            args = null;
            columnIndexes = null;
    }
}
