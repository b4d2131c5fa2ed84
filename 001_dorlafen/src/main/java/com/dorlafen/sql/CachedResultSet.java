/*
 * Wraps the CachedTable that getStore() returns and passes most row operations to it, adding a
 * per-cursor row cache and lazy per-cell value caching. Navigation starts in moveRelative, which
 * asks the table for the key of the neighbouring row, then tries the expected slot of the
 * ByteRowSet, then every loaded slot, and only then falls back to moveToKey. moveToKey checks
 * rowCache when cacheMode is 4096 and otherwise fetches from the table. updateRow and removeRow
 * evict the row's key from rowCache before they call the table, and resetState empties rowCache.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.BaseCache;
import com.dorlafen.global.Clock;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.Lease;
import com.dorlafen.storage.OpenOptions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Vector;

public class CachedResultSet extends ConnectionState
{
    /**
     * Maps row key bytes to ByteRowSet snapshots; moveToKey reads it, cacheKey removes single keys
     * and resetState clears it.
     */
    private BaseCache rowCache = new BaseCache();


    protected CachedResultSet(Transaction txn, String context, QualifiedName state, int id, OpenOptions name)
    {
        
        super(txn, context, state, id, name);
        
    }

    /**
     * Every table call in this class goes through this cast, so a store that is not a CachedTable
     * fails here with ClassCastException.
     */
    protected CachedTable getDelegate() throws SQLException
    {
        
        return (CachedTable) getStore();
        
    }

    protected boolean sendBytes(byte[] arg) throws SQLException
    {
        
        return getDelegate().isLocked(arg);
        
    }

    /**
     * A deleted row gives null, and so does an SQLException from acquireRecord at the configured
     * lock mode, so callers cannot tell the two apart.
     */
    protected Lease decodeRow(Object arg0, byte[] arg1) throws SQLException
    {
        
        if (!getDelegate().isDeleted(arg1))
        {
            int lockLevel = settings.lockMode;

            try
            {
                return getDelegate().acquireRecord(arg0, arg1, false, lockLevel);
            }
            catch (SQLException t)
            {
            }

        }
        
        return null;
        
    }

    protected boolean matchesRow(Object arg0, byte[] offset) throws SQLException
    {
        
        return getDelegate().matchesValue(arg0, offset);
        
    }

    /**
     * When isResolved() is true the vector is returned as passed, with no rows added.
     */
    public void populate(Vector rows) throws SQLException
    {
        
        if (!isResolved())
        {
            getDelegate().fillRows(rows);
        }
        
    }

    /**
     * A fresh vector is used, so a resolved cursor builds its result set from an empty row list.
     */
    public ResultSet getResultSet() throws SQLException
    {
        
        Vector rows = new Vector();
        populate(rows);
        return getDelegate().buildResultSet(rows, tableName);
        
    }

    /**
     * Example: with current 2 and count 1, the neighbour key is first compared with slots[3]; if
     * they match, current becomes 3 with no fetch, otherwise slots 0 to count-1 are scanned, and
     * the table is asked only when no slot holds the key.
     */
    protected boolean moveRelative(ByteRowSet rs, int count) throws SQLException
    {
        
        byte[] key = getRowBytes(rs.slots[rs.current], count);
        int target = rs.current + count;
        // The bounds test keeps a negative step, or a step past the loaded rows, from indexing
        // outside slots.
        if ((target < rs.count) && (target >= 0) && ArrayUtils.equals(rs.slots[target], key))
        {
            rs.current = target;
            return true;
        }
        for (int d = 0; d < rs.count; d++)
        {
            if (ArrayUtils.equals(rs.slots[d], key))
            {
                rs.current = d;
                return true;
            }
        }
        return moveToKey(key, rs, rs.fetchMode);
        
    }

    protected boolean moveToKey(byte[] key2, ByteRowSet rs, int position) throws SQLException
    {
        
        // A null key means there is no row in that direction, so the set is rewound to the start
        // key with no rows loaded.
        if (key2 == null)
        {
            rewindTo(rs);
            return false;
        }
        // Only cache mode 4096 consults rowCache, and syncVersion runs before each lookup.
        if (settings.cacheMode == 4096)
        {
            syncVersion();
            ByteRowSet crs = (ByteRowSet) rowCache.get(key2);
            if (crs != null)
            {
                // On a cache hit the cached set's state is copied into rs and the table is not
                // asked.
                rs.copyFrom(crs);
                return true;
            }
        }
        return getDelegate().fetchRow(this, key2, rs, position, settings.lockMode);
        
    }

    public byte[] getRowBytes(byte[] op, int direction) throws SQLException
    {
        
        return getDelegate().readBytes(this, op, direction);
        
    }

    /**
     * Reads columns 1 to flags.length of each result row, since JDBC columns are 1-based, and
     * passes each row to buildKey. It returns the number of rows read, which is 0 for an empty
     * result.
     */
    protected int loadRows(int[] flags, ResultSet for_119) throws SQLException
    {
        
        CachedTable table = getDelegate();
        table.beginUpdate();
        int count = 0;
        Object[] row = new Object[flags.length];
        // local stays false, so every Clock conversion below receives false.
        boolean local = false;
        Calendar cal = settings.calendar;

        while (for_119.next())
        {
            for (int i = 0; i < flags.length; i++)
            {
                Object t = for_119.getObject(i + 1);
                // Dates are converted only when a calendar is configured. java.sql.Date and Time
                // are tested before the last branch because both extend java.util.Date, so
                // Timestamp and plain Date take the last branch.
                if ((t instanceof java.util.Date) && (cal != null))
                {
                    if (t instanceof java.sql.Date)
                    {
                        t = Clock.convertDate((java.sql.Date) t, cal, local);
                    }
                    else if (t instanceof Time)
                    {
                        t = Clock.convertTime((Time) t, cal, local);
                    }
                    else
                    {
                        t = Clock.convertTimestamp((java.util.Date) t, cal, local);
                    }
                }
                row[i] = t;
            }
            // The same row array is refilled for every result row before this call.
            table.buildKey(this, flags, row, null, settings, tableName);
            count++;
        }
        return count;
        
    }

    protected byte[] encodeRow(int[] recordType, Object[] lockType, DefaultConverter lock) throws SQLException
    {
        
        CachedTable table = getDelegate();
        table.beginUpdate();
        return table.buildKey(this, recordType, lockType, lock, settings, tableName);
        
    }

    protected byte[] updateRow(byte[] key, Object lockType, Object[] oldDeleteFlag, Object[] deleteFlag, int[] flags, boolean timePrecision) throws SQLException
    {
        
        // The key is evicted before the table changes the row, so a later moveToKey cannot return
        // a cached set for the old row.
        cacheKey(key);
        return getDelegate().buildRow(this, key, lockType, oldDeleteFlag, deleteFlag, flags, timePrecision, settings,
                tableName);
        
    }

    protected boolean removeRow(byte[] key, boolean removeFromCache) throws SQLException
    {
        
        cacheKey(key);
        return getDelegate().checkRow(this, key, removeFromCache, settings, tableName);
        
    }

    protected Object getCachedValue(ByteRowSet rs, ColumnRef e, int flags1, String format) throws SQLException
    {
        
        CachedTable table = getDelegate();
        // A row for which the table reports hasRecord yields null without reading any value.
        if (table.hasRecord(rs.slots[rs.current]))
        {
            return null;
        }
        try
        {
            boolean[][] loaded = rs.loaded;

            // && binds tighter than ||, so a fresh fetch happens when the column index is past the
            // loaded width, or when flags1 is not 7, bit 1 is set and the type is 12 or 1.
            // Example: flags1 3 with type 12 fetches every time, while flags1 7 uses the per-cell
            // cache.
            if (e.index >= loaded[0].length || flags1 != 7 && (flags1 & 1) != 0
                    && (e.getType() == 12 || e.getType() == 1))
            {
                return table.fetchValue(rs, e, flags1, format);
            }

            // The first read of a cell fetches it and marks it loaded, and later reads of the same
            // row and column return the stored value.
            if (!loaded[rs.current][e.index])
            {
                rs.values[rs.current][e.index] = table.fetchValue(rs, e, flags1, format);
                loaded[rs.current][e.index] = true;
            }
            return rs.values[rs.current][e.index];
        }
        catch (NullPointerException np)
        {
            // Any NullPointerException raised during the lookup is reported as this SQLException,
            // naming the table.
            throw SQLState.SQLException("You are trying to access a closed table " + getName(),
                    393216);
        }
        
    }

    protected void rewindTo(ByteRowSet rs) throws SQLException
    {
        
        // A count of 0 with the start key in slot 0 marks a cursor placed before any row; resetRow
        // does the same with the end key.
        rs.slots[0] = getStartBytes();
        rs.current = 0;
        rs.count = 0;
        
    }

    protected void resetRow(ByteRowSet rs) throws SQLException
    {
        
        rs.slots[0] = getEndBytes();
        rs.current = 0;
        rs.count = 0;
        
    }

    protected byte[] getStartBytes() throws SQLException
    {
        
        return getDelegate().getRootKey();
        
    }

    protected byte[] getEndBytes() throws SQLException
    {
        
        return getDelegate().getFreeKey();
        
    }

    protected int getIndex(byte[] key) throws SQLException
    {
        
        return getDelegate().getRowNumber(key);
        
    }

    protected void attach(QueryContext arg0)
    {
        
        
        try
        {
            // An SQLException from releasing the statement is caught and not reported to the
            // caller.
            getDelegate().releaseStatement(arg0);
        }
        catch(SQLException t)
        {
        }
        
    }

    /**
     * Removes the key's entry from rowCache and adds nothing; updateRow and removeRow call it
     * before they change a row.
     */
    protected void cacheKey(byte[] key)
    {
        
        rowCache.remove(key);
        
    }

    protected void resetState()
    {
        
        rowCache.clear();
        
    }

}
