/*
 * Table cursor that overlays a RowCache of tracked rows on the rows its superclass reads. While a
 * tracker is set and not clean, counts, emptiness, rowid lists, fetched row values and value
 * lookups are adjusted from it; otherwise each override hands straight to the superclass. setStore
 * registers the cursor as a listener of its store. reset and refresh hand the tracker back with
 * queueWrite, drop it and unregister the listener.
 */
package com.dorlafen.sql;

import com.dorlafen.collection.ObjectValue;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.expression.ColumnMetrics;
import com.dorlafen.storage.OpenOptions;

import java.sql.SQLException;

public class DeleteFilteredScan extends TableCursor {
    //
    // Delete-tracking routines
    //
    private	RowCache				deleteTracker;
        
    public DeleteFilteredScan(Transaction transaction, String select, QualifiedName tableName, int fetchSize, OpenOptions mode) {
		super(transaction, select, tableName, fetchSize, mode);
	}
    
    /**
     * The store must be a CachedTable; the cast runs after super.setStore, so any other store
     * throws ClassCastException at that point.
     */
    public void setStore( AbstractCachedTable store )
	{
    	// Once the store is set, this cursor is registered among the store's listeners.
    	super.setStore(store);
    	
    	((CachedTable) store).addListener( this );
	}
    
    /**
     * Null turns the overlay off.
     */
    protected void setDeleteTracker( RowCache dt )
	{
    	deleteTracker = dt;
	}
    
    protected int countStoredRows( boolean ignoreBloom )
	throws SQLException
	{
		// With a tracker set, the count is the tracker's getTimeout() value and ignoreBloom is not
		// used.
		if ( deleteTracker == null ) { return super.countStoredRows( ignoreBloom ); }
		else { return deleteTracker.getTimeout(); }
	}
    
    protected boolean isEmpty()
	{
		return (
			(super.isEmpty())  &&
			( (deleteTracker == null) || (deleteTracker.isClean()) )
		);
	}
    
    protected BaseRowidList mergeChanges
	(
		BaseRowidList		rowids,
		ByteRowSet			prefetchedRows,
		CallEntry			expr,
		int							offset,
		String						format
	)
	throws SQLException
	{
		if (
			deleteTracker == null  || deleteTracker.isClean()
		    )
			{ return super.mergeChanges( rowids, prefetchedRows, expr, offset, format ); }

		// Keep the rowids that the tracker neither ignores nor holds, then add
		// tracked rows that still satisfy the condition.

        ObjectValue 				 	mergedRowids = new ObjectValue( rowids.size() );
		// Stays true only while no rowid is dropped and no tracked row is added, and then the
		// original list is passed on unchanged. For example, rowids a, b, c with b ignored and c
		// tracked, plus a matching tracked row d, yield a new list a, d.
		boolean				match = true;
		
		rowids.rewind();
		
		while ( rowids.hasNext() )
		{
			byte[]	rowid = rowids.next();

			if ( deleteTracker.isIgnoredKey(rowid) )
				{
					match = false;
					continue;
				}

			RowRecord	deleteInfo = (RowRecord) deleteTracker.rowMap.get( rowid );
			
			if ( deleteInfo == null ) { mergedRowids.add( rowid ); }
			else { match = false;	}
		}
		
		//
		// Now scan the tracked rows and add those which satisfy the condition.
		//
		for ( int ctr = 0; ctr < deleteTracker.dirtyRows.size(); ctr++ )
		{
			RowRecord  rr = (RowRecord) deleteTracker.dirtyRows.get( ctr );
			// Tracked rows whose value the delegate reports as null are skipped; the others are
			// loaded into prefetchedRows so the condition is evaluated on them.
			if ( this.getDelegate().isNull( rr.value ) )  { continue; }
			loadRowInto(prefetchedRows, rr);
			
			if ( ColumnMetrics.matches( expr, 96, format ) )
				{
					match = false;
					mergedRowids.add( rr.rowKey );
				}

		}
		
		//
		// Build a new rowid list only if the merge changed anything.
		// 
		if ( !match )
				{ rowids = new MaterializedRowSet( rowids.owner, mergedRowids, rowids.mode ); }

		
		return super.mergeChanges( rowids, prefetchedRows, expr, offset, format );
	}
    
    protected void refreshRowValues( ByteRowSet dsw ) throws SQLException 
	{
		if 
			(
				deleteTracker != null  && !deleteTracker.isClean()
			)
		{ 
			int size = dsw.count;
			boolean[] pruneMask = null;

			// The first pass swaps in tracked values and marks ignored rowids, and the second
			// compacts the rest in order. For example, 4 slots with slot 1 marked leave slots 0, 2
			// and 3 in positions 0, 1 and 2, with count 3.
			for(int i = 0; i < size; i++)
			{
				RowRecord  rr = 
					(RowRecord) deleteTracker.rowMap.get( dsw.slots[i] );

                if(rr != null) {
                    dsw.setSlot( i, rr.value );
                }
				
				if ( deleteTracker.isIgnoredKey(dsw.slots[i]))
				{
					if ( pruneMask == null )
						{ pruneMask = new boolean[size]; }
					pruneMask[i]  = true;
				}
			}

			if ( pruneMask != null )
			{
				int j = 0;
				for ( int i = 0; i < size; ++i ) {
					if (!pruneMask[i]) {
						if (i != j) {
							Object[] slot = dsw.readSlot(i);
							dsw.setSlot(j, slot);
						}
						j++;
					}
				}
				dsw.count = j;
			}
		}

		super.refreshRowValues( dsw );
	}
    
    public Object lookupValue(byte[] key, Object defaultValue) throws SQLException {
		if(deleteTracker != null && !deleteTracker.isClean()) {
			RowRecord  rr = (RowRecord)deleteTracker.rowMap.get(key);

			if(rr != null) {
                // A tracked value replaces the default handed to the superclass lookup.
                defaultValue = RowRecord.extractValue(rr.value);
			}
		}

		return super.lookupValue(key, defaultValue);
	}
    
    /**
	 * Reset the cursor and release the delete tracker.
	 */
	public void	reset()
	{
		super.reset();

		if ( deleteTracker != null )
		{
			// The tracker is queued back before it is dropped, and a failure to remove the
			// listener is ignored; refresh does the same.
			deleteTracker.queueWrite( this );
			deleteTracker	= null;

            try { getDelegate().removeListener( this );}
            catch ( SQLException se ) {}
        }
	}
    
    /**
	 * Refresh the cursor and release the delete tracker.
	 */
	public void	refresh()
	{
		super.refresh();

		if ( deleteTracker != null )
		{
			deleteTracker.queueWrite( this );
			deleteTracker	= null;

            try { getDelegate().removeListener( this );}
            catch ( SQLException se ) {}
        }
	}              
}
