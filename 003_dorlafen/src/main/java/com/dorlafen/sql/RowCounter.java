package com.dorlafen.sql;

/**
 * Column that carries a row count, 0 until set.
 */
public class RowCounter extends Column {

    private int rowCount;

    /**
     * @return the rowCount
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * @param rowCount the rowCount to set
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

}
