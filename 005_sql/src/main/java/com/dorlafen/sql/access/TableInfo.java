/*
 * Plain field holder with only a no-argument constructor, so every field starts at Java's default
 * null or zero.
 */
package com.dorlafen.sql.access;

import com.dorlafen.base.ConnectionInfo;

class TableInfo {
    String path;
    int rowCount;
    int flags;
    int pageSize;
    int columnCount;
    int recordSize;
    String tableName;
    String typeName;
    String objectType;
    String indexName;
    ConnectionInfo context;

    TableInfo() {
    }
}
