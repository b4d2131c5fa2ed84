package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.Session;
import com.dorlafen.transfer.DatabaseFile;

/**
 * The statement that builds an index file's definitions again (004 AbstractTable after ALTER
 * TABLE, CLONE/COPY TABLE and rebuild): one CREATE INDEX naming every tag of the file, in the form
 * ConstraintDef writes for table constraints, e.g.
 * CREATE INDEX "a","b" of "T.CDX" ON "T" (NAME UNIQUE,AGE DESC FOR AGE > 3 );
 */
final class IndexScript {

    private IndexScript() {
    }

    /**
     * @param table the table the indexes stand on
     * @param renamedTo the table's new name when it is renamed in the same ALTER TABLE, else null
     * @param indexFile the index file the definitions are kept in
     * @param definitions the index definitions (ColumnDef) of that file
     */
    static String build(QualifiedName table, String renamedTo, DatabaseFile indexFile,
            ObjectArrayList definitions, Session session) {
        String charset = session == null ? null : session.charset;
        StringBuffer sql = new StringBuffer("CREATE INDEX ");
        for (int i = 0; i < definitions.size(); i++) {
            ColumnDef def = (ColumnDef) definitions.get(i);
            if (i > 0) {
                sql.append(',');
            }
            sql.append('"').append(def.getName(charset)).append('"');
            // a key of a composite definition: CREATE INDEX name(n)
            if (def.sortOrder > 0) {
                sql.append(" (").append(def.sortOrder).append(')');
            }
        }
        sql.append(" of \"").append(indexFile.getName()).append('"');
        sql.append(" ON ");
        if (renamedTo != null) {
            sql.append('"').append(renamedTo).append('"');
        } else {
            sql.append(QualifiedName.quoteQualified(table, table.getName()));
        }
        sql.append(" (");
        for (int i = 0; i < definitions.size(); i++) {
            ColumnDef def = (ColumnDef) definitions.get(i);
            if (i > 0) {
                sql.append(',');
            }
            sql.append(def.expression);
            // the kind flags as ParseReducer sets them: 4 PRIMARY KEY, 2 UNIQUE
            if ((def.getFlags() & 4) != 0) {
                sql.append(" PRIMARY KEY");
            } else if ((def.getFlags() & 2) != 0) {
                sql.append(" UNIQUE");
            }
            if (def.descending != null && def.descending.length > 0 && def.descending[0]) {
                sql.append(" DESC");
            }
            if (def.filter != null) {
                sql.append(" FOR ").append(def.filter);
            }
        }
        sql.append(" );");
        return sql.toString();
    }
}
