/*
 * Holds a result as a LongList of row ids and serves it to cursors, set operations and size
 * queries. Row ids come in either as a finished LongList or by encoding each row of a
 * ResultSource. getIndex builds a RowIdArray from them on first use and keeps it.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.LongList;
import com.dorlafen.global.PredicateOps;
import com.dorlafen.global.RowIdArray;
import com.dorlafen.global.SequenceSource;

import java.sql.SQLException;

public class RowSet extends ValueSource {
	
    /**
     * An empty set of type 0 under the given name.
     */
    public static final RowSet empty(String name){
        return new RowSet(name, new LongList(0), 0);
    }
	
    /**
     * Double-checked: the volatile field lets callers skip the lock once the array exists, and the
     * second null check under the lock stops two threads from both building it.
     */
    protected RowIdArray getIndex(){
        if(cachedIndex == null ){
            synchronized(this){
                if(cachedIndex == null ){
                    cachedIndex = rowIds.toRowIdArray();
                }
            }            
        }
        return cachedIndex;
    }
    
    transient volatile RowIdArray cachedIndex;
    LongList rowIds;
    /**
     * Keeps result itself rather than a copy, and reads the size for the superclass once, here.
     */
    public RowSet(String name, LongList result, int type) {
        super(name, type, result.size());
        this.rowIds  = result;
    }
    
    /**
     * Holds the source's lock while reading, so the size and the rows are read together. Each row
     * becomes one long through Encoder.encode.
     */
    public RowSet(ResultSource rows) {
            super(rows.name, rows.type, rows.size());
            synchronized(rows){
            	rowIds  = new LongList(rows.size());            	
            	for(int i=0; i < rows.size(); i++) {
            		rowIds.add(Encoder.encode(rows.rows.elementAt(i)));
            	}
            }
    }

	public long size() {
		return rowIds.size();
	}
	
    public long getByteSize(){
        // Eight bytes per row id: 5 ids give 40.
        return rowIds.toArray().length << 3;
    }

	protected long getRowAt(ByteCursor b) {
		return rowIds.getLong(b.getPosition());
	}
	
	public AbstractCursorBase openCursor(int fetchSize) {
		return new SortableValues(rowIds, true, getCursorOffset(this, fetchSize));
	}
    
    /**
     * The result keeps left's type.
     */
    public static final RowSet intersect(String newName, RowSet left, RowSet right) throws SQLException {
		return new  RowSet(newName, LongList.intersection(left.rowIds, right.rowIds), left.type);		
	}
    
    protected static final RowSet intersectWith(String newName, RowSet left, BitSetResult right){
    	return new RowSet(newName, LongList.intersection(left.rowIds, right.bits.toLongList()), left.type);
    }
    
    protected static final BitSetResult combine(String newName, BitSetResult left, BitSetResult right){
        return new BitSetResult(newName, PredicateOps.intersect(left.bits, right.bits));
    }

    protected static final BitSetResult combineWith(String newName, BitSetResult left, SequenceSource right){
        return new BitSetResult(newName, PredicateOps.applyRange(left.bits, right));
    }
    
	/**
	 * Keeps those of left's ids that LongRangeSet.retainContained retains against right's row ids;
	 * the result takes left's type.
	 */
	protected static final RowSet union(String newName, RowSet left, ScopeRowidList right){
		return new RowSet(newName, LongRangeSet.retainContained(left.rowIds, right.rowids), left.type);
	}    

	protected static final RowSet unionWith(String newName, ScopeRowidList left, RowSet right){
		return new RowSet(newName, LongRangeSet.retainMatching(left.rowids, right.rowIds), left.type);
	}     

	protected void fillInto(LongList result){
    	// Inserts at position 0, so these ids come before whatever result already held.
    	result.insertAll(0, rowIds);
	}
}
