/*
 * Creates a DBFTable2 from a path, a file handle cast from obj, the record length, j, and the bind
 * context's open mode, charset and options. obj1 is ignored.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.DbfFileHandle;
import com.dorlafen.archive.RowFactory;

import java.sql.SQLException;

final class DBFTableFactory
    implements RowFactory
{

    public Object create(String clPath, int j, Object obj, int recordLength, BindContext BindContext, Object obj1)
        throws SQLException
    {
        return new DBFTable2(clPath, (DbfFileHandle)obj, recordLength, j, BindContext.openMode, BindContext.charset, BindContext.options);
    }

    protected DBFTableFactory()
    {
    }
}
