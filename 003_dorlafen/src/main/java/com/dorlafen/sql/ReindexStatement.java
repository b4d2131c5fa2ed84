/*
 * Statement type 120 that describes itself as rows: first the base rows for the table, then one
 * row per listed index file.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;

class ReindexStatement extends ObjectValue {
    protected ObjectArrayList indexes;
    
    protected ReindexStatement(QualifiedName name, ObjectArrayList indexes) {
        super(120, name);
        this.indexes = indexes;
    }
    
    protected void writeTo(ObjectArrayList objList) {
        super.writeTo(objList);
        // A null list adds no index rows, and each index row ends with the table's object name.
        if (this.indexes != null) {
            for (int i = 0; i < indexes.size(); ++i) {
                Object key = new Object[] { "REINDEX", "INDEX_FILE", this.indexes.get2(i), this.objectName };
                objList.add(key);
            }
        }
    }
}
