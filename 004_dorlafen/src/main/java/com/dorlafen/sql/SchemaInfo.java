package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Metadata for one table: its name, schema, columns, row count and index information.
 */
public interface SchemaInfo {
    int getColumnCount();

    int getRowCount();

    int getIntValue(int col);

    int getColumnIndex(String name);

    int findColumn(String name);

    int getPrecision();

    String getTableName();

    String getSchemaName();

    String getColumnName(int col);

    int getScale();

    int getColumnType(int col);

    int getNullable(int col);
    IndexOptimizer getIndexInfo() throws SQLException;

    /* AbstractTable's names, for an index: its key parts and the collector of their conditions. */
    default String getKeyName(int part) {
        return getColumnName(part);
    }

    default int getKeyCount() {
        return getRowCount();
    }

    default IndexOptimizer newCondition() throws SQLException {
        return getIndexInfo();
    }
}
