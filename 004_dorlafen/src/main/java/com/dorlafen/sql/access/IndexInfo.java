/*
 * Collects an index's name, table, columns and values. toString returns sql and, when sql is null,
 * caches Object.toString in it.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ObjectArrayList;

class IndexInfo {
    String sql;
    String name;
    ObjectArrayList columns = new ObjectArrayList();
    ObjectArrayList values = new ObjectArrayList();
    String tableName;

    public String toString() {
        if (sql == null) sql = super.toString();
        return sql;
    }
}
