/*
 * Finds the .dbf file for table tName under directory clPath and passes it to DBFIndex, together
 * with the directory, table name and path, so it can add index files for that table.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.archive.BindContext;
import com.dorlafen.archive.DataFile;
import com.dorlafen.archive.DbfFileHandle;
import com.dorlafen.global.SQLState;

import java.io.File;
import java.sql.SQLException;

public class OpenAPI extends com.dorlafen.sql.OpenAPI
{
    private OpenAPI()
    {
    }

    public static void addIndexInfoToCGP(String clPath, String tName, String path)
        throws SQLException
    {
        DbfFileHandle FileHandle = new DataFile(new File(clPath), new BindContext(0, null, null, null)).getTableFile(tName, "dbf");
        // Fails with code 212992 when isExistingFile reports false.
        if(!FileHandle.isExistingFile())
            throw SQLState.SQLException(new StringBuffer().append(FileHandle).append(" doesn't exist or isn't a file.").toString(), 212992);
        DBFIndex.addIndexFiles(FileHandle, new String[] {clPath, tName, path});
    }
}
