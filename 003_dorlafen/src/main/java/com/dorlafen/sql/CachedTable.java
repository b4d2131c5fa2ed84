/*
 * Serves a cursor's rows by delegating to the table's engine, the base table cast to
 * TableOperation, and adds a small per-cursor cache of row states. loadRow is the central read:
 * moveCursor turns a relative move either into a new count on the buffer or into an engine lookup
 * through findIndex followed by loadRow. Ids outside the table leave the buffer positioned before
 * the first row or after the last. When the descriptor flags include 0x1000, matched rows are
 * copied into rowCache, and updateRow and seek evict the affected id before writing so a stale
 * copy is not returned. The one-line methods at the end only forward other names to these members.
 */
package com.dorlafen.sql;

import com.dorlafen.global.BaseCache;
import com.dorlafen.global.Clock;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.LobResource;
import com.dorlafen.storage.Session;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

public class CachedTable extends AbstractCursor {
    /**
     * Row states copied from earlier loads and looked up by row id. It is used only when the
     * descriptor flags include 0x1000, and it is emptied all at once when it grows past the
     * default batch size.
     */
    private BaseCache rowCache = new BaseCache();

    protected CachedTable(ConnectionContext ref, String name, QualifiedName catalog, int type, Session session) {
        super(ref, name, catalog, type, session);
    }

    /**
     * Every engine call in this class goes through this cast, so a base table that is not a
     * TableOperation makes each of them fail with ClassCastException.
     */
    protected TableOperation getEngine() throws SQLException {
        return (TableOperation) getBaseTable();
    }

    protected LobResource findRow(Object position, Object version) throws SQLException {
        // A negative id, or one past the table's end, gives null without a lock attempt. An
        // SQLException from the lock attempt also gives null, so callers see no difference between
        // a missing row and a failed lock.
        long pos = RowCodec.toRowId(version);
        if (pos >= 0 && !getEngine().isBeyondEnd(pos, getDescriptor()))
            try {
                return getEngine().lockRowById(position, pos, false, getDescriptor().flags);
            } catch (SQLException e) {
                // a failed lookup yields no row
            }
        return null;
    }

    protected boolean contains(Object position, Object version) throws SQLException {
        return getEngine().releaseIfOwnedBy(position, Long.valueOf(RowCodec.toRowId(version)));
    }

    protected boolean moveCursor(StateBuffer buffer, long offset) throws SQLException {
        // The target is relative to the buffer's current count. With count 1, offset 1 and
        // getPosition() 4 the target is 2, which lies inside the buffer, so only the count changes
        // and no engine call is made.
        long position = buffer.getCount() + offset;
        if (position < 0 || position >= buffer.getPosition()) {
            long start;
            // Moving backward past 0, or having an empty buffer, restarts from the first stored
            // offset. Otherwise the move continues from the last stored offset: count 2, offset 5
            // and getPosition() 4 give target 7, rebased to 7 - 3 = 4 rows after getOffset(3).
            if (position < buffer.getPosition() || buffer.getPosition() <= 0) {
                start = buffer.getOffset(0);
            } else {
                start = buffer.getOffset(buffer.getPosition() - 1);
                position -= (buffer.getPosition() - 1);
            }
            // The engine maps the start id and the remaining distance to a row id, and loadRow
            // then fills the buffer or moves it to an edge.
            return loadRow(findIndex(start, position), buffer, buffer.getSize());
        } else {
            buffer.setCount((int) position);
            return true;
        }
    }

    protected boolean loadRow(long pos, StateBuffer buffer, int type) throws SQLException {
        // Ids below 1 lie before the first row and ids past the engine's end lie after the last.
        // Both cases reposition the buffer and report no row instead of reading.
        if (pos < 1) {
            positionAtStart(buffer);
            return false;
        }
        if (getEngine().isBeyondEnd(pos, getDescriptor())) {
            positionAtEnd(buffer);
            return false;
        }
        if ((getDescriptor().flags & 0x1000) != 0) {
            // The cache is refreshed before the lookup so a hit reflects the table's latest change
            // state.
            refreshIfChanged();
            StateBuffer buf = (StateBuffer) rowCache.get(pos);
            if (buf != null) {
                buffer.copyFrom(buf);
                return true;
            } else if (type == 1)
                switch (getDescriptor().driverType) {
                    case 16:
                        break;
                    default:
                        if (getEngine().matchesFilter(this, ValueConverter.toValue(pos), buffer, type, getDescriptor())) {
                            // The match is copied into a fresh statement buffer from the base
                            // table, because the caller's buffer keeps changing as the cursor
                            // moves.
                            StateBuffer newBuffer = getBaseTable().getOrCreateStatement(this, 1);
                            newBuffer.copyFrom(buffer);
                            // There is no per-entry eviction. Once the size exceeds the default
                            // batch size the whole cache is dropped before the new entry is added.
                            if (rowCache.size() > getDefaultBatchSize())
                                rowCache.clear();
                            rowCache.put(newBuffer.getOffset(0), newBuffer);
                            return true;
                        }
                        return false;
                }
        }
        // This plain read is reached when the 0x1000 flag is clear, when the type is not 1, or
        // when the driver type is 16. It returns whatever the engine's filter match reports.
        return getEngine().matchesFilter(this, ValueConverter.toValue(pos), buffer, type, getDescriptor());
    }

    protected long findIndex(long startPos, long offset) throws SQLException {
        return getEngine().mapRowId(this, startPos, offset);
    }

    protected int loadFromResultSet(Column[] columns, ResultSet rs) throws SQLException {
        TableOperation m = getEngine();
        m.ensureOpen();
        int rowCount = 0;
        int colCount = columns.length;
        Object[] newFields = new Object[colCount];
        // gmtTime never changes, so every conversion below is done as local time in the
        // descriptor's calendar.
        boolean gmtTime = false;
        Calendar calendar = getDescriptor().calendar;
        // Each inserted row's id is passed to the next executeUpdate; -1 marks the first row. An
        // empty result set makes no engine call and returns 0.
        long lastIndex = -1;
        while (rs.next()) {
            for (int col = 0; col < colCount; col++) {
                Object val = rs.getObject(col + 1);
                // java.sql.Date and java.sql.Time are both java.util.Date subclasses, so they are
                // tested before the generic timestamp branch. Reordering these tests would send
                // them through convertTimestamp.
                if (val instanceof java.util.Date && calendar != null) {
                    if (val instanceof java.sql.Date)
                        val = Clock.convertDate((java.sql.Date) val, calendar, gmtTime);
                    else if (val instanceof java.sql.Time)
                        val = Clock.convertTime((java.sql.Time) val, calendar, gmtTime);
                    else
                        val = Clock.convertTimestamp((java.util.Date) val, calendar, gmtTime);
                }
                // The same newFields array is refilled for every row, so executeUpdate must finish
                // with it before the next row is read.
                newFields[col] = val;
            }
            lastIndex = m.executeUpdate(this, lastIndex, columns, newFields, null, getDescriptor(), name);
            rowCount++;
        }
        return rowCount;
    }

    protected long insertRow(Column[] columns, Object[] data, ResultSetHolder rs) throws SQLException {
        TableOperation m = getEngine();
        m.ensureOpen();
        // Starting from -1 makes this single insert the same as the first row of
        // loadFromResultSet.
        return m.executeUpdate(this, -1, columns, data, rs, getDescriptor(), name);
    }

    /**
     * The cached copy is evicted before the update so a later loadRow cannot return the old state.
     * Returns null when the engine reports a version of 0 (no row); a row the transaction inserted
     * itself has a negative id.
     */
    protected Object updateRow(Object position, Object version, Object[] columns, Object[] data, int[] offsets, boolean xmlDocument) throws SQLException {
        long pos = RowCodec.toRowId(position);
        evictRow(pos);
        long ver = getEngine().insertRow(this, pos, version, columns, data, offsets, xmlDocument,
                getDescriptor(), name);
        return ver != 0 ? ValueConverter.toValue(ver) : null;
    }

    protected boolean seekRow(StateBuffer buffer, boolean seekBefore) throws SQLException {
        try {
            return seek(buffer.getVersion(), seekBefore);
        } finally {
            // The position is reset in finally, so the buffer is rewound even when the engine call
            // throws.
            buffer.setPosition(0);
        }
    }

    protected boolean seekKey(Object position, boolean seekBefore) throws SQLException {
        long pos = RowCodec.toRowId(position);
        return seek(pos, seekBefore);
    }

    protected boolean seek(long position, boolean seekBefore) throws SQLException {
        // The cached copy goes first so that a later loadRow reloads this id from the engine
        // instead of returning the state held before deleteRow.
        evictRow(position);
        return getEngine().deleteRow(this, position, seekBefore, getDescriptor(), name);
    }

    protected Object readValue(StateBuffer buffer, ColumnRef column, int rowId, String version) throws SQLException {
        long rawRef = buffer.getVersion();
        TableOperation m = getEngine();
        // A null row id is answered before the driver-type switch, so no slot is read or filled.
        if (m.isNullRowId(rawRef))
            return null;
        try {
            switch (getDescriptor().driverType) {
                case 2:
                    // For driver type 2, an odd rowId on a CHAR or VARCHAR column reads raw from
                    // the value at the current count and skips the slot cache.
                    if ((rowId & 1) != 0 && (column.getSqlType() == java.sql.Types.VARCHAR || column.getSqlType() == java.sql.Types.CHAR))
                        return m.readRawValue(buffer.getAt(buffer.getCount()), column, rowId, version);
                    break;
                case 4:
                case 6:
                case 10:
                    break;
                case 12:
                case 14:
                case 16:
                case 18:
                case 20:
                case 22:
                    // A column whose position is beyond the buffer's capacity has no slot to cache
                    // in, so it is read directly. A column within the capacity falls through to
                    // the default test.
                    if (column.getPosition() >= buffer.getCapacity())
                        return m.readValue(buffer, column, rowId, version);
                    // falls through to the default check
                default:
                    // Other odd rowIds except 7 on CHAR or VARCHAR columns are read fresh on every
                    // call rather than cached. Types 4, 6 and 10 always use the slot cache.
                    if (rowId != 7 && (rowId & 1) != 0 && (column.getSqlType() == java.sql.Types.VARCHAR || column.getSqlType() == java.sql.Types.CHAR))
                        return m.readValue(buffer, column, rowId, version);
                    break;
            }
            // The first read of a column stores the value in its slot at the current count, and
            // later calls return the stored value until the slot is unmarked.
            if (!buffer.isMarked(buffer.getCount(), column.getPosition()))
                buffer.setSlot(buffer.getCount(), column.getPosition(),
                        m.readValue(buffer, column, rowId, version));
            return buffer.getSlot(buffer.getCount(), column.getPosition());
        } catch (NullPointerException e) {
            // Any NullPointerException during the read is reported as an SQLException naming the
            // table as closed.
            throw SQLState.SQLException("You are trying to access a closed table " + getTableName(), 393216);
        }
    }

    protected void positionAtStart(StateBuffer buffer) throws SQLException {
        // Slot 0 holds the engine's base row id; count and position are cleared so the next move
        // starts from there.
        buffer.setLong(0, getStartPosition());
        buffer.setCount(0);
        buffer.setPosition(0);
    }

    protected void positionAtEnd(StateBuffer buffer) throws SQLException {
        // Same as positionAtStart, but slot 0 holds the engine's end id.
        buffer.setLong(0, getEndPosition());
        buffer.setCount(0);
        buffer.setPosition(0);
    }

    protected long getStartPosition() throws SQLException {
        return getEngine().getBaseRowId();
    }

    protected long getEndPosition() throws SQLException {
        return getEngine().getIndexedRowId(getDescriptor().flags);
    }

    protected void release(StateBuffer buffer) {
        try {
            // A failure to hand the buffer back to the engine is ignored, so release never throws.
            getEngine().cacheStatement(buffer);
        } catch (SQLException e) {
        }
    }

    protected void evictRow(long pos) {
        rowCache.remove(pos);
    }

    protected void clearCache() {
        rowCache.clear();
    }

    public long countRows(boolean rowId) throws SQLException {
        return getEngine().fetchCount(this, rowId, getDescriptor().flags);
    }
    /* AbstractCursor's names for the members above. */

    protected LobResource lookup(Object position, Object version) throws SQLException {
        return findRow(position, version);
    }

    protected boolean matches(Object position, Object version) throws SQLException {
        return contains(position, version);
    }

    protected boolean skip(Object position, boolean seekBefore) throws SQLException {
        return seekKey(position, seekBefore);
    }

    protected boolean advance(StateBuffer buffer, boolean seekBefore) throws SQLException {
        return seekRow(buffer, seekBefore);
    }

    protected Object evaluate(Object position, Object version, Object[] columns, Object[] data, int[] offsets,
            boolean xmlDocument) throws SQLException {
        return updateRow(position, version, columns, data, offsets, xmlDocument);
    }

    protected void resetCursor() {
        clearCache();
    }

    /** Gives the row state back to the table (release). */
    protected void bind(StateBuffer buffer) {
        release(buffer);
    }
    /** The locked rows of the table, for the connection's lock listing (ResultQuery). */
    public void populate(java.util.Vector buffer) throws SQLException {
        openHandle().collectCachedRows(buffer);
    }

    /** The table's qualified name (for messages). */
    public String getTableName() {
        return getQualifiedName();
    }
    /* CursorBase's names (a result over this cursor moves its row state with them). */

    /* MemoryTable's names (it overrides moveCursor and loadRow under these classes' names). */
    protected boolean fetchRowsInto(long pos, StateBuffer buffer, int type) throws SQLException {
        return loadRow(pos, buffer, type);
    }

    /** MemoryTable's name for evictRow (its rows in memory are dropped, their cached copies too). */
    protected void releaseRow(long pos) {
        evictRow(pos);
    }

    protected long skipRows(long startPos, long offset) throws SQLException {
        return findIndex(startPos, offset);
    }

    protected long getAfterLastRowId() throws SQLException {
        return getEndPosition();
    }

    protected long getBeforeFirstRowId() throws SQLException {
        return getStartPosition();
    }

    protected void moveBeforeFirst(StateBuffer buffer) throws SQLException {
        positionAtStart(buffer);
    }

    protected void moveAfterLast(StateBuffer buffer) throws SQLException {
        positionAtEnd(buffer);
    }

    protected boolean moveToRow(StateBuffer buffer, long offset) throws SQLException {
        return moveCursor(buffer, offset);
    }

    /**
     * Unlike seek(long, boolean), which evicts and deletes, this overload only loads the row at
     * position into buffer.
     */
    protected boolean seek(long position, StateBuffer buffer, int type) throws SQLException {
        return loadRow(position, buffer, type);
    }
}
