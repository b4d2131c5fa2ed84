/*
 * Reads and rewrites the rows of one fixed-size data page of the database file, and converts
 * column values between Java objects and their stored bytes. readHeader parses the header into
 * rowCount, freeSpace and rowTableStart. Rows are then found through a table of 2-byte entries,
 * each holding a 13-bit start offset plus flag bits, with row bodies packed downward from the page
 * end. insertRow, writeRow and updateRow change pageData, keep freeSpace and the entries
 * consistent, and pass the page to writePageEncrypted. loadRow with parseRowLayout, readFieldValue
 * and readLongValue locate column bytes, following pointer rows and chains onto other pages;
 * decodeValue and encodeFieldValue convert the values themselves. Two layouts are handled
 * throughout, chosen by whether databaseId is nonzero: 2-byte counts and offsets, or 1-byte ones.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteArrayBuilder;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CatalogUtils;
import com.dorlafen.global.Clock;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Sentinels;
import com.dorlafen.sql.LongValueStream;
import com.dorlafen.transfer.PageContext;
import com.dorlafen.transfer.RangeSet;
import com.dorlafen.global.Writable;
import com.dorlafen.util.ArrayShift;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Date;
import java.util.HashSet;

/**
 * Row i ends where row i-1 starts, and row 0 ends at tableId, which serves throughout as the page
 * length (createEmptyPage allocates tableId bytes). Free space is the gap between the end of the
 * entry table and the start of the lowest row.
 */
class AccessDataPage extends AccessPage
{

    /**
     * Number of entries in the row table, deleted ones included; read by readHeader and raised by
     * insertRow.
     */
    int rowCount;
    /**
     * Byte position of entry 0: 10 in the narrow layout and 14 when databaseId is nonzero, as
     * readHeader computes it.
     */
    int rowTableStart;
    /**
     * Bytes between the end of the entry table and the start of the lowest row; readHeader
     * recomputes it from the entries rather than keeping the stored header value.
     */
    int freeSpace;
    /**
     * Four-byte value from header bytes 4..7, the place where createEmptyPage writes PAGE_TAG or
     * the owning table's pageNumber.
     */
    int pageNumber2;
    /**
     * Number of rows without the deleted bit, or -1 while not yet counted; reset when the header
     * is re-read and adjusted by insertRow and updateRow.
     */
    protected int cachedValidRowCount;
    
    protected AccessDataPage(AccessPage accesspage, int pageNumber, byte pageData[])
        throws SQLException
    {
        super(accesspage, pageNumber, pageData);
        // Starts as unknown so the first full count scans the entries.
        cachedValidRowCount = -1;
    }

    /**
     * Called at the start of updateRow, insertRow and writeRow, before they compute offsets from
     * rowCount and freeSpace.
     */
    protected void ensureHeaderLoaded(JetDatabase database, PageContext context)
        throws SQLException
    {
        // While the lock file is in use (other users may write), the page is read again and its
        // header re-read so that rowCount, freeSpace and the cached valid count match pageData.
        if(database.pageLocks.lockFile != null)
        {
            database.writePage(this, context);
            readHeader();
            // Entries may differ after the re-read, so the valid-row count must be rebuilt on next
            // use.
            cachedValidRowCount = -1;
        }
    }

    /**
     * Only page types 1 and 9 are accepted; any other type raises an SQLException naming the page
     * number.
     */
    protected void readHeader()
        throws SQLException
    {
        switch(getPageType())
        {
        default:
            throw SQLState.SQLException((new StringBuilder()).append("An invalid Access data page ").append(pageNumber).toString(), 139264);

        case 1:
        case 9:
            freeSpace = ByteCodec.readInt(pageData, 2, 2);
            pageNumber2 = ByteCodec.readInt(pageData, 4, 4);
            // Header layout: free space at bytes 2..3, a 4-byte value at 4..7, then four extra
            // bytes in the wide layout, then the 2-byte row count.
            int offset = 8;
            if(AccessPage.isNonZero(databaseId))
                offset += 4;
            rowCount = ByteCodec.readInt(pageData, offset, 2);
            offset += 2;
            rowTableStart = offset;
            // Example: tableId 4096, narrow layout, two rows with the last one starting at 4000.
            // rowTableStart is 10, the next entry slot is at 14, so freeSpace becomes 4000 - 14 =
            // 3986.
            int entityPos = getRowEntryPosition(rowCount);
            int rowEnd = getRowEnd(rowCount);
            if(freeSpace != rowEnd - entityPos)
                freeSpace = rowEnd - entityPos;
            return;
        }
    }

    protected int getValidRowCount()
    {
        // Counting through the last entry lets countValidRowsUpTo use and fill the cache.
        return countValidRowsUpTo(rowCount - 1);
    }

    /**
     * Keeps a known count in step when one row changes state; an unknown (-1) count stays unknown
     * and is rebuilt on next use.
     */
    private void adjustCachedCount(boolean increment)
    {
        if(cachedValidRowCount >= 0)
            if(increment)
                cachedValidRowCount++;
            else
                cachedValidRowCount--;
    }

    /**
     * Counts entries 0..max whose deleted bit (0x8000) is clear, clamping max to the last row.
     */
    protected int countValidRowsUpTo(int max)
    {
        if(max >= rowCount)
            max = rowCount - 1;
        int count = 0;
        // Only a count over every row is cached; partial counts are scanned on each call. Example:
        // rowCount 5 with entry 2 deleted gives 4 for max 4 (cached) and 2 for max 2.
        if(max == rowCount - 1)
        {
            // The check and the scan run under the page's monitor, so only one thread fills the
            // cache at a time.
            synchronized(this)
            {
                if(cachedValidRowCount < 0)
                {
                    cachedValidRowCount = 0;
                    for(int i = 0; i <= max; i++)
                        if((getRawRowEntry(i) & 0x8000) == 0)
                            cachedValidRowCount++;
                }
            }
            return cachedValidRowCount;
        }
        for(int i = 0; i <= max; i++)
            if((getRawRowEntry(i) & 0x8000) == 0)
                count++;
        return count;
    }

    /**
     * A row counts as active while bit 15 of its entry is clear, whether or not it is a pointer
     * row.
     */
    protected boolean isRowActive(int i)
    {
        return (getRawRowEntry(i) & 0x8000) == 0;
    }

    /**
     * Builds a page of tableId bytes with no rows, both type bytes set to 1, and flag choosing
     * PAGE_TAG over the table's pageNumber for bytes 4..7. Example: tableId 4096 with a nonzero
     * databaseId puts the row count at 12 and free space 4096 - 14 = 4082.
     */
    protected static byte[] createEmptyPage(AccessTable accesstable, boolean flag)
    {
        byte page[] = new byte[accesstable.tableId];
        page[0] = 1;
        page[1] = 1;
        ByteCodec.writeInt(flag ? PAGE_TAG : accesstable.pageNumber, page, 4, 4);
        short offset = 8;
        if(AccessPage.isNonZero(accesstable.databaseId))
            offset += 4;
        ByteCodec.writeInt(0, page, offset, 2);
        offset += 2;
        ByteCodec.writeInt(page.length - offset, page, 2, 2);
        return page;
    }

    /**
     * Reads one row from another page, skipping a deleted row; database serves both as the page
     * source and as the database.
     */
    protected static byte[] fetchRowBytes(int pageInfo, int rowId, JetDatabase database, PageContext context)
        throws SQLException
    {
        return fetchRowBytesFrom(pageInfo, rowId, false, database, database, context);
    }

    /**
     * Loads the page through JetDatabase.readDataPage and reads the row there; used for pointer
     * targets and single-row long values.
     */
    private static byte[] fetchRowBytesFrom(int pageInfo, int rowId, boolean includeDeleted, AccessPage accesspage, JetDatabase database, PageContext context)
        throws SQLException
    {
        AccessDataPage accessdatapage = JetDatabase.readDataPage(pageInfo, accesspage, database, context);
        return accessdatapage.readRow(rowId, includeDeleted, database, context);
    }

    /**
     * Same as readRow, except that deleted rows give null.
     */
    protected byte[] getRowBytes(int i, JetDatabase database, PageContext context)
        throws SQLException
    {
        return readRow(i, false, database, context);
    }

    /**
     * When includeDeleted is set, a row whose entry carries the deleted bit is still returned.
     * Pointer targets are read this way.
     */
    private byte[] readRow(int i, boolean includeDeleted, JetDatabase database, PageContext context)
        throws SQLException
    {
        // Row numbers out of range give null rather than an exception.
        if(i < 0 || i >= rowCount)
            return null;
        int entry = getRawRowEntry(i);
        if((entry & 0x8000) != 0 && !includeDeleted)
            return null;
        // The low 13 bits are the row start, and the row ends at the previous row's start, so its
        // length is rowEnd - rowStart.
        int rowStart = entry & 0x1fff;
        int rowEnd = getRowEnd(i);
        byte rowBytes[] = null;
        try
        {
            // A pointer row holds a 1-byte row number followed by a 3-byte page number. A pointer
            // of 1 to 3 bytes also yields null, since rowBytes stays null.
            if((entry & 0x4000) != 0)
            {
                if(rowEnd - rowStart >= 4)
                {
                    int pageNumber = ByteCodec.readInt(pageData, rowStart + 1, 3);
                    int rowId = ByteCodec.toUnsigned(pageData[rowStart]);
                    includeDeleted = true;
                    rowBytes = fetchRowBytesFrom(pageNumber, rowId, includeDeleted, this, database, context);
                } else
                if(rowEnd == rowStart)
                    return null;
            } else
            {
                // A leading column-count field of all ones (65535 in the 2-byte form, 255 in the
                // 1-byte form) is taken as no row.
                if(AccessPage.isNonZero(databaseId))
                {
                    if(ByteCodec.readInt(pageData, rowStart, 2) == 65535)
                        return null;
                } else
                if(ByteCodec.toUnsigned(pageData[rowStart]) == 255)
                    return null;
                rowBytes = ArrayUtils.subArray(pageData, rowStart, rowEnd - rowStart);
            }
        }
        catch(ArrayIndexOutOfBoundsException er)
        {
            // Offsets that run past pageData become an SQLException giving the file byte range of
            // the row and of the whole page, each computed as pageNumber * tableId plus an offset.
            throw SQLState.SQLException((new StringBuilder()).append("Please email us invalid overflow data from ").append(pageNumber * tableId + rowStart).append(" to ").append(pageNumber * tableId + rowEnd).append(" in ").append(context).append(". If possible, you can email us data from ").append(pageNumber * tableId).append(" to ").append((pageNumber + 1) * tableId).toString(), er, 139264);
        }
        return rowBytes;
    }

    /**
     * Removes row i's bytes from the page and returns them as they were, or null when the row was
     * already deleted. The entry keeps its slot but gets the deleted and pointer bits with zero
     * length, and the freed bytes are closed up.
     */
    protected byte[] updateRow(int i, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        int entry = getRawRowEntry(i);
        if((entry & 0x8000) != 0)
            return null;
        // pageData is replaced by the result of ArrayUtils.copyOf before any write, and all writes
        // below go to that array.
        pageData = ArrayUtils.copyOf(pageData);
        ensureHeaderLoaded(accesstable.database, context);
        // The old bytes must be read before the entry is rewritten; afterwards readRow would
        // return null for this row.
        byte oldBytes[] = getRowBytes(i, accesstable.database, context);
        int rowEnd = getRowEnd(i);
        // Setting the start to rowEnd makes start equal end, so the row has no bytes. Example:
        // rowEnd 3900 gives the entry 0xc000 | 3900.
        int newEntry = 0xc000 | rowEnd;
        ByteCodec.writeInt(newEntry, pageData, getRowEntryPosition(i), 2);
        adjustCachedCount(false);
        int rowStart = entry & 0x1fff;
        int freed = rowEnd - rowStart;
        if(freed > 0)
        {
            freeSpace += freed;
            ByteCodec.writeInt(freeSpace, pageData, 2, 2);
            // Every later row lies below this one and moves freed bytes toward the page end.
            // Example: removing a 10-byte row adds 10 to each later offset. Empty rows
            // (rowStart == prevStart) only get their entry rewritten.
            for(int laterRow = i + 1; laterRow < rowCount; laterRow++)
            {
                int prevStart = rowStart;
                rowStart = getRowOffset(laterRow);
                if(rowStart < prevStart)
                    ArrayShift.move(pageData, rowStart, rowStart + freed, prevStart - rowStart);
                ByteCodec.writeInt(rowStart + freed | getRowFlags(laterRow), pageData, getRowEntryPosition(laterRow), 2);
            }

            // The page is passed to writePageEncrypted only when the row had bytes to free.
            accesstable.database.writePageEncrypted(this, context);
        }
        return oldBytes;
    }

    /**
     * Each insert needs the row bytes plus 2 bytes for its entry. The new row is placed just below
     * the last row. With deleted set, the row is stored with the deleted bit and is not counted as
     * valid.
     */
    protected long insertRow(byte rowBytes[], boolean deleted, JetDatabase database, PageContext context)
        throws SQLException
    {
        ensureHeaderLoaded(database, context);
        // Example: freeSpace 30 fits a row of at most 28 bytes, the other 2 going to its entry.
        if(freeSpace < 2 + rowBytes.length)
            throw SQLState.SQLException((new StringBuilder()).append("There is only free space ").append(freeSpace).append(" for inserting new row with length ").append(rowBytes.length).append(" into  Access data page ").append(pageNumber).toString(), 139264);
        pageData = ArrayUtils.copyOf(pageData);
        // getRowEnd(rowCount) is the start of the current lowest row, or tableId on an empty page,
        // so the new row ends there.
        int rowStart = getRowEnd(rowCount) - rowBytes.length;
        if(deleted)
            ByteCodec.writeInt(0x8000 | rowStart, pageData, getRowEntryPosition(rowCount), 2);
        else
        {
            ByteCodec.writeInt(rowStart, pageData, getRowEntryPosition(rowCount), 2);
            adjustCachedCount(true);
        }
        System.arraycopy(rowBytes, 0, pageData, rowStart, rowBytes.length);
        freeSpace -= rowBytes.length + 2;
        ByteCodec.writeInt(freeSpace, pageData, 2, 2);
        rowCount++;
        ByteCodec.writeInt(rowCount, pageData, databaseId != 0 ? 12 : 8, 2);
        database.writePageEncrypted(this, context);
        // The id combines this page number with the new row's index through AccessTable.makeRowId.
        return AccessTable.makeRowId(pageNumber, rowCount - 1);
    }

    /**
     * Replaces the bytes of row i, resizing it in place. deleted sets the deleted bit, pointer sets
     * the pointer bit, and undelete undeletes. Returns -1 for a deleted row that is not being
     * undeleted, 0 when free space is short, and 1 on success.
     */
    protected int writeRow(int i, byte rowBytes[], boolean deleted, boolean pointer, boolean undelete, JetDatabase database, PageContext context)
        throws SQLException
    {
        // j is not changed below, so success returns 1.
        int j = 1;
        ensureHeaderLoaded(database, context);
        int entry = getRawRowEntry(i);
        // A deleted row is reopened only when undelete is set and deleted is not; its entry is
        // rewritten with both flag bits cleared before the space check.
        if((entry & 0x8000) != 0 && !deleted)
        {
            if(!undelete)
                return -1;
            entry &= 0x3fff;
            ByteCodec.writeInt(entry, pageData, getRowEntryPosition(i), 2);
        } else
        if(undelete)
            throw SQLState.SQLException((new StringBuilder()).append("Failed to undelete a deleted row at  Access data page ").append(pageNumber).toString(), 139264);
        int rowStart = entry & 0x1fff;
        int rowEnd = getRowEnd(i);
        // Positive when the row grows, negative when it shrinks. Example: 20 bytes replaced by 30
        // give 10, which needs freeSpace of at least 10.
        int growth = rowBytes.length - (rowEnd - rowStart);
        if(freeSpace < growth)
        {
            // The cleared deleted bit is already in pageData, so the page is saved even though the
            // new bytes do not fit.
            if(undelete)
                database.writePageEncrypted(this, context);
            return 0;
        }
        pageData = ArrayUtils.copyOf(pageData);
        // The row keeps its end and grows or shrinks at its start.
        int newStart = rowEnd - rowBytes.length;
        // Example: going from 20 to 30 bytes gives growth = 10, so all later rows
        // move 10 bytes toward the page start and their offsets drop by 10.
        if(growth != 0 && i < rowCount - 1)
        {
            int lastStart = getRowOffset(rowCount - 1);
            // Later rows lie together in [lastStart, rowStart), so one move shifts the whole block
            // by -growth.
            ArrayShift.move(pageData, lastStart, lastStart - growth, rowStart - lastStart);
            for(int laterRow = rowCount - 1; laterRow > i; laterRow--)
                ByteCodec.writeInt(getRowFlags(laterRow) | getRowOffset(laterRow) - growth, pageData, getRowEntryPosition(laterRow), 2);

        }
        // Flags are built from the arguments alone, so a previous pointer bit is dropped unless
        // pointer is passed.
        int newEntry = newStart;
        if(deleted)
            newEntry |= 0x8000;
        if(pointer)
            newEntry |= 0x4000;
        ByteCodec.writeInt(newEntry, pageData, getRowEntryPosition(i), 2);
        System.arraycopy(rowBytes, 0, pageData, newStart, rowBytes.length);
        if(growth != 0)
        {
            // freeSpace falls by growth, rising when the row shrank.
            freeSpace -= growth;
            ByteCodec.writeInt(freeSpace, pageData, 2, 2);
        }
        database.writePageEncrypted(this, context);
        return j;
    }

    /**
     * Returns {page, row} for a live pointer row of at least 4 bytes, read the same way as in
     * readRow, and null for any other row.
     */
    protected int[] getOverflowLink(int i)
    {
        if(i < 0 || i >= rowCount)
            return null;
        int entry = getRawRowEntry(i);
        if((entry & 0x8000) != 0)
            return null;
        int rowStart = entry & 0x1fff;
        int rowEnd = getRowEnd(i);
        if((entry & 0x4000) == 0 || rowEnd - rowStart < 4)
        {
            return null;
        } else
        {
            int pageNumber = ByteCodec.readInt(pageData, rowStart + 1, 3);
            int rowNumber = ByteCodec.toUnsigned(pageData[rowStart]);
            return (new int[] {
                pageNumber, rowNumber
            });
        }
    }

    protected int getRowLength(int i)
    {
        // For an empty row, whose offset equals its end, the length is 0.
        return getRowEnd(i) - getRowOffset(i);
    }

    /**
     * Entries are little-endian 16-bit values; + binds tighter than &, so both bytes are combined
     * before masking to the 13-bit offset.
     */
    private int getRowOffset(int i)
    {
        int pos = rowTableStart + (i << 1);
        return (pageData[pos] & 0xff) + ((pageData[pos + 1] & 0xff) << 8) & 0x1fff;
    }

    /**
     * Keeps only the top three bits (0x8000 deleted, 0x4000 pointer, and 0x2000), so writers can
     * move a row without losing its flags.
     */
    private int getRowFlags(int i)
    {
        int pos = rowTableStart + (i << 1);
        return (pageData[pos] & 0xff) + ((pageData[pos + 1] & 0xff) << 8) & 0xe000;
    }

    private int getRowEnd(int i)
    {
        int end;
        // Row 0 is bounded by the page end.
        if(i == 0)
            end = tableId;
        else
            end = getRowOffset(i - 1);
        return end;
    }

    private int getRawRowEntry(int i)
    {
        int pos = rowTableStart + (i << 1);
        // The whole 16-bit entry, flags included.
        return (pageData[pos] & 0xff) + ((pageData[pos + 1] & 0xff) << 8);
    }

    private int getRowEntryPosition(int i)
    {
        return rowTableStart + (i << 1);
    }

    protected static boolean isNullFlagSet(AccessTable accesstable, int i, byte row[])
    {
        // A missing row counts as null for every column.
        if(row == null)
            return true;
        else
            return checkNullBit(accesstable, i, row, 0, row.length);
    }

    /**
     * Returns true when the column's bit in the null bitmap is clear. The bitmap fills the last
     * (columnCount + 7) / 8 bytes of the row. Example: 10 columns give 2 bytes, and column index 9
     * is bit 1 of the second byte.
     */
    private static boolean checkNullBit(AccessTable accesstable, int i, byte row[], int offset, int rowLength)
    {
        int columnCount;
        if(AccessPage.isNonZero(accesstable.databaseId))
            columnCount = ByteCodec.readInt(row, offset, 2);
        else
            columnCount = ByteCodec.toUnsigned(row[offset]);
        int bitmapStart = rowLength - (columnCount + 7) / 8;
        AccessColumn2 accesscolumn = accesstable.columns[i];
        return (row[bitmapStart + accesscolumn.getColumnIndex() / 8] & 1 << accesscolumn.getColumnIndex() % 8) == 0;
    }

    protected static Object readColumnValue(int i, byte row[], int rowStart, int rowEnd, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        // Looks up column i in the table and decodes it from the given row slice.
        AccessColumn2 accesscolumn = accesstable.columns[i];
        return readFieldValue(accesscolumn, row, rowStart, rowEnd, accesstable, context);
    }

    /**
     * Decodes one column straight from a row without a CursorSnapshot. The row is read from both
     * ends: the column count and fixed data from the start, and from the end the null bitmap,
     * below it the variable-column count, and below that the variable offsets, read downward.
     */
    protected static Object readFieldValue(AccessColumn2 accesscolumn, byte row[], int rowStart, int rowEnd, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        int pos = rowStart;
        int end = rowEnd;
        int columnCount;
        if(AccessPage.isNonZero(accesstable.databaseId))
        {
            columnCount = ByteCodec.readInt(row, pos, 2);
            pos += 2;
        } else
        {
            columnCount = ByteCodec.toUnsigned(row[pos]);
            pos++;
        }
        // Columns at or past the row's own column count are absent and read as null.
        if(accesscolumn.getColumnIndex() >= columnCount)
            return null;
        int tablePos = end - (columnCount + 7) / 8;
        // A clear bit means null; decodeValue then returns FALSE for boolean types and null for
        // all others.
        if((row[tablePos + accesscolumn.getColumnIndex() / 8] & 1 << accesscolumn.getColumnIndex() % 8) == 0)
            return decodeValue(accesscolumn, true, null, 0, 0, null, null, null);
        int varCount;
        // When the table has no variable columns no count is stored and varCount is 0.
        if(accesstable.numVarColumns > 0)
            if(AccessPage.isNonZero(accesstable.databaseId))
            {
                tablePos -= 2;
                varCount = ByteCodec.readInt(row, tablePos, 2);
            } else
            {
                tablePos--;
                varCount = ByteCodec.toUnsigned(row[tablePos]);
            }
        else
            varCount = 0;
        if(accesscolumn.caseSensitive)
        {
            // Columns with caseSensitive set are read at pos + maxLength for getLength() bytes,
            // but only while position is below the fixed-column count, columnCount - varCount.
            if(accesscolumn.position < columnCount - varCount)
                return decodeValue(accesscolumn, false, row, pos + accesscolumn.maxLength, accesscolumn.getLength(), accesstable, accesstable, context);
        } else
        if(accesscolumn.columnOrdinal < varCount)
        {
            // Two offsets are needed: the column's own and the next one, where its value ends.
            int offsets[] = new int[accesscolumn.columnOrdinal + 2];
            if(accesstable.numVarColumns > 0)
                if(AccessPage.isNonZero(accesstable.databaseId))
                {
                    // In the wide layout each offset takes 2 bytes, read downward from the var
                    // count.
                    for(int varIndex = 0; varIndex < accesscolumn.columnOrdinal + 2; varIndex++)
                    {
                        tablePos -= 2;
                        offsets[varIndex] = ByteCodec.readInt(row, tablePos, 2);
                    }

                } else
                {
                    // In the 1-byte form each offset is a single byte, and a jump table of
                    // jumpCount bytes below the var count marks at which variable column each
                    // extra 256 is added. Example: a 300-byte row gives jumpCount = 1, and a jump
                    // byte of 3 adds 256 to the offsets of columns 3 and up.
                    int jumpCount = (rowEnd - rowStart - 1) / 256;
                    tablePos--;
                    int jumpTableTop = tablePos;
                    int offsetTableTop = tablePos - jumpCount;
                    // If the bytes from rowStart to the offset table, less varCount, span fewer
                    // full 256-byte blocks than jumpCount, one jump byte fewer is taken as
                    // present.
                    if(((offsetTableTop - rowStart) - varCount) / 256 < jumpCount)
                        jumpCount--;
                    int jumps = 0;
                    for(int varIndex = 0; varIndex < accesscolumn.columnOrdinal + 2; varIndex++)
                    {
                        // Each jump byte equal to the current index adds 256 to this offset and
                        // all later ones; several equal bytes add 256 each.
                        while(jumps < jumpCount && varIndex == ByteCodec.toUnsigned(row[jumpTableTop - jumps]))
                            jumps++;
                        offsets[varIndex] = ByteCodec.toUnsigned(row[offsetTableTop - varIndex]) + jumps * 256;
                    }

                }
            // Offsets are relative to rowStart, and a value's length is the next column's
            // offset minus its own.
            return decodeValue(accesscolumn, false, row, rowStart + offsets[accesscolumn.columnOrdinal], offsets[accesscolumn.columnOrdinal + 1] - offsets[accesscolumn.columnOrdinal], accesstable, accesstable, context);
        }
        // A fixed column at or past the fixed count, or a variable ordinal at or past varCount,
        // reads as null.
        return null;
    }

    /**
     * Resolves a long value from its 12-byte descriptor: bytes 0..3 are a header with flag bits 31
     * and 30, byte 4 a row number and bytes 5..7 a 3-byte page number. The result is bytes, text
     * decoded in the wide layout for sqlType -1, or a LongValueStream.
     */
    protected static Object readLongValue(AccessColumn2 accesscolumn, byte data[], int offset, int size, AccessPage accesspage, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        // caseSensitive columns carry their bytes directly.
        if(accesscolumn.caseSensitive)
            return ArrayUtils.subArray(data, offset, size);
        // Fewer than 12 bytes cannot hold the descriptor.
        if(size < 12)
            return null;
        int header = ByteCodec.readInt(data, offset, 4);
        // An inline value of exactly 12 bytes has no data: the zero-length value ("" or byte[0]).
        if((header & 0x80000000) != 0)
        {
            size -= 12;
            data = ArrayUtils.subArray(data, offset + 12, size);
            if(AccessPage.isNonZero(accesspage.databaseId) && accesscolumn.getSqlType() == -1)
                return decodeText(data, true);
            return data;
        }
        int pageNumber = ByteCodec.readInt(data, offset + 5, 3);
        short rowNumber = ByteCodec.toUnsigned(data[offset + 4]);
        // Page 0 means no stored data.
        if(pageNumber == 0)
            return null;
        // Bit 30 set: the value is the whole target row on another page.
        if((header & 0x40000000) != 0)
        {
            data = fetchRowBytesFrom(pageNumber, rowNumber, false, accesspage, accesstable.database, context);
            if(AccessPage.isNonZero(accesspage.databaseId) && accesscolumn.getSqlType() == -1)
                return decodeText(data, true);
            return data;
        }
        // Otherwise the value is a chain: each row starts with 4 bytes naming the next row (row
        // number in byte 0, page in bytes 1..3), then data; page 0 ends the chain.
        boolean encrypted = accesstable != null && accesstable.database.encryption != null;
        // With both flag bits clear the header compares as a plain number. Below 0x10000, in
        // encrypted databases, or for sqlType -1 the chain is copied into memory.
        if(encrypted || header < 0x10000 || accesscolumn.getSqlType() == -1)
        {
            // Initial capacity is the header value, capped at the page length tableId.
            ByteArrayBuilder bytearraybuilder = new ByteArrayBuilder(Math.min(header, Math.max(accesspage.tableId, 0)));
            // visitedRows ends the walk when a row comes back, so a looping chain stops instead of
            // running forever; each key packs the page shifted left 8 bits with the row number.
            HashSet<Long> visitedRows = new HashSet<Long>();
            byte bytes[];
            // A missing row or one shorter than 4 bytes also ends the chain, keeping the data
            // gathered so far.
            while(visitedRows.add(Long.valueOf(((long)pageNumber << 8) | rowNumber)) && (bytes = fetchRowBytesFrom(pageNumber, rowNumber, false, accesspage, accesstable.database, context)) != null && bytes != null && bytes.length >= 4) 
            {
                bytearraybuilder.write(bytes, 4, bytes.length - 4);
                pageNumber = ByteCodec.readInt(bytes, 1, 3);
                if(pageNumber == 0)
                    break;
                rowNumber = ByteCodec.toUnsigned(bytes[0]);
            }
            bytes = bytearraybuilder.toByteArray();
            if(AccessPage.isNonZero(accesspage.databaseId) && accesscolumn.getSqlType() == -1)
                return decodeText(bytes, true);
            return bytes;
        }
        // large unencrypted values are streamed from their file ranges instead of being copied
        RangeSet accessrangeset = new RangeSet();
        HashSet<Long> visitedRanges = new HashSet<Long>();
        do
        {
            if(!visitedRanges.add(Long.valueOf(((long)pageNumber << 8) | rowNumber)))
                break;
            // Each chain row adds the file range pageNumber * tableId + rowStart + 4 of length
            // rowLength - 4. Example: page 7, tableId 4096, a 50-byte row at 1000 adds 46 bytes
            // from 29676.
            AccessDataPage accessdatapage = accesstable.getPage(pageNumber, context);
            int rowLength = accessdatapage.getRowLength(rowNumber);
            // A row too short to hold the 4-byte link ends the chain, as in the copy path.
            if(rowLength < 4)
                break;
            int rowStart = accessdatapage.getRowOffset(rowNumber);
            accessrangeset.addRange(accessdatapage.pageNumber * accessdatapage.tableId + rowStart + 4, rowLength - 4);
            pageNumber = ByteCodec.readInt(accessdatapage.pageData, rowStart + 1, 3);
            if(pageNumber == 0)
                break;
            rowNumber = ByteCodec.toUnsigned(accessdatapage.pageData[rowStart]);
        } while(true);
        return new LongValueStream(context, accessrangeset);
    }

    /**
     * Reads a long as an unsigned 64-bit number: a negative value becomes 2^63 plus its low 63
     * bits. Example: -1 gives 2^63 + (2^63 - 1) = 2^64 - 1.
     */
    private static BigInteger toUnsignedBigInteger(long value)
    {
        if(value >= 0L)
            return new BigInteger((new StringBuilder()).append(value).append("").toString());
        else
            return TWO_POW_63_INT.add(new BigInteger((new StringBuilder()).append(value & 0x7fffffffffffffffL).append("").toString()));
    }

    /**
     * Same unsigned conversion, producing a BigDecimal.
     */
    private static BigDecimal toUnsignedBigDecimal(long l)
    {
        BigDecimal bigdecimal;
        if(l >= 0L)
            bigdecimal = new BigDecimal((new StringBuilder()).append(l).append("").toString());
        else
            bigdecimal = TWO_POW_63_DECIMAL.add(new BigDecimal((new StringBuilder()).append(l & 0x7fffffffffffffffL).append("").toString()));
        return bigdecimal;
    }

    /**
     * Returns 10^i from the POWERS_OF_TEN cache, so i must be below 64. Up to 10^9 is built in an
     * int, 10^10..10^18 in a long, larger powers as products of 10^18 blocks. Example: i = 40
     * multiplies 10^18 by 10^18 and then 10^4. Recursive calls re-enter the same monitor, which
     * Java allows.
     */
    private static final BigDecimal powerOfTen(int i) {
      synchronized (POWERS_OF_TEN) {
        if (POWERS_OF_TEN[i] == null) {
          if (i < 10) {
            int j = 1;
            for (int k = 0; k < i; k++)
              j *= 10;
            POWERS_OF_TEN[i] = new BigDecimal((new StringBuilder()).append(j).append("").toString());
          } else if (i >= 19) {
            long l = 1000000000000000000L;
            BigDecimal bigdecimal = powerOfTen(18);
            for (int j = i - 18; j > 0; j -= 18) {
              if (j <= 18) {
                bigdecimal = bigdecimal.multiply(powerOfTen(j));
                break;
              }
              bigdecimal = bigdecimal.multiply(powerOfTen(18));
            }
            POWERS_OF_TEN[i] = bigdecimal;
          } else {
            long l = 1000000000L;
            for (int j = 9; j < i; j++)
              l *= 10L;
            POWERS_OF_TEN[i] = new BigDecimal((new StringBuilder()).append(l).append("").toString());
          }
        }
      }
      return POWERS_OF_TEN[i];
    }

    /**
     * Decodes a 17-byte value: bit 7 of byte 0 is the sign, and bytes 1..16 hold a 128-bit
     * magnitude as four 4-byte words, most significant at offset 1 and least at 13. The number is
     * the magnitude divided by 10^scale.
     */
    private static Object decodeNumeric(byte data[], int offset, int size, int scale)
        throws SQLException
    {
        boolean negative = (data[offset] & 0x80) != 0;
        long lowUpper = ByteCodec.readLong(data, offset + 9, 4);
        long lowLower = ByteCodec.readLong(data, offset + 13, 4);
        long low = (lowUpper << 32) | lowLower;
        long highUpper = ByteCodec.readLong(data, offset + 1, 4);
        long highLower = ByteCodec.readLong(data, offset + 5, 4);
        long high = (highUpper << 32) | highLower;
        Object obj;
        // With no high part and scale 0 the result is an Integer, Long or BigInteger by size;
        // otherwise it is a BigDecimal. Example: low 12345 with scale 2 gives 123.45.
        if(high == 0L)
            if(scale == 0)
            {
                if(low >= 0L)
                    if(low < 0x7fffffffL)
                        obj = CatalogUtils.toIntegerObject(negative ? -(int)low : (int)low);
                    else
                        obj = CatalogUtils.toLongObject(negative ? -low : low);
                else
                    obj = toUnsignedBigInteger(low);
                if(negative && (obj instanceof BigInteger))
                    obj = ((BigInteger)obj).negate();
                return obj;
            } else
            {
                obj = toUnsignedBigDecimal(low);
            }
        else
            obj = toUnsignedBigDecimal(high).multiply(TWO_POW_64_DECIMAL).add(toUnsignedBigDecimal(low));
        if(scale > 0)
            obj = ((BigDecimal)obj).divide(powerOfTen(scale), scale, 6);
        if(negative)
            obj = ((BigDecimal)obj).negate();
        return obj;
    }

    /**
     * Reverses decodeNumeric: sign in byte 0, magnitude scaled by 10^scale, with toBigInteger
     * dropping digits past the scale. Example: 123.45 with scale 2 stores 12345 in bytes 13..16
     * and zeros elsewhere.
     */
    protected static byte[] encodeNumeric(Object obj, String charset, int scale)
        throws SQLException
    {
        byte data[] = new byte[17];
        BigDecimal bigdecimal = CatalogUtils.toBigDecimal(obj, scale, charset);
        if(bigdecimal.signum() < 0)
        {
            data[0] |= 0x80;
            bigdecimal = bigdecimal.negate();
        }
        if(scale > 0)
            bigdecimal = bigdecimal.multiply(powerOfTen(scale));
        BigInteger biginteger = bigdecimal.toBigInteger();
        // Words are written from the least significant at 13 back toward 1; the loop stops once
        // the rest is zero or after four words.
        int pos = 13;
        for(; pos >= 1 && biginteger.signum() > 0; pos -= 4)
        {
            ByteCodec.writeLong(biginteger.remainder(TWO_POW_32_INT).longValue(), data, pos, 4);
            biginteger = biginteger.divide(TWO_POW_32_INT);
        }

        return data;
    }

    /**
     * Fills the snapshot for the row in row[rowStart, rowEnd): data, offset and count describe the
     * slice, position holds the column count, offsets the variable offsets, and per column index
     * nullFlags, lengths (the value's start position in data) and sizes (its byte count).
     */
    protected static void parseRowLayout(CursorSnapshot cursorsnapshot, AccessTable accesstable, byte row[], int rowStart, int rowEnd)
    {
        cursorsnapshot.data = row;
        cursorsnapshot.offset = rowStart;
        cursorsnapshot.count = rowEnd - rowStart;
        int pos = rowStart;
        int end = rowEnd;
        int varCount;
        if(AccessPage.isNonZero(accesstable.databaseId))
        {
            cursorsnapshot.position = ByteCodec.readInt(row, pos, 2);
            pos += 2;
        } else
        {
            cursorsnapshot.position = ByteCodec.toUnsigned(row[pos]);
            pos++;
        }
        int tablePos = end - (cursorsnapshot.position + 7) / 8;
        int bitmapStart = tablePos;
        varCount = 0;
        if(accesstable.numVarColumns > 0)
        {
            if(AccessPage.isNonZero(accesstable.databaseId))
            {
                tablePos -= 2;
                varCount = ByteCodec.readInt(row, tablePos, 2);
            } else
            {
                tablePos--;
                varCount = ByteCodec.toUnsigned(row[tablePos]);
            }
            // A variable count above nullBitCount is not used; the row is then read as having no
            // variable columns.
            if(varCount > accesstable.nullBitCount)
                varCount = 0;
        }
        int fixedCount = cursorsnapshot.position - varCount;
        if(accesstable.numVarColumns > 0)
            if(AccessPage.isNonZero(accesstable.databaseId))
            {
                // varCount + 1 offsets are read, the extra one bounding the last variable column.
                for(int varIndex = 0; varIndex < varCount + 1; varIndex++)
                {
                    tablePos -= 2;
                    cursorsnapshot.offsets[varIndex] = ByteCodec.readInt(row, tablePos, 2);
                }

            } else
            {
                // Same jump-table reading as in readFieldValue.
                int jumpCount = (rowEnd - rowStart - 1) / 256;
                tablePos--;
                int jumpTableTop = tablePos;
                int offsetTableTop = tablePos - jumpCount;
                if(((offsetTableTop - rowStart) - varCount) / 256 < jumpCount)
                    jumpCount--;
                int jumps = 0;
                for(int varIndex = 0; varIndex < varCount + 1; varIndex++)
                {
                    while(jumps < jumpCount && varIndex == ByteCodec.toUnsigned(row[jumpTableTop - jumps]))
                        jumps++;
                    cursorsnapshot.offsets[varIndex] = ByteCodec.toUnsigned(row[offsetTableTop - varIndex]) + jumps * 256;
                }

            }
        for(int columnNo = 0; columnNo < accesstable.columnCount; columnNo++)
        {
            AccessColumn2 accesscolumn = accesstable.columns[columnNo];
            int columnIndex = accesscolumn.getColumnIndex();
            if(accesscolumn.getColumnIndex() < cursorsnapshot.position)
            {
                cursorsnapshot.nullFlags[columnIndex] = (row[bitmapStart + accesscolumn.getColumnIndex() / 8] & 1 << accesscolumn.getColumnIndex() % 8) == 0;
                if(!cursorsnapshot.nullFlags[columnIndex])
                    if(accesscolumn.caseSensitive)
                    {
                        if(accesscolumn.position < fixedCount)
                        {
                            // A fixed column starts maxLength bytes past the column-count field.
                            cursorsnapshot.lengths[columnIndex] = pos + accesscolumn.maxLength;
                            cursorsnapshot.sizes[columnIndex] = accesscolumn.getLength();
                            continue;
                        }
                    } else
                    if(accesscolumn.columnOrdinal < varCount)
                    {
                        cursorsnapshot.lengths[columnIndex] = rowStart + cursorsnapshot.offsets[accesscolumn.columnOrdinal];
                        cursorsnapshot.sizes[columnIndex] = cursorsnapshot.offsets[accesscolumn.columnOrdinal + 1] - cursorsnapshot.offsets[accesscolumn.columnOrdinal];
                        if(cursorsnapshot.sizes[columnIndex] < 0)
                        {
                            // the last variable column runs to the end of the row
                            cursorsnapshot.sizes[columnIndex] = cursorsnapshot.count - cursorsnapshot.offsets[accesscolumn.columnOrdinal];
                            if(cursorsnapshot.sizes[columnIndex] >= 0)
                                continue;
                        } else {
                            continue;
                        }
                    }
                
            }
            // Columns past the row's count, null ones, and those whose data cannot be located all
            // end up here with size 0.
            cursorsnapshot.nullFlags[columnIndex] = true;
            cursorsnapshot.lengths[columnIndex] = 0;
            cursorsnapshot.sizes[columnIndex] = 0;
        }

    }

    protected void fillRowValues(Object values[], CursorSnapshot cursorsnapshot, int i, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        // values is indexed by table column order j, while the snapshot arrays are indexed by
        // getColumnIndex().
        loadRow(cursorsnapshot, i, accesstable, context);
        // If the row could not be loaded, position stays 0 and values are left unchanged.
        if(cursorsnapshot.position > 0)
            for(int j = 0; j < accesstable.columnCount; j++)
            {
                AccessColumn2 accesscolumn = accesstable.columns[j];
                int columnIndex = accesscolumn.getColumnIndex();
                values[j] = decodeValue(accesscolumn, cursorsnapshot.nullFlags[columnIndex], cursorsnapshot.data, cursorsnapshot.lengths[columnIndex], cursorsnapshot.sizes[columnIndex], this, accesstable, context);
            }

    }

    /**
     * Parses row i into the snapshot, following a pointer row to its target; returns false for
     * missing, deleted or empty rows. The snapshot's page and index are set only for pointer rows.
     */
    protected boolean loadRow(CursorSnapshot cursorsnapshot, int i, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        // Reset first so a failed load leaves nothing from the previous row.
        cursorsnapshot.valid = false;
        cursorsnapshot.position = 0;
        if(rowCount == 0 || i >= rowCount)
            return false;
        int entry = getRawRowEntry(i);
        if((entry & 0x8000) != 0)
            return false;
        int rowStart = entry & 0x1fff;
        int rowEnd = getRowEnd(i);
        boolean result = false;
        try
        {
            if((entry & 0x4000) == 0)
            {
                parseRowLayout(cursorsnapshot, accesstable, pageData, rowStart, rowEnd);
                return true;
            }
            if(rowEnd - rowStart >= 4)
            {
                int pageNumber = ByteCodec.readInt(pageData, rowStart + 1, 3);
                int rowNumber = ByteCodec.toUnsigned(pageData[rowStart]);
                cursorsnapshot.page = JetDatabase.readDataPage(pageNumber, accesstable, accesstable.database, context);
                cursorsnapshot.index = rowNumber;
                // Target rows are read even when marked deleted, then parsed from offset 0 of the
                // returned bytes.
                byte rowBytes[] = cursorsnapshot.page.readRow(cursorsnapshot.index, true, accesstable.database, context);
                if(rowBytes != null)
                {
                    parseRowLayout(cursorsnapshot, accesstable, rowBytes, 0, rowBytes.length);
                    return true;
                } else
                {
                    return false;
                }
            } else
            if(rowEnd == rowStart)
                return false;
            // Pointer rows of 1 to 3 bytes end here as not loaded.
            result = false;
        }
        catch(ArrayIndexOutOfBoundsException er)
        {
            throw SQLState.SQLException((new StringBuilder()).append("Please email us invalid data from ").append(pageNumber * tableId + rowStart).append(" to ").append(pageNumber * tableId + rowEnd).append(" in ").append(context).append(". If possible, you can email us data from ").append(pageNumber * tableId).append(" to ").append((pageNumber + 1) * tableId).toString(), er, 139264);
        }
        return result;
    }

    /**
     * Maps stored bytes to a Java object by getSqlType(); -7, 16, 1, 12 and the other small codes
     * are java.sql.Types constants, and any type not listed throws.
     */
    protected static Object decodeValue(AccessColumn2 accesscolumn, boolean isNull, byte data[], int offset, int size, AccessPage accesspage, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        switch(accesscolumn.getSqlType())
        {
        case -7:
        case 16:
            // For BIT and BOOLEAN the null flag is the value itself: a set bitmap bit is TRUE and
            // a clear one FALSE, never null.
            return isNull ? Boolean.FALSE : Boolean.TRUE;
        }
        if(isNull)
            return null;
        switch(accesscolumn.getSqlType())
        {
        default:
            throw SQLState.SQLException((new StringBuilder()).append("Unknown data type: ").append(accesscolumn.getSqlType()).toString(), 139264);

        case -3: 
            // VARBINARY values drop trailing zero bytes.
            return ArrayUtils.trimTrailing(ArrayUtils.subArray(data, offset, size), (byte)0);
        case -2:
        case 1117:
            return ArrayUtils.subArray(data, offset, size);
        case -1:
        case 1114:
            return readLongValue(accesscolumn, data, offset, size, accesspage, accesstable, context);

        case 1:
        case 12:
            // The narrow layout returns raw bytes; the wide one decodes text.
            if(AccessPage.isZero(accesstable.databaseId))
                return ArrayUtils.subArray(data, offset, size);
            else
                return decodeText(data, offset, size, true);

        case 5:
            // SMALLINT is 2 bytes; TINYINT below is one unsigned byte, 0..255.
            return new Short((short)ByteCodec.readInt(data, offset, 2));

        case -6:
        case 1116:
            return new Short(ByteCodec.toUnsigned(data[offset]));

        case 4:
        case 1118:
            return CatalogUtils.toIntegerObject(ByteCodec.readInt(data, offset, 4));

        case 8:
            // A double or float that would run past data gives null.
            if(offset < 0 || offset + size > data.length)
                return null;
            else
                return new Double(Double.longBitsToDouble(ByteCodec.readLong(data, offset, size)));

        case 7:
            if(offset < 0 || offset + size > data.length)
                return null;
            else
                return new Float(Float.intBitsToFloat(ByteCodec.readInt(data, offset, size)));

        case -5:
            return CatalogUtils.toLongObject(ByteCodec.readLong(data, offset, 8));

        case 93:
            double d = Double.longBitsToDouble(ByteCodec.readLong(data, offset, size));
            // The stored double counts days. 8.64E+07 is milliseconds per day, rounded to the
            // nearest millisecond. Example: d = 25569.5 gives 43200000 ms. A day before 1899-12-30
            // is minus its count with a positive time of day: -1.25 is 1899-12-29 06:00 (-0.75).
            if(d < 0)
                d = 2 * Math.ceil(d) - d;
            Date date = Clock.fromMillis(Math.round(d * 8.64E+07D) - 2209161600000L);
            return CatalogUtils.toTimestamp(date);
        case 1112:
            // 1112 values must be exactly 8 bytes; other sizes give null.
            if(size != 8)
                return null;
            return CatalogUtils.toCurrency(ByteCodec.readLong(data, offset, size));

        case 2:
        case 3:
            // NUMERIC and DECIMAL use the column's scale.
            return decodeNumeric(data, offset, size, accesscolumn.getScale());
        }
    }

    /**
     * Like decodeValue but driven by a raw type code, database id and charset instead of a column.
     * Booleans come from the stored bytes (nonzero is TRUE), text loses trailing spaces, and types
     * not listed fall to bytes trimmed of trailing zeros.
     */
    protected static Object decodeValueByType(int databaseId, int sqlType, byte data[], int offset, int size, String charset)
        throws SQLException
    {
        switch(sqlType)
        {
        case -7:
        case 16:
            return ByteCodec.readInt(data, offset, size) == 0 ? Boolean.FALSE : Boolean.TRUE;

        case -1:
        case 1:
        case 12:
            if(AccessPage.isZero(databaseId))
            {
                byte trimmed[] = ArrayUtils.trimTrailing(ArrayUtils.subArray(data, offset, size), (byte)32);
                // Compared by identity with Sentinels.EMPTY_BYTES, so this matches only when
                // trimTrailing returns that shared array.
                if(trimmed == Sentinels.EMPTY_BYTES)
                    trimmed = null;
                return CatalogUtils.bytesToString(trimmed, charset);
            } else
            {
                char chars[] = ArrayUtils.trimTrailingChars(decodeUnicodeChars(data, offset, size), ' ');
                if(chars == Sentinels.EMPTY_CHARS)
                    return null;
                return CatalogUtils.charsToString(chars);
            }
        case 5:
            return new Short((short)ByteCodec.readInt(data, offset, 2));

        case -6:
        case 1116:
            return new Short(ByteCodec.toUnsigned(data[offset]));

        case 4:
            return CatalogUtils.toIntegerObject(ByteCodec.readInt(data, offset, 4));

        case 8:
            if(offset < 0 || offset + size > data.length)
                return null;
            else
                return new Double(Double.longBitsToDouble(ByteCodec.readLong(data, offset, size)));

        case 7:
            if(offset < 0 || offset + size > data.length)
                return null;
            else
                return new Float(Float.intBitsToFloat(ByteCodec.readInt(data, offset, size)));

        case -5:
            return CatalogUtils.toLongObject(ByteCodec.readLong(data, offset, 8));

        case 93:
            double d = Double.longBitsToDouble(ByteCodec.readLong(data, offset, size));
            if(d < 0)
                d = 2 * Math.ceil(d) - d;
            Date date = Clock.fromMillis(Math.round(d * 8.64E+07D) - 2209161600000L);
            return CatalogUtils.toTimestamp(date);
        case 1112:
            if(size != 8)
                return null;
            return CatalogUtils.toCurrency(ByteCodec.readLong(data, offset, size));

        case -2:
        case 1117:
            return ArrayUtils.subArray(data, offset, size);

        default:
            return ArrayUtils.trimTrailing(ArrayUtils.subArray(data, offset, size), (byte)0);
        }
    }

    /**
     * Appends one value as a 2-byte length followed by its bytes, in the form decodeValueByType
     * reads back. Writable objects are encoded through their toString().
     */
    protected static void encodeValue(int databaseId, int sqlType, ByteArrayBuilder bytearraybuilder, Object obj, String charset)
        throws SQLException
    {
        if(obj instanceof Writable)
            obj = ((Writable)obj).toString();
        switch(sqlType)
        {
        default:
        {
            byte bytes[] = ArrayUtils.trimTrailing(CatalogUtils.toBytes(obj, charset), (byte)0);
            bytearraybuilder.writeShort(bytes != null ? bytes.length : 0);
            bytearraybuilder.write(bytes);
            break;
        }
        case -1:
        case 1:
        case 12:
            if(AccessPage.isZero(databaseId))
            {
                // Narrow text drops trailing spaces, as decodeValueByType does.
                byte bytes[] = ArrayUtils.trimTrailing(CatalogUtils.toBytes(obj, charset), (byte)32);
                bytearraybuilder.writeShort(bytes != null ? bytes.length : 0);
                bytearraybuilder.write(bytes);
            } else
            {
                byte bytes[] = toUnicodeBytes(CatalogUtils.toStringValue(obj, charset));
                bytearraybuilder.writeShort(bytes != null ? bytes.length : 0);
                bytearraybuilder.write(bytes);
                break;
            }
            break;

        case 8:
            bytearraybuilder.writeShort(8);
            bytearraybuilder.writeLong(Double.doubleToLongBits(CatalogUtils.toDouble(obj, charset, null)));
            break;

        case 7:
            bytearraybuilder.writeShort(4);
            bytearraybuilder.writeInt(Float.floatToIntBits(CatalogUtils.toFloat(obj, charset)));
            break;

        case 5:
            bytearraybuilder.writeShort(2);
            bytearraybuilder.writeShort(CatalogUtils.toShort(obj, charset));
            break;

        case -6:
        case 1116:
            bytearraybuilder.writeShort(1);
            bytearraybuilder.writeByte((byte)CatalogUtils.toShort(obj, charset));
            break;

        case 16:
        case -7:
            bytearraybuilder.writeShort(1);
            bytearraybuilder.writeByte(CatalogUtils.toBoolean(obj, charset) ? (byte)1 : 0);
            break;

        case -2:
        case 1117:
            byte binaryBytes[] = CatalogUtils.toBytes(obj, charset);
            bytearraybuilder.writeShort(binaryBytes == null ? 0 : binaryBytes.length);
            bytearraybuilder.write(binaryBytes);
            break;

        case 4:
            bytearraybuilder.writeShort(4);
            bytearraybuilder.writeInt(CatalogUtils.toInt(obj, charset));
            break;

        case -5:
            bytearraybuilder.writeShort(8);
            bytearraybuilder.writeLong(CatalogUtils.toLong(obj, charset));
            break;

        case 93:
            Date date = CatalogUtils.toDate(obj, charset);
            if(date == null)
            {
                bytearraybuilder.writeShort(0);
            } else
            {
                long l = Clock.toMillis(date);
                double d;
                // 0x5265c00 is 86400000, the milliseconds in a day, so a Time keeps only its time
                // of day, as a fraction of a day with no date part.
                if(date instanceof Time)
                    d = (l % 0x5265c00L) / 8.64E+07D;
                else
                    d = (l + 2209161600000L) / 8.64E+07D;
                // Negative day counts are mirrored the way decodeValue expects. Example: -0.75
                // becomes 2 * -1 + 0.75 = -1.25, which decodeValue turns back into -0.75.
                if(d < 0)
                    d = 2 * Math.floor(d) - d;
                bytearraybuilder.writeShort(8);
                bytearraybuilder.writeLong(Double.doubleToLongBits(d));
            }
            // does not fall through to the currency encoding below
            break;

        case 1112:
            bytearraybuilder.writeShort(8);
            // Stored as the double times 10000, truncated to a long. Example: 2.5 gives 25000.
            bytearraybuilder.writeLong((long)(CatalogUtils.toDouble(obj, charset, null) * 10000D));
            break;
        }
    }

    /**
     * Converts a Java value into column bytes for a row; null in gives null out. Fixed-size types
     * return an array of their own size, while binary and text results are cut to getLength() when
     * they exceed a positive length.
     */
    protected static byte[] encodeFieldValue(AccessColumn2 accesscolumn, Object obj, AccessPage accesspage, String charset)
        throws SQLException
    {
        if(obj == null)
            return null;
        byte bytes[] = null;
        switch(accesscolumn.getSqlType())
        {
        default:
            throw SQLState.SQLException((new StringBuilder()).append("Unknown data type: ").append(accesscolumn.getSqlType()).toString(), 139264);

        case -3:
        case -2: 
        case 1117:
            bytes = CatalogUtils.toBytes(obj, charset);
            // caseSensitive columns are padded out to getLength().
            if(accesscolumn.caseSensitive && bytes != null && bytes.length < accesscolumn.getLength())
                bytes = ArrayUtils.resize(bytes, 0, bytes.length, accesscolumn.getLength());
            break;

        case -4: 
        case 1114:
            return CatalogUtils.toBytes(obj, charset);

        case -1:
        case 1132:
        case 1133:
        case 1134:
        case 2003:
        case 2009:
            // In the wide layout up to 64 characters go through toCompressedBytes and longer text
            // through toUnicodeBytes.
            if(AccessPage.isNonZero(accesspage.databaseId))
            {
                char chars[] = CatalogUtils.toChars(obj, charset);
                if(chars != null)
                    if(chars.length <= 64)
                        bytes = toCompressedBytes(chars, accesscolumn);
                    else
                        bytes = toUnicodeBytes(chars, 0, chars.length);
            } else
            {
                bytes = CatalogUtils.toBytes(obj, charset);
            }
            // An empty result is returned as null.
            return bytes != null && bytes.length != 0 ? bytes : null;

        case 1:
        case 12:
        {
            if(AccessPage.isNonZero(accesspage.databaseId))
                bytes = toCompressedBytes(CatalogUtils.toChars(obj, charset), accesscolumn);
            else
                bytes = CatalogUtils.toBytes(obj, charset);
            if(accesscolumn.caseSensitive && bytes != null && bytes.length < accesscolumn.getLength())
            {
                int textLength = bytes.length;
                bytes = ArrayUtils.resize(bytes, 0, bytes.length, accesscolumn.getLength());
                // Padding uses 32: every byte in the narrow layout, every second byte from the old
                // end in the wide one.
                if(AccessPage.isNonZero(accesspage.databaseId))
                {
                    for(int j = textLength; j < bytes.length; j += 2)
                        bytes[j] = 32;

                } else
                {
                    for(int j = textLength; j < bytes.length; j++)
                        bytes[j] = 32;

                }
            }
            break;

        }

        case -6: 
        case 1116:
            byte tinyBytes[] = new byte[1];
            tinyBytes[0] = (byte)CatalogUtils.toShort(obj, charset);
            return tinyBytes;

        case 16:
        case -7:
            // TRUE gives a zero-length array and FALSE gives null, matching decodeValue, which
            // takes a boolean from its null flag.
            if(CatalogUtils.toBoolean(obj, charset))
                return Sentinels.EMPTY_BYTES;
            else
                return null;

        case -5: 
            bytes = new byte[8];
            ByteCodec.writeLong(CatalogUtils.toLong(obj, charset), bytes, 0, 8);
            return bytes;

        case 2:
        case 3:
            return encodeNumeric(obj, charset, accesscolumn.getScale());

        case 4:
        case 1118:
            bytes = new byte[4];
            ByteCodec.writeInt(CatalogUtils.toInt(obj, charset), bytes, 0, 4);
            return bytes;

        case 5:
            bytes = new byte[2];
            ByteCodec.writeInt(CatalogUtils.toShort(obj, charset), bytes, 0, 2);
            return bytes;

        case 7:
            bytes = new byte[4];
            ByteCodec.writeInt(Float.floatToIntBits(CatalogUtils.toFloat(obj, charset)), bytes, 0, 4);
            return bytes;

        case 8:
            bytes = new byte[8];
            ByteCodec.writeLong(Double.doubleToLongBits(CatalogUtils.toDouble(obj, charset, null)), bytes, 0, 8);
            return bytes;

        case 93:
            Date date = CatalogUtils.toDate(obj, charset);
            if(date == null)
                return null;
            long l = Clock.toMillis(date);
            double d;
            if(date instanceof Time)
                d = (l % 0x5265c00L) / 8.64E+07D;
            else
                d = (l + 2209161600000L) / 8.64E+07D;
            // Before 1899-12-30 minus the day count and the time of day as a positive fraction.
            if(d < 0)
                d = 2 * Math.floor(d) - d;
            bytes = new byte[8];
            ByteCodec.writeLong(Double.doubleToLongBits(d), bytes, 0, 8);
            return bytes;

        case 1112:
            bytes = new byte[8];
            ByteCodec.writeLong(CatalogUtils.toCurrencyBits(obj, charset), bytes, 0, 8);
            return bytes;
        }
        // Binary and text results longer than a positive column length are cut to it.
        if(bytes != null && bytes.length > accesscolumn.getLength() && accesscolumn.getLength() > 0)
            bytes = ArrayUtils.subArray(bytes, 0, accesscolumn.getLength());
        return bytes;
    }

    /**
     * Same 13-bit mask as the 0x1fff literals applied to row entries.
     */
    private static final int OFFSET_MASK = 8191;
    /**
     * Written to header bytes 4..7 by createEmptyPage when its flag is set.
     */
    protected static final int PAGE_TAG = 0x4c41564c;
    private static final BigInteger TWO_POW_63_INT = new BigInteger("8000000000000000", 16);
    private static final BigInteger TWO_POW_32_INT = new BigInteger("100000000", 16);
    private static final BigDecimal TWO_POW_64_DECIMAL = new BigDecimal("18446744073709551616");
    private static final BigDecimal TWO_POW_63_DECIMAL = new BigDecimal("9223372036854775808");
    /**
     * Cache for powerOfTen, indexes 0..63, filled on demand under the array's own monitor.
     */
    private static final BigDecimal POWERS_OF_TEN[] = new BigDecimal[64];

}
