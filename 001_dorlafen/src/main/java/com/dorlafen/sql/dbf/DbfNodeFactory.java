/*
 * Storage creator that opens a DBFTable for a table path from a DataSource provider and an offset,
 * using the open options' code page, read-only and exclusive settings.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.DataSource;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.storage.StorageCreator;

import java.sql.SQLException;

final class DbfNodeFactory implements StorageCreator
{

    protected DbfNodeFactory()
    {
    }

    public Object createStorage(String tablePath, int storageFlags, Object provider, int offset,
            OpenOptions openOptions, Object raheadParam)
            throws SQLException
    {
        return new DBFTable(tablePath, (DataSource)provider, offset, storageFlags,
                openOptions.codePage, openOptions.readOnly,
            openOptions.exclusive);
    }
}
