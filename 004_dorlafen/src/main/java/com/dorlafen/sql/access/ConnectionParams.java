/*
 * Holds a column name, several table and type ids, table and column names and a Session as
 * package-private fields with no methods, filled and read directly.
 */
package com.dorlafen.sql.access;

import com.dorlafen.storage.Session;

class ConnectionParams {
    String              columnName;
    int                 conceptualTableId;
    int                 flatTableId, complexTypeId;
    int                 complexId;
    Session      info;

    int                 valueType;

    String              flatTableName;
    String              dateColumn;

    String              idColumn;
    String              foreignKeyColumn;
}
