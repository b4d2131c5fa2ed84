package com.dorlafen.sql;

import com.dorlafen.global.SentinelValues;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;

/**
 * Opens the indexes of an index file of a 004 table (AbstractTable.createIndexes), as DBFIndex
 * opens a DBF table's: a file whose first header has option bit 0x80 (a tag directory), 0x40 or
 * 0x20 (a compact tree) is a CDX-form file of BTreeIndexFile trees, one index per tag; any other is
 * an IDX file of one DataFile tree.
 */
public class IndexFactory {

    protected IndexFactory() {
    }

    /**
     * @param files the table's index files; files[index] is opened
     * @param kind the kind an IDX file is opened with (DataFile's type: 48 to 50 take feature bit 4
     *        as a candidate key)
     */
    public static IndexBase[] create(PageContext[] files, int index, short kind, Session session, String charset)
            throws SQLException {
        byte[] header = new byte[16];
        files[index].read(0L, header);
        if ((header[14] & 0xe0) != 0) {
            return BTreeIndexFile.open(files, index, session, charset);
        }
        return new IndexBase[] { new DataFile(files, index, 0, SentinelValues.NONE, 1, kind, session, charset) };
    }
}
