/*
 * Plain holder that groups a validity flag, a key value, a row value, a filter condition and a
 * column binding.
 */
package com.dorlafen.sql;

import com.dorlafen.expression.ColumnBinding;

class CacheSlot {
    boolean valid;
    Object keyValue;
    Object rowValue;
    FilterCondition index;
    ColumnBinding binding;
}
