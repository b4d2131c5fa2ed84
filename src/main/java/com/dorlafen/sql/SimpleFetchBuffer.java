package com.dorlafen.sql;

import java.sql.SQLWarning;

/**
 * A FetchBuffer over BaseRowBuffer's slots: each row's entry is a record of recordLength bytes
 * (a BinaryValue) and the record number read into it is kept beside it; the row id the cursors
 * ask for (getVersion, getOffset, getBytes) is the current row's record number.
 */
public class SimpleFetchBuffer extends RowBase implements FetchBuffer {

    private final long[] recordNos;

    /** Cursor snapshots whose slot a deleted row emptied, for a pending row put there later. */
    private final Object[] emptied = new Object[getSize()];

    public SimpleFetchBuffer(int rows, int columnCount, int recordLength) {
        super(rows, new int[columnCount], 0);
        recordNos = new long[rows];
        for (int i = 0; i < rows; i++) {
            rowValues[i] = new BinaryValue(recordLength);
        }
    }

    /**
     * 004 AbstractTable's row buffers (getOrCreateStatement): rows over the given key columns, each
     * a record of recordLength bytes.
     */
    public SimpleFetchBuffer(int rows, int[] keys, int recordLength) {
        this(rows, keys);
        for (int i = 0; i < rows; i++) {
            rowValues[i] = new BinaryValue(recordLength);
        }
    }

    /**
     * Rows over the given key columns whose entries the table puts itself (the embedded drivers:
     * Access cursor snapshots, document rows); the record numbers are kept beside them.
     */
    public SimpleFetchBuffer(int rows, int[] keys) {
        super(rows, keys, 0);
        recordNos = new long[rows];
    }

    public byte[] getBytes(int row) {
        return BinaryValue.toBytes(rowValues[row]);
    }

    public Object getRow(int row) {
        return rowValues[row];
    }

    /**
     * A transaction's pending row (MemoryTable puts its RowEntry) is read as a record like the
     * others: its values are copied into the row's record and its row id kept beside it.
     */
    public void setEntry(int row, Object value) {
        if (value instanceof RowEntry) {
            recordNos[row] = ((RowEntry) value).getRecordId();
            Object slot = rowValues[row] != null ? rowValues[row] : emptied[row];
            value = MemoryTable.wrapRowValue(slot, ((RowEntry) value).data);
            if (value == null && slot instanceof CursorState)
                emptied[row] = slot;
        }
        super.setEntry(row, value);
    }

    public void setRecordNo(int row, long recordNo) {
        recordNos[row] = recordNo;
    }

    /** A row id parked in a row (the engine's StateBuffer call) is its record number. */
    public void setLong(int row, long value) {
        recordNos[row] = value;
    }

    /** Reads into a cursor's buffer respect the locks of other transactions. */
    public boolean ignoresLocks() {
        return false;
    }

    /** The key of a row is its record number (the entry is the record itself). */
    public byte[] getKeyAt(int row) {
        return Encoder.encodeLong(recordNos[row]);
    }

    public long getVersion() {
        return recordNos[getCount()];
    }

    public long getOffset(int column) {
        return recordNos[getCount()];
    }

    public byte[] getBytes() {
        return Encoder.encodeLong(recordNos[getCount()]);
    }

    public void addWarning(SQLWarning warning) {
        setWarning(warning);
    }
}
