/*
 * Tracks which pages belong to one object through an Access usage map stored in a page. Type 0
 * holds a 4-byte start page followed by a bitmap. Type 1 holds 4-byte numbers of separate bitmap
 * pages, each covering (pageSize-4)*8 pages. Type 0 bits are decoded into a sorted IntList of
 * allocated pages, and type 1 entries become a list of bitmap page numbers with 0 meaning none.
 * The find methods step forward or backward through allocated pages using a cached cursor. The
 * allocation setters change bits and write the map back through PageCipher, and may widen the
 * bitmap or convert it to type 1.
 */
package com.dorlafen.sql.access;

import com.dorlafen.base.DatabaseFile;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class PageUsageMap {

    /**
     * Page that holds the map. A value of 0 or less means no map, so finds return their not-found
     * value and setters do nothing.
     */
    protected int dataPageNumber;

    /**
     * Taken from the first byte of a 4-byte reference and used together with dataPageNumber both
     * to load the map bytes and to write them back.
     */
    protected int ownerPageNumber;

    /**
     * Raw map bytes, where byte 0 is the map type. This field is rewritten whenever the map is
     * widened or converted.
     */
    protected byte usageMapData[];
    // Inline bitmap starting at the page number stored in bytes 1-4
    protected static final byte TYPE_BITMAP = 0;
    // List of page numbers, each referring to a separate bitmap page
    protected static final byte TYPE_RUN_LIST = 1;
    /**
     * For type 0, the sorted page numbers whose bits are set. For type 1, the bitmap page number
     * for each 4-byte slot.
     */
    private IntList usageMap;

    /**
     * Cursor of {index, page number} for the last type 0 lookup, shared by forward and backward
     * searches. It is reset to {-1, 0}.
     */
    private int[] lastLookup;

    protected PageUsageMap(byte abyte0[], int i, AccessDatabase database, DatabaseFile fileaccess) throws SQLException {
        // The reference is decoded as a 3-byte page number at i+1 and an unsigned byte at i.
        this(ByteCodec.readInt(abyte0, i + 1, 3), ByteCodec.toUnsigned(abyte0[i]), database, fileaccess);
    }

    protected PageUsageMap(int i, int j, AccessDatabase database, DatabaseFile fileaccess) throws SQLException {
        lastLookup = new int[]{
            -1, 0
        };
        dataPageNumber = i;
        ownerPageNumber = j;
        if (i > 0) {
            usageMapData = PageCipher.loadMapBytes(i, j, database, fileaccess);
            if (usageMapData == null) {
                throw SQLState.SQLException("Found some invalid map information at data page " + i, 139264);
            }
            switch (usageMapData[0]) {
                case 0:
                    usageMap = new IntList();
                    // The bits start at byte 5, and their base page is the 4-byte value at byte 1.
                    markBits(usageMap, ByteCodec.readInt(usageMapData, 1, 4), usageMapData, 5);
                    break;

                case 1:
                    usageMap = new IntList(64);
                    loadUsageRuns(usageMap, usageMapData);
                    break;

                default:
                    throw SQLState.SQLException("An unexpected usage map type " + usageMapData[0], 139264);
            }
        }
    }

    protected int findNextAllocated(int i, AccessDatabase database, DatabaseFile fileaccess) throws SQLException {
        if (usageMapData == null) {
            // With no map, this returns 8388607 (0x7fffff), the same end marker searchNext uses.
            return 8388607;
        } else {
            return searchNext(usageMapData[0], usageMap, lastLookup, i, database, fileaccess);
        }
    }

    private static int searchNext(byte byte0, IntList intlist, int ai[], int i, AccessDatabase database, DatabaseFile fileaccess)
            throws SQLException {
        switch (byte0) {
            case 0:
                // The lock keeps the cursor's index and value consistent when callers share the
                // same array.
                synchronized (ai) {
                    int l;
                    // When the cursor sits exactly on i, the answer is the next entry. For
                    // example, with list [3,7,9], cursor {1,7} and i=7, this gives index 2 and
                    // returns 9.
                    if (ai[1] == i) {
                        l = ai[0] + 1;
                    } else {
                        int k;
                        int j;
                        // Only entries after the cursor are searched when it lies below i, and
                        // only entries before it otherwise.
                        if (ai[1] < i) {
                            k = ai[0] + 1;
                            j = intlist.size() - k;
                        } else {
                            k = 0;
                            j = ai[0];
                        }
                        l = intlist.binarySearch(i, k, j);
                        // A miss becomes the insertion point, which is the first larger entry, and
                        // a hit steps past the match. For example, with [3,7,9] and i=5, the
                        // search returns -2, so l=1 and the result is 7.
                        if (l < 0) {
                            l = -1 - l;
                        } else {
                            l++;
                        }
                    }
                    if (l < intlist.size()) {
                        ai[0] = l;
                        ai[1] = intlist.get(l);
                    } else {
                        // Past the end, the cursor is parked at the list size, and 0x7fffff is
                        // returned as not found.
                        ai[0] = intlist.size();
                        ai[1] = 0x7fffff;
                    }
                    return ai[1];
                }

            case 1:
                // A bitmap page has a 4-byte header followed by bits. With pageSize 4096, it
                // covers 4092*8 = 32736 pages.
                int bitsPerPage = (database.pageSize - 4) * 8;
                int j1;
                // The search starts at the bitmap page holding i+1. For example, i=40000 with
                // pageSize 4096 starts at slot 1.
                for (int i1 = (i + 1) / bitsPerPage; i1 < intlist.size(); i1++) {
                    j1 = intlist.get(i1);
                    if (j1 != 0) {
                        DataPage dp = AccessDatabase.loadDataPage(j1, database, fileaccess);
                        // Each bitmap page is decoded once and cached on its DataPage for later
                        // searches.
                        if (dp.usageMap == null) {
                            dp.usageMap = new IntList();
                            markBits(dp.usageMap, i1 * bitsPerPage, dp.pageData, 4);
                        }
                        int j = searchNext((byte) 0, dp.usageMap, dp.usageCache, i, database, fileaccess);
                        // No larger page exists in this bitmap page, so the search moves on to the
                        // next slot.
                        if (j != 0x7fffff) {
                            return j;
                        }
                    }
                }

                break;
        }
        return 0x7fffff;
    }

    protected int findPreviousAllocated(int i, AccessDatabase database, DatabaseFile fileaccess) throws SQLException {
        if (usageMapData == null) {
            return 0;
        } else {
            return searchPrevious(usageMapData[0], usageMap, lastLookup, i, database, fileaccess);
        }
    }

    private static int searchPrevious(byte byte0, IntList intlist, int ai[], int i, AccessDatabase database, DatabaseFile fileaccess)
            throws SQLException {
        switch (byte0) {
            case 0:
                synchronized (ai) {
                    int l;
                    if (ai[1] == i) {
                        // Stepping backward from a cursor already on i needs no search.
                        l = ai[0] - 1;
                    } else {
                        int k;
                        int j;
                        if (ai[1] < i) {
                            // Math.max covers the reset cursor index of -1. The cursor's own entry
                            // is included because it is smaller than i.
                            k = Math.max(ai[0], 0);
                            j = intlist.size() - k;
                        } else {
                            k = 0;
                            j = ai[0];
                        }
                        l = intlist.binarySearch(i, k, j);
                        if (l < 0) {
                            l = -1 - l;
                        }
                        // A hit or an insertion point both step back one entry, giving the largest
                        // entry below i. For example, with [3,7,9] and i=8, the search returns -3,
                        // so l=1 and the result is 7.
                        l--;
                    }
                    if (l >= 0) {
                        ai[0] = l;
                        ai[1] = intlist.get(l);
                    } else {
                        // Before the first entry, the cursor resets and 0 is returned as not
                        // found.
                        ai[0] = -1;
                        ai[1] = 0;
                    }
                    return ai[1];
                }

            case 1:
                int j = intlist.size();
                int l1 = (database.pageSize - 4) * 8;
                int i2;
                // i is clamped so that (i+1)/l1 lands on the last slot. For example, with two
                // slots of 32736, i becomes 65470 at most, which maps to slot 1.
                if (i >= j * l1 - 1) {
                    i = j * l1 - 2;
                }
                for (int j1 = (i + 1) / l1; j1 >= 0; j1--) {
                    i2 = intlist.get(j1);
                    if (i2 != 0) {
                        DataPage dp = AccessDatabase.loadDataPage(i2, database, fileaccess);
                        if (dp.usageMap == null) {
                            dp.usageMap = new IntList();
                            markBits(dp.usageMap, j1 * l1, dp.pageData, 4);
                        }
                        int k = searchPrevious((byte) 0, dp.usageMap, dp.usageCache, i, database, fileaccess);
                        // 0 means this bitmap page has nothing below i, so the search moves to the
                        // previous slot.
                        if (k != 0) {
                            return k;
                        }
                    }
                }

                break;
        }
        return 0;
    }

    /**
     * Bits are read lowest first in each byte, and each set bit l adds page i+l, so the list comes
     * out ascending. For example, with base 100, a first byte of 0x05 adds pages 100 and 102.
     */
    private static void markBits(IntList intlist, int i, byte abyte0[], int j) {
        int k = (abyte0.length - j) * 8;
        for (int l = 0; l < k; l++) {
            if ((abyte0[j + l / 8] & 1 << l % 8) != 0) {
                intlist.add(i + l);
            }
        }

    }

    /**
     * Reads one 4-byte page number per slot, starting at byte 1.
     */
    private static void loadUsageRuns(IntList list, byte abyte0[]) {
        int l1 = abyte0.length - 1;
        for (int i = 1; i < l1; i += 4) {
            list.add(ByteCodec.readInt(abyte0, i, 4));
        }
    }

    protected static void setAllocation(int pageNumber, boolean flag, PageUsageMap accesspageusagemap, AccessDatabase database, DatabaseFile fileaccess)
            throws SQLException {
        setAllocationWithHint(pageNumber, flag, accesspageusagemap, null, database, fileaccess);
    }

    /**
     * The hint array, when given, supplies page numbers for new bitmap pages. A null hint or a 0
     * entry lets the database allocate one.
     */
    protected static void setAllocationWithHint(int pageNumber, boolean flag, PageUsageMap accesspageusagemap, int ai[], AccessDatabase database, DatabaseFile fileaccess)
            throws SQLException {
        if (accesspageusagemap.usageMapData == null) {
            return;
        }
        if (accesspageusagemap.usageMapData[0] == 0) {
            setAllocationBitmap(pageNumber, flag, accesspageusagemap, ai, database, fileaccess);
        } else {
            if (accesspageusagemap.usageMapData[0] != 1) {
                throw SQLState.SQLException("An unexpected usage map type " + accesspageusagemap.usageMapData[0], 139264);
            }
            setBitInDataPage(pageNumber, flag, accesspageusagemap, ai == null ? 0 : ai[0], database, fileaccess);
        }
    }

    private static void setAllocationBitmap(int pageNumber, boolean flag, PageUsageMap accesspageusagemap, int ai[], AccessDatabase database, DatabaseFile fileaccess)
            throws SQLException {
        // j is the first page covered and i is the count covered. For example, a 133-byte map
        // covers 128*8 = 1024 pages from j.
        int j = ByteCodec.readInt(accesspageusagemap.usageMapData, 1, 4);
        byte byte0 = 5;
        int i = (accesspageusagemap.usageMapData.length - 5) * 8;
        // For ACE files, clearing a page outside the range is a no-op because its bit cannot be
        // set. Setting such a page first tries to widen the bitmap.
        if ((pageNumber < j || pageNumber - j >= i) && AccessPage.isAceFormat(database.fileFormat)) {
            if (!flag) {
                return;
            }
            // Try to widen the inline bitmap so that it also covers the new page
            int newBase = pageNumber >= j ? j : pageNumber;
            PageCipher pagecipher = AccessDatabase.getCipher(accesspageusagemap.dataPageNumber, database, database, fileaccess);
            // k counts the bits needed from the new base, rounded up to whole bytes and then to a
            // multiple of 4. For example, with j=1000, i=1024 and page 2100, this gives 1108 bits,
            // 139 bytes, then 140 bytes, and 145 bytes in total.
            int k = pageNumber < j ? j + i - pageNumber + 7 : pageNumber - j + 8;
            k /= 8;
            k = (k + 3) / 4 * 4;
            int l1 = k + 5;
            // Widening is done only if the growth fits in the page's spare space. Otherwise the
            // range is unchanged and the conversion below runs.
            if (l1 - accesspageusagemap.usageMapData.length <= pagecipher.spareSpace) {
                // Byte 0 stays 0, so the widened map is still type 0. Existing pages are re-marked
                // relative to the new base.
                byte newPageBytes[] = new byte[l1];
                ByteCodec.writeInt(newBase, newPageBytes, 1, 4);
                for (int i2 = 0; i2 < accesspageusagemap.usageMap.size(); i2++) {
                    int k2 = accesspageusagemap.usageMap.get(i2) - newBase;
                    newPageBytes[5 + k2 / 8] |= 1 << k2 % 8;
                }

                pagecipher.writePage(accesspageusagemap.ownerPageNumber, newPageBytes, false, false, false, database, fileaccess);
                j = newBase;
                accesspageusagemap.usageMapData = newPageBytes;
                i = (accesspageusagemap.usageMapData.length - 5) * 8;
            }
        }
        // Checked again because widening may have been skipped.
        if (pageNumber >= j && pageNumber - j < i) {
            int j1 = pageNumber - j;
            int j2 = byte0 + j1 / 8;
            byte byte2 = accesspageusagemap.usageMapData[j2];
            if (flag) {
                accesspageusagemap.usageMapData[j2] |= 1 << j1 % 8;
            } else {
                accesspageusagemap.usageMapData[j2] &= ~(1 << j1 % 8);
            }
            // An unchanged byte means the bit already had the requested value, so nothing is
            // written and the cursor and list stay as they are.
            if (byte2 != accesspageusagemap.usageMapData[j2]) {

                synchronized (accesspageusagemap.lastLookup) {
                    accesspageusagemap.lastLookup[0] = -1;
                    accesspageusagemap.lastLookup[1] = 0;
                }
                AccessDatabase.getCipher(accesspageusagemap.dataPageNumber, database, database, fileaccess).writePage(accesspageusagemap.ownerPageNumber, accesspageusagemap.usageMapData, false, false, false, database, fileaccess);
                // The page is inserted or removed so that the list stays sorted and free of
                // duplicates.
                int k1 = accesspageusagemap.usageMap.binarySearch(pageNumber);
                if (flag) {
                    if (k1 < 0) {
                        accesspageusagemap.usageMap.insertAt(-1 - k1, pageNumber);
                    }
                } else if (k1 >= 0) {
                    accesspageusagemap.usageMap.removeAt(k1);
                }
            }
        } else {
            // The page is out of the bitmap's range: convert to a list of bitmap pages
            IntList intlist = accesspageusagemap.usageMap;
            // The same bytes are rewritten in place as type 1.
            accesspageusagemap.usageMapData[0] = 1;
            ArrayUtils.clear(accesspageusagemap.usageMapData, 1, accesspageusagemap.usageMapData.length - 1);
            accesspageusagemap.usageMap = new IntList(100);
            // Each 4 bytes after the type byte becomes one empty slot. For example, a 133-byte map
            // gives 33 slots.
            for (int l = (accesspageusagemap.usageMapData.length - 1) / 4; l > 0; l--) {
                accesspageusagemap.usageMap.add(0);
            }

            // Clearing the old base page's bit creates the bitmap page that covers it, if that
            // page is missing.
            setBitInDataPage(j, false, accesspageusagemap, ai == null ? 0 : ai[0], database, fileaccess);
            // Every previously allocated page is re-marked in the new bitmap pages before the
            // requested change is applied.
            for (int i1 = 0; i1 < intlist.size(); i1++) {
                setBitInDataPage(intlist.get(i1), true, accesspageusagemap, ai == null ? 0 : ai[0], database, fileaccess);
            }

            setBitInDataPage(pageNumber, flag, accesspageusagemap, ai == null ? 0 : ai[1], database, fileaccess);
        }
    }

    /**
     * The page number splits into a slot and a bit. For example, with pageSize 4096, page 40000 is
     * slot 1, bit 7264, so byte 4+908 and bit 0.
     */
    private static void setBitInDataPage(int pageNumber, boolean flag, PageUsageMap accesspageusagemap, int i, AccessDatabase database, DatabaseFile fileaccess)
            throws SQLException {
        int j = (database.pageSize - 4) * 8;
        int l = pageNumber / j;
        int j1 = pageNumber % j;
        int k1 = accesspageusagemap.usageMap.get(l);
        // For an empty slot, a blank bitmap page is written, its number is stored at 1+l*4 in the
        // map, and the map page is saved before the bit is set.
        if (k1 == 0) {
            if (i > 0) {
                k1 = i;
            } else {
                k1 = database.allocatePageNumber(fileaccess);
            }
            database.writePageBuffer(k1, DataPage.createPageBuffer(database.pageSize), fileaccess);
            ByteCodec.writeInt(k1, accesspageusagemap.usageMapData, 1 + l * 4, 4);

            AccessDatabase.getCipher(accesspageusagemap.dataPageNumber, database, database, fileaccess).writePage(accesspageusagemap.ownerPageNumber, accesspageusagemap.usageMapData, false, false, false, database, fileaccess);
            accesspageusagemap.usageMap.set(l, k1);
        }
        DataPage ap = AccessDatabase.loadDataPage(k1, database, fileaccess);
        int i2 = 4 + j1 / 8;
        byte byte0 = ap.pageData[i2];
        if (flag) {
            ap.pageData[i2] |= 1 << j1 % 8;
        } else {
            ap.pageData[i2] &= ~(1 << j1 % 8);
        }
        // The page is saved only when the byte changed, and then its decoded list and cursor are
        // updated to match.
        if (byte0 != ap.pageData[i2]) {
            database.savePage(ap, fileaccess);
            if (ap.usageMap != null) {
                ap.usageCache[0] = -1;
                ap.usageCache[1] = 0;
                int j2 = ap.usageMap.binarySearch(pageNumber);
                if (flag) {
                    if (j2 < 0) {
                        ap.usageMap.insertAt(-1 - j2, pageNumber);
                    }
                } else if (j2 >= 0) {
                    ap.usageMap.removeAt(j2);
                }
            }
        }
    }

    /**
     * Applies only to type 0. It returns from if from lies below the bitmap start, returns to if
     * to lies at or past its end, and returns -1 otherwise. For example, with start 1000 and 1024
     * bits, from=900 gives 900.
     */
    protected static int findFreeSlot(int from, int to, PageUsageMap usageMap) {
        if (usageMap.usageMapData[0] == 0) {
            int bitmapStart = ByteCodec.readInt(usageMap.usageMapData, 1, 4);
            int bitmapSize = (usageMap.usageMapData.length - 5) * 8;
            if (from < bitmapStart) {
                return from;
            }
            if (to - bitmapStart >= bitmapSize) {
                return to;
            }
        }
        return -1;
    }

    /**
     * Applies only to type 1. It returns to if to's slot has no bitmap page, otherwise returns
     * from if from is in a different slot with none, and returns -1 in all other cases.
     */
    protected static int findFreeSlotInPage(int from, int to, PageUsageMap usageMap, AccessDatabase database) {
        if (usageMap.usageMapData[0] == 1) {
            int bitsPerPage = (database.pageSize - 4) * 8;
            int toPageIndex = to / bitsPerPage;
            if (usageMap.usageMap.get(toPageIndex) == 0) {
                return to;
            }
            int fromPageIndex = from / bitsPerPage;
            if (fromPageIndex != toPageIndex && usageMap.usageMap.get(fromPageIndex) == 0) {
                return from;
            }
        }
        return -1;
    }

}
