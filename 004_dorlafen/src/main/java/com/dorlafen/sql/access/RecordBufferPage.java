/*
 * Extends UsageMap with a map from int keys to record offsets and a page offset starting at 0;
 * construction passes straight to UsageMap.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.IntIntMap;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;

class RecordBufferPage extends UsageMap {
    IntIntMap recordOffsets = new IntIntMap(499);
    int pageOffset = 0;

    protected RecordBufferPage(byte[] bytes, int offset, JetDatabase database, PageContext pagecontext) throws SQLException {
        super(bytes, offset, database, pagecontext);
    }

}
