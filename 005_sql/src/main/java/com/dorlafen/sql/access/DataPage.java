/*
 * Represents a usage bitmap page of type 5 and provides a blank one for new bitmap pages.
 * PageUsageMap decodes the page's bits into usageMap on first search and keeps its search cursor
 * in usageCache.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class DataPage extends AccessPage {

    /**
     * Sorted page numbers whose bits are set on this page. It stays null until the first search in
     * PageUsageMap decodes it.
     */
    protected IntList usageMap;

    /**
     * Cursor of {index into usageMap, page number at that index}. It is reset to {-1, 0} when a
     * bit on this page changes.
     */
    protected int[] usageCache = {
        -1, 0
    };

    protected DataPage(AccessPage accesspage, int i, byte abyte0[]) throws SQLException {
        super(accesspage, i, abyte0);
    }

    protected void validatePage() throws SQLException {
        // A valid page has type 5 and zero bytes at offsets 2 and 3.
        if (getPageType() != 5 || pageData[2] != 0 || pageData[3] != 0) {
            throw SQLState.SQLException("An invalid Access database page " + pageNumber, 139264);
        } else {
            return;
        }
    }

    protected static byte[] createPageBuffer(int i) {
        byte abyte0[] = new byte[i];
        // The rest of the buffer stays zero, so every bit is clear and validatePage accepts the
        // page.
        abyte0[0] = 5;
        abyte0[1] = 1;
        return abyte0;
    }
}
