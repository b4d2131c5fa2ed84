package com.dorlafen.aggregate;

import com.dorlafen.global.ObjectArrayList;

/**
 * The grid ResultSetParser builds over the rows of a laid-out page. Rows whose cells lie alike
 * share one ColumnMapper (registerRow gives its key); spans are the bands of the page that hold
 * one column group each (the 'columns' of the output), spanArrays the header cells of each band
 * by column; firstDataRow is the first row after the table header.
 */
class TableLayout {

    /** The bands, in page order (ColumnMapper.assignSpans splits them). */
    final ObjectArrayList spans = new ObjectArrayList();

    /** ResultSetParser's name for spans: one output column group per band. */
    final ObjectArrayList columns = spans;

    /** Per band, its cells by column (Span[]). */
    final ObjectArrayList spanArrays = new ObjectArrayList();

    /** The ColumnMapper of each key. */
    final ObjectArrayList rowKeys = new ObjectArrayList();

    /** The key of each row, in the order the rows were registered. */
    int[] rowMap = new int[16];

    /** ResultSetParser's copy of the keys of its rows. */
    int[] rowIndexes;

    int firstDataRow;

    private int registered;

    /**
     * The key of the ColumnMapper of the row: that of an earlier row with as many cells lying on
     * the same places (overlapping, cell by cell), or a new one.
     */
    int registerRow(ObjectArrayList row) {
        int key = -1;
        for (int k = 0; k < rowKeys.size() && key < 0; k++) {
            if (((ColumnMapper) rowKeys.get2(k)).matchesCells(2, row))
                key = k;
        }
        if (key < 0) {
            key = rowKeys.size();
            rowKeys.add(new ColumnMapper(key, row));
        }
        if (registered == rowMap.length) {
            int[] grown = new int[rowMap.length * 2];
            System.arraycopy(rowMap, 0, grown, 0, registered);
            rowMap = grown;
        }
        rowMap[registered++] = key;
        return key;
    }

    /** Forgets the first count rows (dropped above a table header): the keys of the rest move up. */
    void dropRows(int count) {
        if (count <= 0)
            return;
        System.arraycopy(rowMap, count, rowMap, 0, registered - count);
        registered -= count;
        if (rowIndexes != null) {
            int[] rest = new int[rowIndexes.length - count];
            System.arraycopy(rowIndexes, count, rest, 0, rest.length);
            rowIndexes = rest;
        }
    }

    ColumnMapper getMapper(int key) {
        return (ColumnMapper) rowKeys.get2(key);
    }

    ColumnMapper mapperAt(int key) {
        return getMapper(key);
    }
}
