/*
 * Tracks which database pages are in use. The map is kept in a row of a data page in one of two
 * forms: inline, a start page followed by a bit array, or paged, a list of map page numbers where
 * each map page holds bits. The constructor loads that row and decodes it into a Bitmap.
 * nextSetBit and prevSetBit search the Bitmap from a cached last position and descend into map
 * pages for the paged form. markPage flips one bit, writes the row or map page back, and keeps the
 * Bitmap and caches in step. If a page falls outside an inline map, it grows the map or converts
 * it to the paged form.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Bitmap;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;

class UsageMap {
  /**
   * For the inline form this holds the set page numbers. For the paged form it holds one map page
   * number per slot, with 0 where no map page exists.
   */
  private Bitmap bitmap; /* usage map */

  protected int pageNumber; /* usage map page number */

  protected int mapIndex; /* usage map row index */

  /**
   * Byte 0 gives the form. Inline maps have a 4-byte start page at offset 1 and bits from offset
   * 5. Paged maps have 4-byte map page numbers from offset 1.
   */
  protected byte[] mapBytes; /* map content (bytes) */

  protected static final byte TYPE_INLINE = 0; /* inline usage map    */

  protected static final byte TYPE_PAGED = 1; /* paged usage map   */

  private int[] scanCache = { -1, 0 };

  protected UsageMap(byte[] buf, int off, JetDatabase pdb, PageContext pwr)
      throws SQLException {
    // The page number is the 3 bytes at off+1, and the row index is the byte at off.
    this(ByteCodec.readInt(buf, off + 1, 3), ByteCodec.toUnsigned(buf[off]),
        pdb, pwr);
  }

  protected UsageMap(int PageNumber, int RowNumber, JetDatabase pdb,
      PageContext pwr)
      throws SQLException {
    this.pageNumber = PageNumber;
    this.mapIndex = RowNumber;
    // A page number of 0 or less leaves mapBytes null, and every search and mark method treats
    // that as an empty map.
    if (PageNumber > 0) {
      mapBytes = AccessDataPage.fetchRowBytes(PageNumber, RowNumber,
          pdb, pwr);
      if (mapBytes == null)
        throw SQLState.SQLException("Found some invalid map information at data page "
            + PageNumber, 139264);
      switch (mapBytes[0]) {
        case TYPE_INLINE:
          bitmap = new Bitmap();
          loadBitsFromBytes(bitmap, ByteCodec.readInt(mapBytes, 1, 4),
              mapBytes, 5);
          break;
        case TYPE_PAGED:
          bitmap = new Bitmap(64);
          loadBitsFromMap(bitmap, mapBytes);
          break;
        default:
          throw SQLState.SQLException("An unexpected usage map type " +
              mapBytes[0], 139264);
      }
    }
  }

  protected int nextSetBit(int offset, JetDatabase pdb, PageContext pwr)
      throws SQLException {
    if (mapBytes == null) {
      // With no map, this returns the same value that means nothing found.
      return 8388607;
    }
    return findNextSet(mapBytes[0], bitmap, scanCache, offset, pdb, pwr);
  }

  private static int findNextSet(byte type, Bitmap bitmap, int[] scanCache,
      int offset, JetDatabase pdb,
      PageContext pwr) throws SQLException {
    switch (type) {
      case TYPE_INLINE:
        synchronized (scanCache) {
          int from = 0;
          int count;
          int ix;
          // On a cache hit the next index follows directly. Otherwise the search starts after the
          // cached index when the cached value is below offset, and covers only the first
          // scanCache[0] entries when it is not.
          if (scanCache[1] == offset) // We have a cache match
            ix = scanCache[0] + 1;
          else {
            if (scanCache[1] < offset) { // We just need to scan forward
              from = scanCache[0] + 1;
              count = bitmap.size() - from;
            } else
              count = scanCache[0];
            // A miss gives the insertion point, and a hit steps past the key, so the result is
            // greater than offset. Example: with {3,7,9}, offset 7 returns 9 and offset 5 returns
            // 7.
            ix = bitmap.search(offset, from, count);
            if (ix < 0)
              ix = -1 - ix;
            else
              ix += 1; // past search key
          }
          // Past the end, the cache stores the size and the not-found value.
          if (ix < bitmap.size()) {
            scanCache[0] = ix;
            scanCache[1] = bitmap.get(ix);
          } else {
            scanCache[0] = bitmap.size();
            scanCache[1] = 8388607;
          }
          return scanCache[1];
        }
      case TYPE_PAGED:
        // Each map page has a 4-byte header, so a 4096-byte page covers 32736 pages.
        int bitsPerPage = (pdb.pageSize - 4) * 8;
        int page = (offset + 1) / bitsPerPage;
        for (; page < bitmap.size(); page++) {
          int pageNumber = bitmap.get(page);
          if (pageNumber != 0) {
            DataPage data = JetDatabase.readMapPage(pageNumber, pdb, pwr);
            // A map page's bits are decoded once, using page * bitsPerPage as their base number.
            if (data.usageMap == null) {
              data.usageMap = new Bitmap();
              loadBitsFromBytes(data.usageMap, page * bitsPerPage,
                  data.pageData,
                  4);
            }
            // Each map page is searched with its own cache. A not-found result moves on to the
            // next map page.
            int bit = findNextSet(TYPE_INLINE, data.usageMap,
                data.scanCache,
                offset, pdb, pwr);
            if (bit != 8388607)
              return bit;
          }
        }
        break;
    }
    return 8388607;
  }

  protected int prevSetBit(int offset, JetDatabase pdb, PageContext pwr)
      throws SQLException {
    if (mapBytes == null) {
      // With no map, 0 is returned, and 0 also means nothing found below.
      return 0;
    }
    return findPrevSet(mapBytes[0], bitmap, scanCache, offset, pdb, pwr);
  }

  private static int findPrevSet(byte type, Bitmap bitmap, int[] scanCache,
      int offset, JetDatabase pdb,
      PageContext pwr) throws SQLException {
    switch (type) {
      case TYPE_INLINE:
        synchronized (scanCache) {
          int from = 0;
          int count;
          int ix;
          // The search follows the same rules as findNextSet but steps back one index. Example:
          // with {3,7,9}, offset 9 or 8 both return 7.
          if (scanCache[1] == offset) // We have a cache match
            ix = scanCache[0] - 1;
          else {
            if (scanCache[1] < offset) { // We just need to scan forward
              from = scanCache[0] + 1;
              count = bitmap.size() - from;
            } else
              count = scanCache[0];

            ix = bitmap.search(offset, from, count);
            if (ix < 0)
              ix = -1 - ix;
            ix -= 1; // Before search key
          }
          if (ix >= 0) {
            scanCache[0] = ix;
            scanCache[1] = bitmap.get(ix);
          } else {
            // When no bit lies below offset, the cache resets to index -1 and value 0.
            scanCache[0] = -1;
            scanCache[1] = 0;
          }
          return scanCache[1];
        }
      case TYPE_PAGED:
        int size = bitmap.size();
        int bitsPerPage = (pdb.pageSize - 4) * 8;
        // Offset is clamped to the last covered bit so the starting page index stays within the
        // Bitmap. With 2 slots of 32736 bits, it becomes 65470 and starts at page 1.
        if (offset >= size * bitsPerPage - 1)
          offset = size * bitsPerPage - 2;

        for (int page = (offset + 1) / bitsPerPage; page >= 0; page--) {
          int pageNumber = bitmap.get(page);
          if (pageNumber != 0) {
            DataPage data = JetDatabase.readMapPage(pageNumber, pdb, pwr);
            if (data.usageMap == null) {
              data.usageMap = new Bitmap();
              loadBitsFromBytes(data.usageMap, page * bitsPerPage,
                  data.pageData,
                  4);
            }
            int bit = findPrevSet(TYPE_INLINE, data.usageMap,
                data.scanCache,
                offset, pdb, pwr);
            // A result of 0 means this map page has nothing below offset, so the loop tries the
            // previous one.
            if (bit != 0)
              return bit;
          }
        }
        break;
    }
    return 0;
  }

  private static void loadBitsFromBytes(Bitmap bitmap, int offset, byte[] bytes,
      int start) {
    // Bit i, counted from the low bit of byte start + i/8, stands for page offset + i. A first
    // byte of 0x05 adds offset and offset + 2.
    int len = (bytes.length - start) * 8;
    for (int i = 0; i < len; i++)
      if ((bytes[start + i / 8] & (1 << (i % 8))) != 0)
        bitmap.add(offset + i);
  }

  private static void loadBitsFromMap(Bitmap bitmap, byte[] mapBytes) {
    // Each 4-byte slot from index 1 is one map page number, and 0 means the slot is empty.
    for (int i = 1, len = mapBytes.length - 1; i < len; i += 4)
      bitmap.add(ByteCodec.readInt(mapBytes, i, 4));
  }

  protected static void markPage(int page, boolean used, UsageMap freeMap,
      JetDatabase pdb, PageContext pwr) throws SQLException {
    markPageWithCache(page, used, freeMap, null, pdb, pwr);
  }

  protected static void markPageWithCache(int page, boolean used,
      UsageMap usageMap, int[] scanCache, JetDatabase pdb, PageContext pwr)
        throws SQLException {
    // For the paged form, scanCache[0] is passed in, or 0 without a cache, as the page to use if a
    // new map page is needed.
    if (usageMap.mapBytes == null) {
      return; // no usage map
    } else if (usageMap.mapBytes[0] == TYPE_INLINE) {
      setPageBit(page, used, usageMap, scanCache, pdb, pwr);
    } else if (usageMap.mapBytes[0] == TYPE_PAGED) {
      setRowBit(page, used, usageMap, scanCache == null ? 0 : scanCache[0],
          pdb, pwr);
    } else
      throw SQLState.SQLException("An unexpected usage map type " + usageMap.mapBytes[0],
          139264);
  }

  private static void setPageBit(int pageNumber, boolean used,
      UsageMap usageMap, int[] scanCache,
      JetDatabase pdb, PageContext pwr) throws SQLException {
    /* if usage map is inline */
    int mapStartPage = ByteCodec.readInt(usageMap.mapBytes, 1, 4);
    // Each byte after the 5-byte header covers eight pages.
    int mapNumPages = (usageMap.mapBytes.length - 5) * 8;
    // Clearing a page outside the range does nothing.
    if (!used && (pageNumber < mapStartPage || pageNumber - mapStartPage >= mapNumPages))
      return;
    // A used page outside the range first tries to grow the map. When the version id is zero, or
    // the growth does not fit, it reaches the conversion to a paged map below.
    if ((pageNumber < mapStartPage || pageNumber - mapStartPage >= mapNumPages)
        && AccessPage.isNonZero(pdb.databaseId)) {
      if (!used)
        return;
      // Try to enlarge the inline map so that it covers the page
      int newStartPage = pageNumber < mapStartPage ? pageNumber : mapStartPage;
      AccessDataPage dp = JetDatabase.readDataPage(usageMap.pageNumber,
          pdb, pdb, pwr);
      // The new length is the bits needed rounded up to bytes, then to a multiple of 4, plus 5.
      // Example: start 100, 32 pages, page 140 gives (48/8+3)/4*4+5 = 13 bytes, covering 100..163.
      int mapBytesLen = ((pageNumber < mapStartPage
          ? mapStartPage + mapNumPages - pageNumber + 7
          : pageNumber - mapStartPage + 8) / 8 + 3) / 4 * 4 + 5;
      // The map grows only when the extra bytes fit in the free space of the data page that holds
      // the row.
      if (mapBytesLen - usageMap.mapBytes.length <= dp.freeSpace) {
        byte[] mapBytes = new byte[mapBytesLen];
        ByteCodec.writeInt(newStartPage, mapBytes, 1, 4);
        // The bits are rebuilt from the Bitmap relative to the new start page.
        for (int ix = 0; ix < usageMap.bitmap.size(); ix++) {
          int bitIx = usageMap.bitmap.get(ix) - newStartPage;
          mapBytes[5 + bitIx / 8] |= 1 << bitIx % 8;
        }
        dp.writeRow(usageMap.mapIndex, mapBytes, false, false, false,
            pdb, pwr);
        mapStartPage = newStartPage;
        usageMap.mapBytes = mapBytes;
        mapNumPages = (usageMap.mapBytes.length - 5) * 8;
      }
    }
    /* mapStartPage: first page included in map */
    /* mapNumPages: pages available in map */
    if (pageNumber >= mapStartPage && pageNumber - mapStartPage < mapNumPages) {
      // The bit index is counted from the start page into the bytes after the header.
      int mapBitIndex = pageNumber - mapStartPage;
      int idx = 5 + (mapBitIndex / 8);
      byte bit = usageMap.mapBytes[idx];
      if (used)
        usageMap.mapBytes[idx] |= 1 << (mapBitIndex % 8);
      else
        usageMap.mapBytes[idx] &= ~(1 << (mapBitIndex % 8));
      // The row is written, the cache is reset and the Bitmap is updated only when the byte
      // actually changed.
      if (bit != usageMap.mapBytes[idx]) {
        synchronized (usageMap.scanCache) {
          usageMap.scanCache[0] = -1;
          usageMap.scanCache[1] = 0;
        }
        JetDatabase.readDataPage(usageMap.pageNumber, pdb, pdb, pwr)
            .writeRow(usageMap.mapIndex, usageMap.mapBytes, false,
                false, false, pdb, pwr);
        int searchIx = usageMap.bitmap.indexOf(pageNumber);
        if (used) {
          if (searchIx < 0) {
            usageMap.bitmap.insert(-1 - searchIx, pageNumber);
          }
        } else // !used
        {
          if (searchIx >= 0)
            usageMap.bitmap.removeAt(searchIx);
        }
      }
      return;
    }
    // Too big to enlarge: turn inline map into paged map
    Bitmap bitmap = usageMap.bitmap;
    // The row is reused as a paged map. The header byte changes, the rest is zeroed, and there is
    // one empty Bitmap slot per 4 bytes, so 13 bytes give 3 slots.
    usageMap.mapBytes[0] = TYPE_PAGED;
    ArrayUtils.clear(usageMap.mapBytes, 1, usageMap.mapBytes.length - 1);
    usageMap.bitmap = new Bitmap(100);
    for (int ix = (usageMap.mapBytes.length - 1) / 4; ix > 0; ix--)
      usageMap.bitmap.add(0);
    // Clearing the old start page creates the map page for its range, if there is none yet.
    setRowBit(mapStartPage, false, usageMap, scanCache == null ? 0 : scanCache[0],
        pdb, pwr);
    // Every page set in the inline map is copied into the paged map before the requested change is
    // applied.
    for (int i = 0; i < bitmap.size(); i++)
      setRowBit(bitmap.get(i), true, usageMap,
          scanCache == null ? 0 : scanCache[0], pdb, pwr);
    setRowBit(pageNumber, used, usageMap, scanCache == null ? 0 : scanCache[1],
        pdb, pwr);
  }

  private static void setRowBit(int pageNumber, boolean used,
      UsageMap usageMap, int mapPage,
      JetDatabase pdb, PageContext pwr) throws SQLException {
    // tableIx picks the map page slot, and mapBitIx picks the bit within it. Example: with a
    // 4096-byte page, page 40000 gives slot 1 and bit 7264.
    int mapIx = (pdb.pageSize - 4) * 8;
    int tableIx = pageNumber / mapIx;
    int mapBitIx = pageNumber % mapIx;
    int mapPageNumber = usageMap.bitmap.get(tableIx);
    // A missing map page is created from mapPage or a newly allocated page. It is written empty,
    // its number is recorded in the row slot, and the row is saved.
    if (mapPageNumber == 0) { // no map page yet => create
      if (mapPage > 0)
        mapPageNumber = mapPage;
      else
        mapPageNumber = pdb.allocatePage(pwr);
      pdb.writePage(mapPageNumber, DataPage.createEmptyPage(pdb
              .pageSize), pwr);
      ByteCodec.writeInt(mapPageNumber, usageMap.mapBytes, 1
          + (tableIx * 4), 4);
      JetDatabase.readDataPage(usageMap.pageNumber, pdb, pdb, pwr)
          .writeRow(usageMap.mapIndex, usageMap.mapBytes, false,
              false, false, pdb, pwr);
      usageMap.bitmap.set(tableIx, mapPageNumber);
    }
    DataPage mapPageBuffer = JetDatabase.readMapPage(mapPageNumber,
        pdb, pwr);
    // The bits start after the 4-byte page header.
    int idx = 4 + (mapBitIx / 8);
    byte bit = mapPageBuffer.pageData[idx];
    if (used)
      mapPageBuffer.pageData[idx] |= 1 << (mapBitIx % 8);
    else
      mapPageBuffer.pageData[idx] &= ~(1 << (mapBitIx % 8));
    // Only a real change saves the page. If the page's bits were already decoded, their cache and
    // Bitmap are updated as well.
    if (bit != mapPageBuffer.pageData[idx]) {
      pdb.savePage(mapPageBuffer, pwr);
      if (mapPageBuffer.usageMap != null) {
        mapPageBuffer.scanCache[0] = -1;
        mapPageBuffer.scanCache[1] = 0;
        int searchIx = mapPageBuffer.usageMap.indexOf(pageNumber);
        if (used) {
          if (searchIx < 0) {
            mapPageBuffer.usageMap.insert(-1 - searchIx, pageNumber);
          }
        } else // !used
        {
          if (searchIx >= 0)
            mapPageBuffer.usageMap.removeAt(searchIx);
        }
      }
    }
  }

  /**
   * For an inline map, this returns from when it lies before the start page and to when it lies
   * past the last covered page. Any other case, and every paged map, gives -1.
   */
  protected static int nextFreeInline(int from, int to, UsageMap usageMap) {
    if (usageMap.mapBytes[0] == TYPE_INLINE) {
      int mapStartPage = ByteCodec.readInt(usageMap.mapBytes, 1, 4);
      int mapNumPages = (usageMap.mapBytes.length - 5) * 8;
      if (from < mapStartPage)
        return from;
      if (to - mapStartPage >= mapNumPages)
        return to;
    }
    return -1;
  }

  /**
   * For a paged map, this returns to when to's slot is empty. Otherwise it returns from when from
   * lies in a different, empty slot. Any other case gives -1.
   */
  protected static int nextFreePaged(int from, int to, UsageMap usageMap,
      JetDatabase pdb) {
    if (usageMap.mapBytes[0] == TYPE_PAGED) {
      int bit_limit = (pdb.pageSize - 4) * 8;
      int tableIx = to / bit_limit;
      if (usageMap.bitmap.get(tableIx) == 0)
        return to;
      int fromTableIx = from / bit_limit;
      if (fromTableIx != tableIx
        && usageMap.bitmap.get(fromTableIx) == 0)
        return from;
    }
    return -1;
  }
}
