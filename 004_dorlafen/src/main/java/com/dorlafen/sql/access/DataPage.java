/*
 * Data page over AccessPage that checks its header bytes and builds blank pages. It also carries a
 * lazily filled Bitmap and a scan cache that UsageMap fills when the page serves as a usage-map
 * page.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.Bitmap;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class DataPage extends AccessPage {

  protected Bitmap usageMap;// use this for page map
  /**
   * Holds the index and the value of the last search result. Index -1 means no cached position.
   */
  protected int[] scanCache = { -1, 0 };

  protected DataPage(AccessPage page, int pageNumber, byte[] pageData)
      throws SQLException {
    super(page, pageNumber, pageData);
  }

  protected void validatePage() throws SQLException {
    // The page is accepted only when its page type is 5 and bytes 2 and 3 are zero.
    if (getPageType() != 5)
      throw SQLState.SQLException("An invalid Access database page " + pageNumber,
          139264);

    if (pageData[2] != 0 || pageData[3] != 0)
      throw SQLState.SQLException("An invalid Access database page " + pageNumber,
          139264);
  }

  /**
   * Returns a zeroed page that has 5 and 1 in its first two bytes. setRowBit writes these as new
   * map pages.
   */
  protected static byte[] createEmptyPage(int pageSize) {
    byte[] page = new byte[pageSize];
    page[0] = 5;
    page[1] = 1;
    return page;
  }
}
