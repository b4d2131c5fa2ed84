/*
 * Turns a table name inside an Access database file into an object the SQL layer can open. A
 * ProcedureInfo argument is returned unchanged. Otherwise the database is opened from the DbFile
 * and name packed in an array, and the table definition is looked up. Depending on objectType, the
 * definition becomes a TableAccess, an object built by buildSql (type 5), or a linked table opened
 * from another file (type 6). The mode 6 used by open is passed again to unlock in a finally
 * block, so each return and each exception after open goes through it.
 */
package com.dorlafen.sql.access;

import com.dorlafen.base.ConnectionInfo;
import com.dorlafen.base.DbFile;
import com.dorlafen.base.LocalDbFile;
import com.dorlafen.base.TableOpener;
import com.dorlafen.sql.ProcedureInfo;

import java.io.File;
import java.sql.SQLException;

class AccessTableOpener implements TableOpener {

    public Object openTable(String paramString, int i, Object paramObject, int j,
            ConnectionInfo props, Object paramObject1) throws SQLException {
        // A ProcedureInfo is returned before any database file is opened.
        if (paramObject1 instanceof ProcedureInfo) {
            return (ProcedureInfo) paramObject1;
        }
        // paramObject must be an Object[] with the DbFile at index 0 and the table name at index
        // 1. Any other layout fails with ClassCastException.
        Object aobj[] = (Object[]) paramObject;
        DbFile dbFile = (DbFile) aobj[0];
        String paramString1 = (String) aobj[1];
        AccessDatabase2 accessdatabase = AccessDatabase2.open(i, dbFile, 6, props);
        try {
            // The lookup uses the schema name and case-insensitivity setting from the connection
            // properties.
            TableDef tableDef = accessdatabase.getTable(paramString1, props.schemaName, props.ignoreCase);
            switch (tableDef.objectType) {
                default:
                    return new TableAccess(paramString, accessdatabase, tableDef, paramString1, j, i, props);

                case 5:
                    return AccessDatabase2.buildSql(paramString, tableDef, accessdatabase, props);

                case 6:{
                        // Linked table: fall back to the database's directory when the stored path is missing
                        DbFile dbFile_ = new LocalDbFile(new File(tableDef.path),props);
                        // For a missing stored path such as a\b\t.mdb, the code first tries t.mdb
                        // in the workspace directory and then b/t.mdb under it. If neither exists,
                        // the original missing path is still opened.
                        if(dbFile_.exists()==false){
                            int pos = tableDef.path.lastIndexOf('\\');
                            // The bounds check rejects a backslash at position 0 or at the very
                            // end, so the extracted file name is never empty.
                            if(pos>0&&pos<tableDef.path.length()-1){
                                String tablename = tableDef.path.substring(pos+1);                                                            
                                DbFile parent = accessdatabase.workspace.getDirectory();
                                DbFile tblDbFile = parent.getChild(tablename);
                                if(tblDbFile.exists()==true){
                                    dbFile_ = tblDbFile;
                                }else{                                
                                    String tmp_ = tableDef.path.substring(0,pos);
                                    pos = tmp_.lastIndexOf('\\');
                                    // The same bounds check applies to the parent folder name
                                    // taken from the part before the last backslash.
                                    if(pos>0&&pos<tmp_.length()-1){                                    
                                        String dirName = tmp_.substring(pos+1);
                                        // The child path is joined with File.separator, even
                                        // though the stored path uses backslashes.
                                        tblDbFile = parent.getChild(dirName + File.separator + tablename);
                                        if(tblDbFile.exists()==true){
                                           dbFile_ = tblDbFile; 
                                        }
                                    }
                                }
                            }
                        }
                        // The linked file is opened using the name stored in the definition, not
                        // the alias the caller asked for.
                        return TableAccess.openTable(i, dbFile_, tableDef.name, j, props);
                    }

            }
        } finally {
            // Unlocking here pairs with open above, whichever branch returns or throws.
            accessdatabase.unlock(6, props.lockOwner);
        }
    }

    protected AccessTableOpener() {
    }
}
