/*
 * Extends a PageUsageMap over one page's bytes with a RowBuffer created with 499 and a row
 * position starting at zero.
 */
package com.dorlafen.sql.access;

import com.dorlafen.b.DatabaseFile;
import com.dorlafen.global.RowBuffer;

import java.sql.SQLException;

class AccessDataPage extends PageUsageMap {

    RowBuffer rowBuffer = new RowBuffer(499);

    int rowPosition = 0;

    protected AccessDataPage(byte[] pageData,
            int pageNumber, AccessDatabase dbBuffer, DatabaseFile dataFile) throws SQLException {
        super(pageData, pageNumber, dbBuffer, dataFile);
    }

}
