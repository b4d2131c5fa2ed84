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

    /*
     * What AbstractTable's index choice reads on an index besides the above (names as it calls
     * them; each index class implements them): match(column text) - the rank of the index for a
     * condition on that column expression (0 = exact; negative or other values only a function
     * match); getKeyOrder(part) - the order rank of a key part (IndexChoice's rank);
     * indexOfKey(keyName) - the key part a condition's key name is (IndexOptimizer.add's slot);
     * getColumnPosition(part) - the table column of a used key part; getComparatorType() - the
     * value type the key encoders (SingleKeyEncoder/KeyedValueEncoder) compare with.
     */
    int match(String columnText) throws SQLException;

    int getKeyOrder(int part);

    int indexOfKey(String keyName);

    int getColumnPosition(int part);

    int getComparatorType();
}
