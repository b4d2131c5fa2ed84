/*
 * Abstract row value that keeps parallel key and value arrays.
 */
package com.dorlafen.sql;

import com.dorlafen.global.RowValue;

public abstract class ColumnData implements RowValue{
    public int[] keys;
   
    public Object[] values = null;
}
