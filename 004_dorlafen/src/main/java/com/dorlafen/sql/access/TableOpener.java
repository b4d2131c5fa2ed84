/*
 * An ObjectFactory that turns a catalog name into an opened object for AccessDatabase2. A
 * RoutineInfo plan is returned as it is. Otherwise the name is looked up as a TableRef, and its
 * tableType picks the result: type 5 gives SQL built for a query, and type 6 opens a linked data
 * file. Any other type becomes a ConstrainedTable. When a linked file's stored path does not
 * exist, other locations are tried before the stored path is used anyway.
 */
package com.dorlafen.sql.access;

import com.dorlafen.sql.RoutineInfo;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.transfer.LocalFile;
import com.dorlafen.storage.ObjectFactory;

import java.io.File;
import java.sql.SQLException;

class TableOpener implements ObjectFactory {
    AccessDatabase2 database;

    public Object create(String name, int pageNumber,
                            Object object, int accessMode, Session connection,
                            Object objPlan) throws SQLException {
        if (objPlan instanceof RoutineInfo) {
            return (RoutineInfo) objPlan;
        } else {
            String tableName = (String) object;
            TableRef tableRef = database.findTable(tableName, connection.charset, connection.strictMode);
            switch (tableRef.tableType) {
                case 5:
                    return AccessDatabase2.buildQuerySql(name, tableRef, database, connection);
                case 6:
                    DatabaseFile file = new LocalFile(new File(tableRef.path), connection);
                    if (!file.exists()) {
                        // The stored path does not exist. Look for the data file
                        // under the "missingFilePath" property first, then beside
                        // the Access file, then in a folder beside the Access file
                        // named like the last folder of the stored path.
                        String filePart = tableRef.path;
                        // Only the part after the last backslash is kept. With no backslash, or
                        // one at the very start or end, the whole stored path is used. Example:
                        // C:\data\sales\orders.dbf gives orders.dbf.
                        int ikt = filePart.lastIndexOf('\\');
                        if (ikt > 0 && ikt < filePart.length() - 1)
                            filePart = filePart.substring(ikt + 1);
                        DatabaseFile altFile = null;
                        String prop = (connection.properties == null) ? null :
                                connection.properties.getProperty("missingFilePath");
                        if (prop != null) {
                            altFile = new LocalFile(new File(prop + File.separator + filePart), connection);
                            if (altFile.exists()) {
                                file = altFile;
                            } else {
                                // Clearing altFile is what lets the next step search beside the
                                // Access file.
                                altFile = null;
                            }
                        }
                        if (altFile == null) {
                            DatabaseFile thisFile = database.getConnection().getParent();
                            DatabaseFile tempFile = thisFile.resolve(filePart);
                            if (tempFile.exists()) {
                                file = tempFile;
                            } else if (ikt > 0) {
                                // For the example path, dirPart is C:\data\sales and dirName is
                                // sales, so the file tried is sales/orders.dbf beside the Access
                                // file. If no candidate exists, file still points at the stored
                                // path.
                                String dirPart = tableRef.path.substring(0, ikt);
                                int dirIkt = dirPart.lastIndexOf('\\');
                                if (dirIkt > 0 && dirIkt < dirPart.length() - 1) {
                                    String dirName = dirPart.substring(dirIkt + 1);
                                    tempFile = thisFile.resolve(dirName + File.separator + filePart);
                                    if (tempFile.exists()) file = tempFile;
                                }
                            }
                        }
                    }
                    return AccessDatabase2.openTable(pageNumber, file, tableRef.hint, accessMode, connection);
                default:
                    return new ConstrainedTable(name, database, tableRef, tableName, accessMode, pageNumber, connection);
            }
        }
    }

    protected TableOpener(AccessDatabase2 database) {
        this.database = database;
    }
}
