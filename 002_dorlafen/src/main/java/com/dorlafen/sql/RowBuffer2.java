/*
 * Bounded row cache for a RowLockingTable, plus a list of pending listeners. The buffer removes
 * itself from the owner's listeners once that list becomes empty. Capacity is read from the
 * owner's row limit at construction.
 */
package com.dorlafen.sql;

import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.KeyArrayList;
import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

public class RowBuffer2
{
    private RowLockingTable owner;

    protected int capacity;

    private KeyArrayList pendingRows = new KeyArrayList();

    protected ObjectArrayList cachedRows = new ObjectArrayList();

    protected AlterSpec rowIndex = new AlterSpec();

    protected void addPending( CursorListener rowData)
    {
        synchronized( pendingRows)
        {
            pendingRows.add( rowData);
        }
    }

    protected void removePending( CursorListener rowData)
    {
        synchronized( pendingRows)
        {
            pendingRows.remove( rowData);
            // Removal from the owner happens while the pendingRows lock is still held.
            if( pendingRows.size() == 0)
                owner.removeListener( this);
        }

    }
    protected boolean isCacheEmpty()
    {
        synchronized (cachedRows)
        {
            return cachedRows.size() == 0;
        }
    }
    protected void cacheRow( RowEntry row)
    {
        synchronized( cachedRows)
        {
            // Only rows numbered 1 to capacity that are not yet indexed are cached; duplicates and
            // out-of-range rows are dropped without notice, e.g. with capacity 100, row 0 or row
            // 101 is ignored.
            if( row.rowNumber <= capacity && row.rowNumber > 0
                && rowIndex.get( row.rowNumber) == null)
            {
                    cachedRows.add( row);
                    rowIndex.put( row.rowNumber, row);
            }
        }
    }
    protected int getCapacity()
    {
        return capacity;
    }
    public RowBuffer2( RowLockingTable _owner) throws SQLException
    {
        owner = _owner;
        capacity = _owner.getRowLimit(true, 3000);
    }
}
