/*
 * Collects catalog details of one table: its names, flags and lists of columns, fields, indexes,
 * keys and types. toString caches Object.toString in tableName when the name is null. isIdentity
 * tests flag bit 0x8, and isNullable tests bits 0x2 and 0x4.
 */
package com.dorlafen.sql.access;

import com.dorlafen.global.ObjectArrayList;

class TableInfo {
    String tableName;
    int flags;
    ObjectArrayList columns = new ObjectArrayList();
    StringBuffer buffer = new StringBuffer(250);
    String remarks;
    ObjectArrayList indexNames = new ObjectArrayList();
    ObjectArrayList fieldNames = new ObjectArrayList();
    ObjectArrayList keyNames = new ObjectArrayList();
    ObjectArrayList typeNames = new ObjectArrayList();
    String schema;
    ObjectArrayList nameList = new ObjectArrayList();
    String qualifier;
    ObjectArrayList ordinals = new ObjectArrayList();
    String alias;
    String owner;
    String label;

    public String toString() {
        if (tableName == null) tableName = super.toString();
        return tableName;
    }

    boolean isIdentity() {
        return (flags & 0x8) != 0;
    }

    boolean isNullable() {
        return (flags & 0x6) != 0;
    }

    /**
     * Field names are searched first, ignoring case. An index-name match returns its position in
     * indexNames, so the two lists share one number range. -1 means neither list matched.
     */
    protected int findColumn(String column) {
        int i;
        for (i = 0; i < fieldNames.size(); i++) {
            if (column.equalsIgnoreCase((String) fieldNames.get(i))) return i;
        }
        for (i = 0; i < indexNames.size(); i++) {
            if (column.equalsIgnoreCase((String) indexNames.get(i))) return i;
        }
        return -1;
    }
}
