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
 * A data page holds a header, a table of 2-byte row entries growing up from rowTableStart, and row
 * bytes packed down from the page end. tableId is used as the page length throughout. Each entry
 * keeps the row start in its low 13 bits (OFFSET_MASK), 0x8000 as the deleted bit and 0x4000 as
 * the pointer bit.
 */
class AccessDataPage extends AccessPage
{

    int rowCount;
    int rowTableStart;
    int freeSpace;
    int pageNumber2;
    protected int cachedValidRowCount;
    
    protected AccessDataPage(AccessPage accesspage, int i, byte page1[])
        throws SQLException
    {
        super(accesspage, i, page1);
        cachedValidRowCount = -1;
    }

    protected void ensureHeaderLoaded(JetDatabase database, PageContext context)
        throws SQLException
    {
        // While the lock file is in use (other users may write), the page is read again and its
        // header re-read so that rowCount, freeSpace and the cached valid count match pageData.
        if(database.pageLocks.lockFile != null)
        {
            database.writePage(this, context);
            readHeader();
            cachedValidRowCount = -1;
        }
    }

    protected void readHeader()
        throws SQLException
    {
        switch(getPageType())
        {
        default:
            throw SQLState.SQLException((new StringBuilder()).append("An invalid Access data page ").append(pageNumber).toString(), 139264);

        case 1: // '\001'
        case 9: // '\t'
            // The stored free-space value is only a hint. It is recomputed below from the gap
            // between the entry table and the last row.
            freeSpace = ByteCodec.readInt(pageData, 2, 2);
            pageNumber2 = ByteCodec.readInt(pageData, 4, 4);
            int offset = 8;
            if(AccessPage.isNonZero(databaseId))
                offset += 4;
            rowCount = ByteCodec.readInt(pageData, offset, 2);
            offset += 2;
            rowTableStart = offset;
            int entityPos = getRowEntryPosition(rowCount);
            int rowEnd = getRowEnd(rowCount);
            // Example: rowTableStart 14, three rows, and the last row at 4000 give 4000 - 20 =
            // 3980 free bytes.
            if(freeSpace != rowEnd - entityPos)
                freeSpace = rowEnd - entityPos;
            return;
        }
    }

    protected int getValidRowCount()
    {
        return countValidRowsUpTo(rowCount - 1);
    }

    /**
     * This adjusts the cached count only if it has been computed, so an unset cache is never
     * turned into a wrong number.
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
     * Only the count over all rows is cached. Partial counts are always recomputed. The cache is
     * -1 until first use and is reset whenever the header is re-read.
     */
    protected int countValidRowsUpTo(int max)
    {
        if(max >= rowCount)
            max = rowCount - 1;
        int count = 0;
        if(max == rowCount - 1)
        {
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

    protected boolean isRowActive(int i)
    {
        return (getRawRowEntry(i) & 0x8000) == 0;
    }

    /**
     * The tag written when flag is set equals PAGE_TAG. Free space is the page length minus the
     * header. Example: a 4096-byte page with a 14-byte header leaves 4082 bytes.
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

    protected static byte[] fetchRowBytes(int pageInfo, int rowId, JetDatabase database, PageContext context)
        throws SQLException
    {
        return fetchRowBytesFrom(pageInfo, rowId, false, database, database, context);
    }

    private static byte[] fetchRowBytesFrom(int pageInfo, int pageId, boolean flag2, AccessPage accesspage, JetDatabase database, PageContext context)
        throws SQLException
    {
        AccessDataPage accessdatapage = JetDatabase.readDataPage(pageInfo, accesspage, database, context);
        return accessdatapage.readRow(pageId, flag2, database, context);
    }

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
        if(i < 0 || i >= rowCount)
            return null;
        int entry = getRawRowEntry(i);
        if((entry & 0x8000) != 0 && !includeDeleted)
            return null;
        int rowStart = entry & 0x1fff;
        int rowEnd = getRowEnd(i);
        byte rowBytes[] = null;
        try
        {
            // A pointer row holds a row byte followed by a 3-byte page number. A zero-length
            // pointer row reads as null.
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
                // A non-pointer row whose leading count field is all ones (0xFFFF or 0xFF) is
                // treated as no row.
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
            // The reported positions are file offsets: page number times page length plus the
            // in-page offset.
            throw SQLState.SQLException((new StringBuilder()).append("Please email us invalid overflow data from ").append(pageNumber * tableId + rowStart).append(" to ").append(pageNumber * tableId + rowEnd).append(" in ").append(context).append(". If possible, you can email us data from ").append(pageNumber * tableId).append(" to ").append((pageNumber + 1) * tableId).toString(), er, 139264);
        }
        return rowBytes;
    }

    /**
     * This marks row i deleted with a zero-length pointer entry and returns its previous bytes, or
     * null if it was already deleted. Its space is then reclaimed.
     */
    protected byte[] updateRow(int i, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        int entry = getRawRowEntry(i);
        if((entry & 0x8000) != 0)
            return null;
        pageData = ArrayUtils.copyOf(pageData);
        ensureHeaderLoaded(accesstable.database, context);
        byte oldBytes[] = getRowBytes(i, accesstable.database, context);
        int rowEnd = getRowEnd(i);
        // The new offset equals the row end, so the row now has length 0 and getRowEnd of the next
        // row stays consistent.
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
            for(int k1 = i + 1; k1 < rowCount; k1++)
            {
                int prevStart = rowStart;
                rowStart = getRowOffset(k1);
                if(rowStart < prevStart)
                    ArrayShift.move(pageData, rowStart, rowStart + freed, prevStart - rowStart);
                ByteCodec.writeInt(rowStart + freed | getRowFlags(k1), pageData, getRowEntryPosition(k1), 2);
            }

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
        if(freeSpace < 2 + rowBytes.length)
            throw SQLState.SQLException((new StringBuilder()).append("There is only free space ").append(freeSpace).append(" for inserting new row with length ").append(rowBytes.length).append(" into  Access data page ").append(pageNumber).toString(), 139264);
        pageData = ArrayUtils.copyOf(pageData);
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
        // This is the row-count field readHeader reads: offset 8, plus 4 when databaseId is
        // non-zero.
        ByteCodec.writeInt(rowCount, pageData, databaseId != 0 ? 12 : 8, 2);
        database.writePageEncrypted(this, context);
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
        int j = 1;
        ensureHeaderLoaded(database, context);
        int entry = getRawRowEntry(i);
        if((entry & 0x8000) != 0 && !deleted)
        {
            if(!undelete)
                return -1;
            // Undeleting clears both the deleted and pointer bits before the row is rewritten.
            entry &= 0x3fff;
            ByteCodec.writeInt(entry, pageData, getRowEntryPosition(i), 2);
        } else
        if(undelete)
            throw SQLState.SQLException((new StringBuilder()).append("Failed to undelete a deleted row at  Access data page ").append(pageNumber).toString(), 139264);
        int rowStart = entry & 0x1fff;
        int rowEnd = getRowEnd(i);
        int growth = rowBytes.length - (rowEnd - rowStart);
        if(freeSpace < growth)
        {
            // The undelete was already written into the entry, so it is saved even though the new
            // bytes don't fit.
            if(undelete)
                database.writePageEncrypted(this, context);
            return 0;
        }
        pageData = ArrayUtils.copyOf(pageData);
        int newStart = rowEnd - rowBytes.length;
        // Example: going from 20 to 30 bytes gives growth = 10, so all later rows
        // move 10 bytes toward the page start and their offsets drop by 10.
        if(growth != 0 && i < rowCount - 1)
        {
            int lastStart = getRowOffset(rowCount - 1);
            ArrayShift.move(pageData, lastStart, lastStart - growth, rowStart - lastStart);
            for(int i2 = rowCount - 1; i2 > i; i2--)
                ByteCodec.writeInt(getRowFlags(i2) | getRowOffset(i2) - growth, pageData, getRowEntryPosition(i2), 2);

        }
        int newEntry = newStart;
        if(deleted)
            newEntry |= 0x8000;
        if(pointer)
            newEntry |= 0x4000;
        ByteCodec.writeInt(newEntry, pageData, getRowEntryPosition(i), 2);
        System.arraycopy(rowBytes, 0, pageData, newStart, rowBytes.length);
        if(growth != 0)
        {
            freeSpace -= growth;
            ByteCodec.writeInt(freeSpace, pageData, 2, 2);
        }
        database.writePageEncrypted(this, context);
        return j;
    }

    /**
     * Returns {page, row} for a live pointer row with at least 4 bytes, and null otherwise.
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
        return getRowEnd(i) - getRowOffset(i);
    }

    private int getRowOffset(int i)
    {
        int pos = rowTableStart + (i << 1);
        return (pageData[pos] & 0xff) + ((pageData[pos + 1] & 0xff) << 8) & 0x1fff;
    }

    private int getRowFlags(int i)
    {
        int pos = rowTableStart + (i << 1);
        return (pageData[pos] & 0xff) + ((pageData[pos + 1] & 0xff) << 8) & 0xe000;
    }

    /**
     * Rows are stored end to front, so row i ends where row i-1 starts and row 0 ends at the page
     * end. Deleted rows keep their offsets, so this chain stays valid across them.
     */
    private int getRowEnd(int i)
    {
        int end;
        if(i == 0)
            end = tableId;
        else
            end = getRowOffset(i - 1);
        return end;
    }

    private int getRawRowEntry(int i)
    {
        int pos = rowTableStart + (i << 1);
        return (pageData[pos] & 0xff) + ((pageData[pos + 1] & 0xff) << 8);
    }

    private int getRowEntryPosition(int i)
    {
        return rowTableStart + (i << 1);
    }

    /**
     * A null row counts as all-NULL.
     */
    protected static boolean isNullFlagSet(AccessTable accesstable, int i, byte row[])
    {
        if(row == null)
            return true;
        else
            return checkNullBit(accesstable, i, row, 0, row.length);
    }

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

    protected static Object readColumnValue(int i, byte abyte0[], int j, int k, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        AccessColumn2 accesscolumn = accesstable.columns[i];
        return readFieldValue(accesscolumn, abyte0, j, k, accesstable, context);
    }

    protected static Object readFieldValue(AccessColumn2 accesscolumn, byte abyte0[], int i, int j, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        int k = i;
        int l = j;
        int j1;
        if(AccessPage.isNonZero(accesstable.databaseId))
        {
            j1 = ByteCodec.readInt(abyte0, k, 2);
            k += 2;
        } else
        {
            j1 = ByteCodec.toUnsigned(abyte0[k]);
            k++;
        }
        // A column beyond the count stored in the row reads as NULL.
        if(accesscolumn.getColumnIndex() >= j1)
            return null;
        // The null bitmap fills the last (count+7)/8 bytes of the row, and a clear bit means NULL.
        // Example: 10 stored columns give a 2-byte bitmap, and column 9 is bit 1 of its second
        // byte.
        int k1 = l - (j1 + 7) / 8;
        if((abyte0[k1 + accesscolumn.getColumnIndex() / 8] & 1 << accesscolumn.getColumnIndex() % 8) == 0)
            return decodeValue(accesscolumn, true, null, 0, 0, null, null, null);
        int i2;
        // The variable-column count sits just below the bitmap, 2 bytes wide when databaseId is
        // non-zero and 1 byte otherwise. The offset table grows downward from there.
        if(accesstable.numVarColumns > 0)
            if(AccessPage.isNonZero(accesstable.databaseId))
            {
                k1 -= 2;
                i2 = ByteCodec.readInt(abyte0, k1, 2);
            } else
            {
                k1--;
                i2 = ByteCodec.toUnsigned(abyte0[k1]);
            }
        else
            i2 = 0;
        if(accesscolumn.caseSensitive)
        {
            // With caseSensitive set, the value sits maxLength bytes past the count field and is
            // getLength() bytes long. It is present only if position is below the number of
            // non-variable columns.
            if(accesscolumn.position < j1 - i2)
                return decodeValue(accesscolumn, false, abyte0, k + accesscolumn.maxLength, accesscolumn.getLength(), accesstable, accesstable, context);
        } else
        if(accesscolumn.columnOrdinal < i2)
        {
            int ai[] = new int[accesscolumn.columnOrdinal + 2];
            if(accesstable.numVarColumns > 0)
                if(AccessPage.isNonZero(accesstable.databaseId))
                {
                    for(int k2 = 0; k2 < accesscolumn.columnOrdinal + 2; k2++)
                    {
                        k1 -= 2;
                        ai[k2] = ByteCodec.readInt(abyte0, k1, 2);
                    }

                } else
                {
                    // In the 1-byte form each offset is a single byte, and a jump table of l2
                    // bytes below the var count marks at which variable column each extra 256 is
                    // added. Example: a 300-byte row gives l2 = 1, and a jump byte of 3 adds 256
                    // to the offsets of columns 3 and up.
                    int l2 = (j - i - 1) / 256;
                    k1--;
                    int k3 = k1;
                    int j4 = k1 - l2;
                    // The jump table is one entry smaller when the bytes in front of it still fit
                    // in the last 256-byte block.
                    if(((j4 - i) - i2) / 256 < l2)
                        l2--;
                    int i5 = 0;
                    for(int j5 = 0; j5 < accesscolumn.columnOrdinal + 2; j5++)
                    {
                        while(i5 < l2 && j5 == ByteCodec.toUnsigned(abyte0[k3 - i5]))
                            i5++;
                        ai[j5] = ByteCodec.toUnsigned(abyte0[j4 - j5]) + i5 * 256;
                    }

                }
            // Offsets are relative to the row start i, and a value's length is the next column's
            // offset minus its own.
            return decodeValue(accesscolumn, false, abyte0, i + ai[accesscolumn.columnOrdinal], ai[accesscolumn.columnOrdinal + 1] - ai[accesscolumn.columnOrdinal], accesstable, accesstable, context);
        }
        return null;
    }

    /**
     * A long value starts with a 12-byte header whose first 4 bytes hold the length and flags.
     * 0x80000000 means the data follows inline. 0x40000000 means a single row addressed by bytes
     * 4-7 (row byte, then 3-byte page). Otherwise bytes 4-7 start a chain of rows.
     */
    protected static Object readLongValue(AccessColumn2 accesscolumn, byte abyte0[], int i, int j, AccessPage accesspage, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        if(accesscolumn.caseSensitive)
            return ArrayUtils.subArray(abyte0, i, j);
        if(j < 12)
            return null;
        int k = ByteCodec.readInt(abyte0, i, 4);
        // An inline value of exactly 12 bytes has no data: the zero-length value ("" or byte[0]).
        if((k & 0x80000000) != 0)
        {
            j -= 12;
            abyte0 = ArrayUtils.subArray(abyte0, i + 12, j);
            if(AccessPage.isNonZero(accesspage.databaseId) && accesscolumn.getSqlType() == -1)
                return decodeText(abyte0, true);
            return abyte0;
        }
        int pageNumber = ByteCodec.readInt(abyte0, i + 5, 3);
        short rowNumber = ByteCodec.toUnsigned(abyte0[i + 4]);
        if(pageNumber == 0)
            return null;
        if((k & 0x40000000) != 0)
        {
            abyte0 = fetchRowBytesFrom(pageNumber, rowNumber, false, accesspage, accesstable.database, context);
            if(AccessPage.isNonZero(accesspage.databaseId) && accesscolumn.getSqlType() == -1)
                return decodeText(abyte0, true);
            return abyte0;
        }
        boolean flag = accesstable != null && accesstable.database.encryption != null;
        // Encrypted, text, or under 65536-byte values are gathered into one array. Larger plain
        // values are returned as a stream over their file ranges.
        if(flag || k < 0x10000 || accesscolumn.getSqlType() == -1)
        {
            // The initial capacity is capped at one page, so a corrupt length cannot force a huge
            // allocation.
            ByteArrayBuilder bytearraybuilder = new ByteArrayBuilder(Math.min(k, Math.max(accesspage.tableId, 0)));
            // Each chain row begins with a 4-byte link to the next one. The page<<8|row key stops
            // the walk if a link leads back to a row already read.
            HashSet<Long> visitedRows = new HashSet<Long>();
            byte abyte1[];
            while(visitedRows.add(Long.valueOf(((long)pageNumber << 8) | rowNumber)) && (abyte1 = fetchRowBytesFrom(pageNumber, rowNumber, false, accesspage, accesstable.database, context)) != null && abyte1 != null && abyte1.length >= 4) 
            {
                bytearraybuilder.write(abyte1, 4, abyte1.length - 4);
                pageNumber = ByteCodec.readInt(abyte1, 1, 3);
                if(pageNumber == 0)
                    break;
                rowNumber = ByteCodec.toUnsigned(abyte1[0]);
            }
            abyte1 = bytearraybuilder.toByteArray();
            if(AccessPage.isNonZero(accesspage.databaseId) && accesscolumn.getSqlType() == -1)
                return decodeText(abyte1, true);
            return abyte1;
        }
        // large unencrypted values are streamed from their file ranges instead of being copied
        RangeSet accessrangeset = new RangeSet();
        HashSet<Long> visitedRanges = new HashSet<Long>();
        do
        {
            if(!visitedRanges.add(Long.valueOf(((long)pageNumber << 8) | rowNumber)))
                break;
            AccessDataPage accessdatapage = accesstable.getPage(pageNumber, context);
            int l = accessdatapage.getRowLength(rowNumber);
            if(l < 4)
                break;
            int i1 = accessdatapage.getRowOffset(rowNumber);
            // The file offset is page number times page length plus the row start, skipping the
            // 4-byte link.
            accessrangeset.addRange(accessdatapage.pageNumber * accessdatapage.tableId + i1 + 4, l - 4);
            pageNumber = ByteCodec.readInt(accessdatapage.pageData, i1 + 1, 3);
            if(pageNumber == 0)
                break;
            rowNumber = ByteCodec.toUnsigned(accessdatapage.pageData[i1]);
        } while(true);
        LongValueStream longvaluestream = new LongValueStream(context, accessrangeset);
        return longvaluestream;
    }

    /**
     * Reads the long as unsigned: a negative value becomes 2^63 plus its low 63 bits, so -1 gives
     * 2^64 - 1.
     */
    private static BigInteger toUnsignedBigInteger(long l)
    {
        if(l >= 0L)
            return new BigInteger((new StringBuilder()).append(l).append("").toString());
        else
            return TWO_POW_63_INT.add(new BigInteger((new StringBuilder()).append(l & 0x7fffffffffffffffL).append("").toString()));
    }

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
     * Results are cached per exponent, and i must be below 64. Exponents under 10 fit an int and
     * 10-18 fit a long. Larger ones are built from products of 10^18. Example: 40 = 18 + 18 + 4.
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
     * The 17 bytes are a sign byte (0x80 means negative) and four 4-byte groups. Bytes 1-8 form
     * the high 64 bits and bytes 9-16 the low 64. The value is high * 2^64 + low, divided by
     * 10^scale.
     */
    private static Object decodeNumeric(byte abyte0[], int i, int j, int k)
        throws SQLException
    {
        boolean flag = (abyte0[i] & 0x80) != 0;
        long l = ByteCodec.readLong(abyte0, i + 9, 4);
        long l1 = ByteCodec.readLong(abyte0, i + 13, 4);
        long l2 = (l << 32) | l1;
        long i1 = ByteCodec.readLong(abyte0, i + 1, 4);
        long l3 = ByteCodec.readLong(abyte0, i + 5, 4);
        long l4 = (i1 << 32) | l3;
        Object obj;
        // With scale 0 and no high part, the result is an Integer below 0x7fffffff, a Long while
        // the top bit is clear, and a BigInteger otherwise.
        if(l4 == 0L)
            if(k == 0)
            {
                if(l2 >= 0L)
                    if(l2 < 0x7fffffffL)
                        obj = CatalogUtils.toIntegerObject(flag ? -(int)l2 : (int)l2);
                    else
                        obj = CatalogUtils.toLongObject(flag ? -l2 : l2);
                else
                    obj = toUnsignedBigInteger(l2);
                if(flag && (obj instanceof BigInteger))
                    obj = ((BigInteger)obj).negate();
                return obj;
            } else
            {
                obj = toUnsignedBigDecimal(l2);
            }
        else
            obj = toUnsignedBigDecimal(l4).multiply(TWO_POW_64_DECIMAL).add(toUnsignedBigDecimal(l2));
        if(k > 0)
            obj = ((BigDecimal)obj).divide(powerOfTen(k), k, 6);
        if(flag)
            obj = ((BigDecimal)obj).negate();
        return obj;
    }

    /**
     * This is the inverse of decodeNumeric. The value is scaled to an integer (extra digits are
     * cut off) and written least significant group first at byte 13 down to byte 1. Bits beyond
     * 128 are not written.
     */
    protected static byte[] encodeNumeric(Object obj, String s, int i)
        throws SQLException
    {
        byte abyte0[] = new byte[17];
        BigDecimal bigdecimal = CatalogUtils.toBigDecimal(obj, i, s);
        if(bigdecimal.signum() < 0)
        {
            abyte0[0] |= 0x80;
            bigdecimal = bigdecimal.negate();
        }
        if(i > 0)
            bigdecimal = bigdecimal.multiply(powerOfTen(i));
        BigInteger biginteger = bigdecimal.toBigInteger();
        int j = 13;
        for(; j >= 1 && biginteger.signum() > 0; j -= 4)
        {
            ByteCodec.writeLong(biginteger.remainder(TWO_POW_32_INT).longValue(), abyte0, j, 4);
            biginteger = biginteger.divide(TWO_POW_32_INT);
        }

        return abyte0;
    }

    /**
     * For each column, lengths receives the value's start offset and sizes its byte count. A
     * column with no value gets nullFlags true and zeros.
     */
    protected static void parseRowLayout(CursorSnapshot cursorsnapshot, AccessTable accesstable, byte abyte0[], int i, int j)
    {
        cursorsnapshot.data = abyte0;
        cursorsnapshot.offset = i;
        cursorsnapshot.count = j - i;
        int k = i;
        int l = j;
        int j1;
        if(AccessPage.isNonZero(accesstable.databaseId))
        {
            cursorsnapshot.position = ByteCodec.readInt(abyte0, k, 2);
            k += 2;
        } else
        {
            cursorsnapshot.position = ByteCodec.toUnsigned(abyte0[k]);
            k++;
        }
        int l1 = l - (cursorsnapshot.position + 7) / 8;
        int i2 = l1;
        j1 = 0;
        if(accesstable.numVarColumns > 0)
        {
            if(AccessPage.isNonZero(accesstable.databaseId))
            {
                l1 -= 2;
                j1 = ByteCodec.readInt(abyte0, l1, 2);
            } else
            {
                l1--;
                j1 = ByteCodec.toUnsigned(abyte0[l1]);
            }
            // A variable-column count larger than nullBitCount is taken as corrupt and treated as
            // 0.
            if(j1 > accesstable.nullBitCount)
                j1 = 0;
        }
        int k2 = cursorsnapshot.position - j1;
        if(accesstable.numVarColumns > 0)
            if(AccessPage.isNonZero(accesstable.databaseId))
            {
                for(int i8 = 0; i8 < j1 + 1; i8++)
                {
                    l1 -= 2;
                    cursorsnapshot.offsets[i8] = ByteCodec.readInt(abyte0, l1, 2);
                }

            } else
            {
                int l2 = (j - i - 1) / 256;
                l1--;
                int k3 = l1;
                int j4 = l1 - l2;
                if(((j4 - i) - j1) / 256 < l2)
                    l2--;
                int i5 = 0;
                for(int j5 = 0; j5 < j1 + 1; j5++)
                {
                    while(i5 < l2 && j5 == ByteCodec.toUnsigned(abyte0[k3 - i5]))
                        i5++;
                    cursorsnapshot.offsets[j5] = ByteCodec.toUnsigned(abyte0[j4 - j5]) + i5 * 256;
                }

            }
        for(int i1 = 0; i1 < accesstable.columnCount; i1++)
        {
            AccessColumn2 accesscolumn = accesstable.columns[i1];
            int k1 = accesscolumn.getColumnIndex();
            if(accesscolumn.getColumnIndex() < cursorsnapshot.position)
            {
                cursorsnapshot.nullFlags[k1] = (abyte0[i2 + accesscolumn.getColumnIndex() / 8] & 1 << accesscolumn.getColumnIndex() % 8) == 0;
                if(!cursorsnapshot.nullFlags[k1])
                    if(accesscolumn.caseSensitive)
                    {
                        if(accesscolumn.position < k2)
                        {
                            cursorsnapshot.lengths[k1] = k + accesscolumn.maxLength;
                            cursorsnapshot.sizes[k1] = accesscolumn.getLength();
                            continue;
                        }
                    } else
                    if(accesscolumn.columnOrdinal < j1)
                    {
                        cursorsnapshot.lengths[k1] = i + cursorsnapshot.offsets[accesscolumn.columnOrdinal];
                        cursorsnapshot.sizes[k1] = cursorsnapshot.offsets[accesscolumn.columnOrdinal + 1] - cursorsnapshot.offsets[accesscolumn.columnOrdinal];
                        // A negative size means the next offset wrapped around. The size is then
                        // measured to the end of the row instead, and the column is treated as
                        // null if that is negative too.
                        if(cursorsnapshot.sizes[k1] < 0)
                        {
                            // the last variable column runs to the end of the row
                            cursorsnapshot.sizes[k1] = cursorsnapshot.count - cursorsnapshot.offsets[accesscolumn.columnOrdinal];
                            if(cursorsnapshot.sizes[k1] >= 0)
                                continue;
                        } else {
                            continue;
                        }
                    }
                
            }
            cursorsnapshot.nullFlags[k1] = true;
            cursorsnapshot.lengths[k1] = 0;
            cursorsnapshot.sizes[k1] = 0;
        }

    }

    protected void fillRowValues(Object aobj[], CursorSnapshot cursorsnapshot, int i, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        loadRow(cursorsnapshot, i, accesstable, context);
        // If the row could not be loaded, position stays 0 and aobj is left unchanged.
        if(cursorsnapshot.position > 0)
            for(int j = 0; j < accesstable.columnCount; j++)
            {
                AccessColumn2 accesscolumn = accesstable.columns[j];
                int k = accesscolumn.getColumnIndex();
                aobj[j] = decodeValue(accesscolumn, cursorsnapshot.nullFlags[k], cursorsnapshot.data, cursorsnapshot.lengths[k], cursorsnapshot.sizes[k], this, accesstable, context);
            }

    }

    /**
     * A pointer row is followed to its target page, and the snapshot keeps that page and row
     * index. Returns false for deleted, missing, empty or out-of-range rows.
     */
    protected boolean loadRow(CursorSnapshot cursorsnapshot, int i, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        cursorsnapshot.valid = false;
        cursorsnapshot.position = 0;
        if(rowCount == 0 || i >= rowCount)
            return false;
        int j = getRawRowEntry(i);
        if((j & 0x8000) != 0)
            return false;
        int rowStart = j & 0x1fff;
        int rowEnd = getRowEnd(i);
        boolean result = false;
        try
        {
            if((j & 0x4000) == 0)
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
                byte abyte0[] = cursorsnapshot.page.readRow(cursorsnapshot.index, true, accesstable.database, context);
                if(abyte0 != null)
                {
                    parseRowLayout(cursorsnapshot, accesstable, abyte0, 0, abyte0.length);
                    return true;
                } else
                {
                    return false;
                }
            } else
            if(rowEnd == rowStart)
                return false;
            result = false;
        }
        catch(ArrayIndexOutOfBoundsException er)
        {
            throw SQLState.SQLException((new StringBuilder()).append("Please email us invalid data from ").append(pageNumber * tableId + rowStart).append(" to ").append(pageNumber * tableId + rowEnd).append(" in ").append(context).append(". If possible, you can email us data from ").append(pageNumber * tableId).append(" to ").append((pageNumber + 1) * tableId).toString(), er, 139264);
        }
        return result;
    }

    protected static Object decodeValue(AccessColumn2 accesscolumn, boolean flag, byte abyte0[], int i, int j, AccessPage accesspage, AccessTable accesstable, PageContext context)
        throws SQLException
    {
        switch(accesscolumn.getSqlType())
        {
        // Booleans live only in the null bitmap: a set bit is TRUE and a clear bit is FALSE, so
        // they never decode to null.
        case -7:
        case 16:
            return flag ? Boolean.FALSE : Boolean.TRUE;
        }
        if(flag)
            return null;
        switch(accesscolumn.getSqlType())
        {
        default:
            throw SQLState.SQLException((new StringBuilder()).append("Unknown data type: ").append(accesscolumn.getSqlType()).toString(), 139264);

        case -3: 
            return ArrayUtils.trimTrailing(ArrayUtils.subArray(abyte0, i, j), (byte)0);
        case -2:
        case 1117:
            return ArrayUtils.subArray(abyte0, i, j);
        case -1:
        case 1114:
            return readLongValue(accesscolumn, abyte0, i, j, accesspage, accesstable, context);

        case 1: // '\001'
        case 12: // '\f'
            if(AccessPage.isZero(accesstable.databaseId))
                return ArrayUtils.subArray(abyte0, i, j);
            else
                return decodeText(abyte0, i, j, true);

        case 5: // '\005'
            return new Short((short)ByteCodec.readInt(abyte0, i, 2));

        case -6:
        case 1116:
            return new Short(ByteCodec.toUnsigned(abyte0[i]));

        case 4: // '\004'
        case 1118:
            return CatalogUtils.toIntegerObject(ByteCodec.readInt(abyte0, i, 4));

        case 8: // '\b'
            if(i < 0 || i + j > abyte0.length)
                return null;
            else
                return new Double(Double.longBitsToDouble(ByteCodec.readLong(abyte0, i, j)));

        case 7: // '\007'
            if(i < 0 || i + j > abyte0.length)
                return null;
            else
                return new Float(Float.intBitsToFloat(ByteCodec.readInt(abyte0, i, j)));

        case -5:
            return CatalogUtils.toLongObject(ByteCodec.readLong(abyte0, i, 8));

        case 93: // ']'
            double d = Double.longBitsToDouble(ByteCodec.readLong(abyte0, i, j));
            // The stored double counts days. 8.64E+07 is milliseconds per day, rounded to the
            // nearest millisecond. Example: d = 25569.5 gives 43200000 ms. A day before 1899-12-30
            // is minus its count with a positive time of day: -1.25 is 1899-12-29 06:00 (-0.75).
            if(d < 0)
                d = 2 * Math.ceil(d) - d;
            Date date = Clock.fromMillis(Math.round(d * 8.64E+07D) - 2209161600000L);
            return CatalogUtils.toTimestamp(date);
        case 1112:
            if(j != 8)
                return null;
            return CatalogUtils.toCurrency(ByteCodec.readLong(abyte0, i, j));

        case 2: // '\002'
        case 3: // '\003'
            return decodeNumeric(abyte0, i, j, accesscolumn.getScale());
        }
    }

    protected static Object decodeValueByType(int i, int j, byte abyte0[], int k, int l, String s)
        throws SQLException
    {
        switch(j)
        {
        case -7:
        case 16:
            return ByteCodec.readInt(abyte0, k, l) == 0 ? Boolean.FALSE : Boolean.TRUE;

        case -1:
        case 1:
        case 12:
            if(AccessPage.isZero(i))
            {
                // Trailing spaces are trimmed. An all-space value comes back as the shared
                // EMPTY_BYTES array and is turned into null.
                byte abyte1[] = ArrayUtils.trimTrailing(ArrayUtils.subArray(abyte0, k, l), (byte)32);
                if(abyte1 == Sentinels.EMPTY_BYTES)
                    abyte1 = null;
                return CatalogUtils.bytesToString(abyte1, s);
            } else
            {
                char ac[] = ArrayUtils.trimTrailingChars(decodeUnicodeChars(abyte0, k, l), ' ');
                if(ac == Sentinels.EMPTY_CHARS)
                    return null;
                return CatalogUtils.charsToString(ac);
            }
        case 5: // '\005'
            return new Short((short)ByteCodec.readInt(abyte0, k, 2));

        case -6:
        case 1116:
            return new Short(ByteCodec.toUnsigned(abyte0[k]));

        case 4: // '\004'
            return CatalogUtils.toIntegerObject(ByteCodec.readInt(abyte0, k, 4));

        case 8: // '\b'
            if(k < 0 || k + l > abyte0.length)
                return null;
            else
                return new Double(Double.longBitsToDouble(ByteCodec.readLong(abyte0, k, l)));

        case 7: // '\007'
            if(k < 0 || k + l > abyte0.length)
                return null;
            else
                return new Float(Float.intBitsToFloat(ByteCodec.readInt(abyte0, k, l)));

        case -5:
            return CatalogUtils.toLongObject(ByteCodec.readLong(abyte0, k, 8));

        case 93: // ']'
            double d = Double.longBitsToDouble(ByteCodec.readLong(abyte0, k, l));
            if(d < 0)
                d = 2 * Math.ceil(d) - d;
            Date date = Clock.fromMillis(Math.round(d * 8.64E+07D) - 2209161600000L);
            return CatalogUtils.toTimestamp(date);
        case 1112:
            if(l != 8)
                return null;
            return CatalogUtils.toCurrency(ByteCodec.readLong(abyte0, k, l));

        case -2:
        case 1117:
            return ArrayUtils.subArray(abyte0, k, l);

        default:
            return ArrayUtils.trimTrailing(ArrayUtils.subArray(abyte0, k, l), (byte)0);
        }
    }

    /**
     * Every value is written as a 2-byte length followed by its bytes.
     */
    protected static void encodeValue(int i, int j, ByteArrayBuilder bytearraybuilder, Object obj, String s)
        throws SQLException
    {
        if(obj instanceof Writable)
            obj = ((Writable)obj).toString();
        switch(j)
        {
        default:
        {
            byte abyte0[] = ArrayUtils.trimTrailing(CatalogUtils.toBytes(obj, s), (byte)0);
            bytearraybuilder.writeShort(abyte0 != null ? abyte0.length : 0);
            bytearraybuilder.write(abyte0);
            break;
        }
        case -1:
        case 1:
        case 12:
            if(AccessPage.isZero(i))
            {
                byte abyte0[] = ArrayUtils.trimTrailing(CatalogUtils.toBytes(obj, s), (byte)32);
                bytearraybuilder.writeShort(abyte0 != null ? abyte0.length : 0);
                bytearraybuilder.write(abyte0);
            } else
            {
                byte abyte0[] = toUnicodeBytes(CatalogUtils.toStringValue(obj, s));
                bytearraybuilder.writeShort(abyte0 != null ? abyte0.length : 0);
                bytearraybuilder.write(abyte0);
                break;
            }
            break;

        case 8: // '\b'
            bytearraybuilder.writeShort(8);
            bytearraybuilder.writeLong(Double.doubleToLongBits(CatalogUtils.toDouble(obj, s, null)));
            break;

        case 7: // '\007'
            bytearraybuilder.writeShort(4);
            bytearraybuilder.writeInt(Float.floatToIntBits(CatalogUtils.toFloat(obj, s)));
            break;

        case 5: // '\005'
            bytearraybuilder.writeShort(2);
            bytearraybuilder.writeShort(CatalogUtils.toShort(obj, s));
            break;

        case -6:
        case 1116:
            bytearraybuilder.writeShort(1);
            bytearraybuilder.writeByte((byte)CatalogUtils.toShort(obj, s));
            break;

        case 16: // '\020'
        case -7:
            bytearraybuilder.writeShort(1);
            bytearraybuilder.writeByte(CatalogUtils.toBoolean(obj, s) ? (byte)1 : 0);
            break;

        case -2:
        case 1117:
            byte abyte1[] = CatalogUtils.toBytes(obj, s);
            bytearraybuilder.writeShort(abyte1 == null ? 0 : abyte1.length);
            bytearraybuilder.write(abyte1);
            break;

        case 4: // '\004'
            bytearraybuilder.writeShort(4);
            bytearraybuilder.writeInt(CatalogUtils.toInt(obj, s));
            break;

        case -5:
            bytearraybuilder.writeShort(8);
            bytearraybuilder.writeLong(CatalogUtils.toLong(obj, s));
            break;

        case 93: // ']'
            Date date = CatalogUtils.toDate(obj, s);
            if(date == null)
            {
                bytearraybuilder.writeShort(0);
            } else
            {
                long l = Clock.toMillis(date);
                double d;
                if(date instanceof Time)
                    d = (l % 0x5265c00L) / 8.64E+07D;
                else
                    d = (l + 2209161600000L) / 8.64E+07D;
                if(d < 0)
                    d = 2 * Math.floor(d) - d;
                bytearraybuilder.writeShort(8);
                bytearraybuilder.writeLong(Double.doubleToLongBits(d));
            }
            // does not fall through to the currency encoding below
            break;

        case 1112:
            bytearraybuilder.writeShort(8);
            bytearraybuilder.writeLong((long)(CatalogUtils.toDouble(obj, s, null) * 10000D));
            break;
        }
    }

    protected static byte[] encodeFieldValue(AccessColumn2 accesscolumn, Object obj, AccessPage accesspage, String s)
        throws SQLException
    {
        if(obj == null)
            return null;
        byte abyte0[] = null;
        switch(accesscolumn.getSqlType())
        {
        default:
            throw SQLState.SQLException((new StringBuilder()).append("Unknown data type: ").append(accesscolumn.getSqlType()).toString(), 139264);

        case -3:
        case -2: 
        case 1117:
            abyte0 = CatalogUtils.toBytes(obj, s);
            // With caseSensitive set, the value has a fixed length and is zero-padded up to
            // getLength().
            if(accesscolumn.caseSensitive && abyte0 != null && abyte0.length < accesscolumn.getLength())
                abyte0 = ArrayUtils.resize(abyte0, 0, abyte0.length, accesscolumn.getLength());
            break;

        case -4: 
        case 1114:
            return CatalogUtils.toBytes(obj, s);

        case -1:
        case 1132:
        case 1133:
        case 1134:
        case 2003:
        case 2009:
            if(AccessPage.isNonZero(accesspage.databaseId))
            {
                char ac[] = CatalogUtils.toChars(obj, s);
                // Text of up to 64 chars goes through toCompressedBytes, and longer text through
                // encodeChars. An empty result is stored as null.
                if(ac != null)
                    if(ac.length <= 64)
                        abyte0 = toCompressedBytes(ac, accesscolumn);
                    else
                        abyte0 = toUnicodeBytes(ac, 0, ac.length);
            } else
            {
                abyte0 = CatalogUtils.toBytes(obj, s);
            }
            return abyte0 != null && abyte0.length != 0 ? abyte0 : null;

        case 1: // '\001'
        case 12: // '\f'
        {
            if(AccessPage.isNonZero(accesspage.databaseId))
                abyte0 = toCompressedBytes(CatalogUtils.toChars(obj, s), accesscolumn);
            else
                abyte0 = CatalogUtils.toBytes(obj, s);
            if(accesscolumn.caseSensitive && abyte0 != null && abyte0.length < accesscolumn.getLength())
            {
                int i = abyte0.length;
                abyte0 = ArrayUtils.resize(abyte0, 0, abyte0.length, accesscolumn.getLength());
                // Padding uses spaces. In the 2-byte character form only every second byte is set,
                // and the bytes between stay zero.
                if(AccessPage.isNonZero(accesspage.databaseId))
                {
                    for(int l1 = i; l1 < abyte0.length; l1 += 2)
                        abyte0[l1] = 32;

                } else
                {
                    for(int j1 = i; j1 < abyte0.length; j1++)
                        abyte0[j1] = 32;

                }
            }
            break;

        }

        case -6: 
        case 1116:
            byte abyte1[] = new byte[1];
            abyte1[0] = (byte)CatalogUtils.toShort(obj, s);
            return abyte1;

        case 16: // '\020'
        case -7:
            // This mirrors the boolean decoding. A non-null (empty) result sets the bitmap bit for
            // TRUE, and null leaves it clear for FALSE.
            if(CatalogUtils.toBoolean(obj, s))
                return Sentinels.EMPTY_BYTES;
            else
                return null;

        case -5: 
            abyte0 = new byte[8];
            ByteCodec.writeLong(CatalogUtils.toLong(obj, s), abyte0, 0, 8);
            return abyte0;

        case 2: // '\002'
        case 3: // '\003'
            return encodeNumeric(obj, s, accesscolumn.getScale());

        case 4: // '\004'
        case 1118:
            abyte0 = new byte[4];
            ByteCodec.writeInt(CatalogUtils.toInt(obj, s), abyte0, 0, 4);
            return abyte0;

        case 5: // '\005'
            abyte0 = new byte[2];
            ByteCodec.writeInt(CatalogUtils.toShort(obj, s), abyte0, 0, 2);
            return abyte0;

        case 7: // '\007'
            abyte0 = new byte[4];
            ByteCodec.writeInt(Float.floatToIntBits(CatalogUtils.toFloat(obj, s)), abyte0, 0, 4);
            return abyte0;

        case 8: // '\b'
            abyte0 = new byte[8];
            ByteCodec.writeLong(Double.doubleToLongBits(CatalogUtils.toDouble(obj, s, null)), abyte0, 0, 8);
            return abyte0;

        case 93: // ']'
            Date date = CatalogUtils.toDate(obj, s);
            if(date == null)
                return null;
            long l = Clock.toMillis(date);
            double d;
            // For a Time, only the time of day is kept (0x5265c00 is 86400000 ms), stored as a
            // fraction of a day.
            if(date instanceof Time)
                d = (l % 0x5265c00L) / 8.64E+07D;
            else
                d = (l + 2209161600000L) / 8.64E+07D;
            // Before 1899-12-30 minus the day count and the time of day as a positive fraction.
            if(d < 0)
                d = 2 * Math.floor(d) - d;
            abyte0 = new byte[8];
            ByteCodec.writeLong(Double.doubleToLongBits(d), abyte0, 0, 8);
            return abyte0;

        case 1112:
            abyte0 = new byte[8];
            ByteCodec.writeLong(CatalogUtils.toCurrencyBits(obj, s), abyte0, 0, 8);
            return abyte0;
        }
        // A value longer than a positive column length is cut to that length.
        if(abyte0 != null && abyte0.length > accesscolumn.getLength() && accesscolumn.getLength() > 0)
            abyte0 = ArrayUtils.subArray(abyte0, 0, accesscolumn.getLength());
        return abyte0;
    }

    private static final int OFFSET_MASK = 8191;
    protected static final int PAGE_TAG = 0x4c41564c;
    private static final BigInteger TWO_POW_63_INT = new BigInteger("8000000000000000", 16);
    private static final BigInteger TWO_POW_32_INT = new BigInteger("100000000", 16);
    private static final BigDecimal TWO_POW_64_DECIMAL = new BigDecimal("18446744073709551616");
    private static final BigDecimal TWO_POW_63_DECIMAL = new BigDecimal("9223372036854775808");
    private static final BigDecimal POWERS_OF_TEN[] = new BigDecimal[64];

}
