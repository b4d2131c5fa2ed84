package com.dorlafen.aggregate;

import com.dorlafen.storage.CancelableOperation;
import com.dorlafen.storage.Session;

import java.sql.SQLException;
import java.util.Comparator;

/**
 * A buffer of fixed-length byte rows that is filled, sorted and then read in order: the row cache
 * of a query (QueryCompiler executeBlock/buildResult: DISTINCT, GROUP BY and ORDER BY stages) and
 * the sorted entries of an index build (DbfTable.reindex, the index files' bulk loads).
 * <p>
 * A row is rowLength bytes: first the key (keyLength bytes: the key columns, each a SortableValueCodec
 * slot written by writeColumn, its bytes inverted when the column sorts descending), then the row
 * ids of the joined sources (rowIdLength bytes, one slot of rowIdSizes[step] bytes per join step;
 * for an index entry the record number), then the aggregate columns of the codec. Rows sort by the
 * unsigned bytes of their key (stably), or by the comparator given as kind. Kind 1093 (an ORDER BY
 * stage) and index builds keep every row; the other stages (1091 DISTINCT/GROUP BY without
 * aggregates, 1092 GROUP BY) keep one row per key, whose aggregate columns merge those of the
 * rows of that key.
 * <p>
 * The callers name the same members several ways: addRow = flushRow = add = append, finish =
 * complete, count = length = rowCount = getCount = getRowCount (size as an int), beforeFirst =
 * rewind, move = advance, readRow = writeTo, getRowLocation = getObject, writeColumn = setColumn,
 * setLimit = setFetchSize, copyKey = writeKeyAt, copyRecordId = writeRecordPointer.
 */
public class BinaryWriter {

    /** The ORDER BY stage: rows of equal keys are all kept. */
    public static final int ORDERED = 1093;

    private final Object kind;
    private final int rowLength;
    private final int keyLength;
    private final int rowIdLength;
    private final int[] rowIdSizes;
    private final RowCodec codec;
    private final CancelableOperation cancel;
    private final Session session;
    private final String charset;

    private byte[][] rows = new byte[16][];
    private int count;
    /** The current row; -1 before the first. */
    private int position = -1;
    /**
     * The rows readable through move; 0 or less reads all (QueryCompiler passes 0 for an unbounded
     * or single-row result: the fetch limit caps those rows).
     */
    private int limit = -1;

    /**
     * @param kind 1091, 1092, 1093 (see above) or a Comparator of whole rows
     * @param rowLength the bytes of a row
     * @param keyLength the bytes of the key at the row's start
     * @param types the SQL type of each key column (null for an index build)
     * @param offsets where each key column starts
     * @param flags per key column, 1 when it sorts descending
     * @param rowIdLength the bytes of the row ids after the key
     * @param rowIdSizes the bytes of each join step's row id
     * @param codec the aggregate columns after the row ids, or null
     */
    public BinaryWriter(Object kind, int rowLength, int keyLength, int[] types, int[] offsets,
            int[] flags, int rowIdLength, int[] rowIdSizes, RowCodec codec,
            CancelableOperation cancel, Session session, String charset) {
        this.kind = kind;
        this.rowLength = rowLength;
        this.keyLength = keyLength;
        this.rowIdLength = rowIdLength;
        this.rowIdSizes = rowIdSizes;
        this.keyTypes = types;
        this.keyOffsets = offsets;
        this.keyFlags = flags;
        this.codec = codec;
        this.cancel = cancel;
        this.session = session;
        this.charset = charset;
    }

    // ---- building a row ----

    /**
     * Writes a key column's value into its slot of the row being built; a descending column's
     * bytes are inverted so that the unsigned order of the key is the wanted order. The value is
     * converted to the column's type; valueType and the last argument (0 from every caller) do not
     * change the slot.
     */
    public void writeColumn(int type, int length, int valueType, Object value, byte[] buffer,
            int offset, int flags, byte marker) throws SQLException {
        SortableValueCodec.write(type, value, buffer, offset, length, charset);
        if ((flags & 1) != 0) {
            for (int i = offset; i < offset + length; i++)
                buffer[i] = (byte) ~buffer[i];
        }
    }

    /**
     * Writes an index key into the first length bytes of an entry (StatementExecutor's temporary
     * index builds): a key of up to length bytes as a key column (descending: inverted); a longer
     * one (fullLength, 0 or more: the bytes of a key of several parts, or of a key over 64 bytes)
     * as its SHA-1 digest, the 20 bytes such an entry keeps for it.
     */
    public void write(int fullLength, int type, boolean descending, Object value, byte[] buffer,
            int offset, int length, String charset) throws SQLException {
        if (fullLength < 0) {
            writeColumn(type, length, type, value, buffer, offset, descending ? 1 : 0, (byte) 0);
            return;
        }
        byte[] key = value instanceof byte[] ? (byte[]) value : SortableValueCodec.encode(type, value, charset);
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(key);
            java.util.Arrays.fill(buffer, offset, offset + length, (byte) 0);
            System.arraycopy(digest, 0, buffer, offset, Math.min(length, digest.length));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new SQLException(e.toString());
        }
    }

    public void setColumn(int type, int length, int valueType, Object value, byte[] buffer,
            int offset, int flags, byte marker) throws SQLException {
        writeColumn(type, length, valueType, value, buffer, offset, flags, marker);
    }

    /**
     * Writes a source's row id (its key bytes, big-endian) into the slot of join step step of the
     * row being built, right-aligned: a shorter id is padded with leading zeros, a longer one
     * keeps its last bytes.
     */
    public void write(byte[] rowId, byte[] buffer, int step) {
        int start = slotStart(step);
        int size = rowIdSizes[step];
        java.util.Arrays.fill(buffer, start, start + size, (byte) 0);
        int n = Math.min(size, rowId.length);
        System.arraycopy(rowId, rowId.length - n, buffer, start + size - n, n);
    }

    /** Stores a copy of the built row. */
    public void addRow(byte[] buffer, int flags) throws SQLException {
        append(buffer);
    }

    public void flushRow(byte[] buffer, int flags) throws SQLException {
        append(buffer);
    }

    /** Stores a copy of an index entry (key, then record number). */
    public void add(byte[] entry, int collation) throws SQLException {
        append(entry);
    }

    /** StatementExecutor's names for add and finish (an index build). */
    public void append(byte[] entry, int flags) throws SQLException {
        add(entry, flags);
    }

    public void flush(int flags) throws SQLException {
        finish(flags);
    }

    public void append(byte[] entry) throws SQLException {
        if ((count & 1023) == 1023 && cancel != null)
            cancel.throwIfInterrupted();
        if (count == rows.length) {
            byte[][] grown = new byte[rows.length * 2][];
            System.arraycopy(rows, 0, grown, 0, count);
            rows = grown;
        }
        byte[] row = new byte[rowLength];
        System.arraycopy(entry, 0, row, 0, Math.min(rowLength, entry.length));
        rows[count++] = row;
    }

    // ---- ordering ----

    /** Sorts the index entries (stable: entries of one key stay in record order). */
    public void sort(int collation) throws SQLException {
        sortRows();
        position = -1;
    }

    /**
     * Ends the filling: sorts the rows by key and, unless this is an ORDER BY stage or an index
     * build, keeps one row per key with the aggregates of its rows merged. Reading starts before
     * the first row.
     */
    public void finish(int flags) throws SQLException {
        sortRows();
        if (kind instanceof Integer && ((Integer) kind).intValue() != ORDERED)
            collapse();
        position = -1;
    }

    public void complete(int flags) throws SQLException {
        finish(flags);
    }

    /**
     * After finish, adds the super-aggregate rows of WITH ROLLUP (rollup TRUE: the key columns
     * dropped from the last one by one, down to the grand total) or WITH CUBE (FALSE: every subset
     * of the key columns dropped). A dropped key column is NULL; the aggregates are those of all
     * the rows that agree on the kept columns. The rows come after the detail rows, the groups of
     * fewer columns last. Nothing is added without a rollup option or aggregates.
     */
    public void writeMeta(Boolean rollup, boolean lastStage, byte[] buffer, int flags)
            throws SQLException {
        if (rollup == null || codec == null || count == 0 || types() == 0)
            return;
        int n = types();
        int details = count;
        java.util.List<boolean[]> levels = new java.util.ArrayList<boolean[]>();
        if (rollup.booleanValue()) {
            for (int kept = n - 1; kept >= 0; kept--) {
                boolean[] keep = new boolean[n];
                for (int c = 0; c < kept; c++)
                    keep[c] = true;
                levels.add(keep);
            }
        } else {
            for (int dropped = 1; dropped <= n; dropped++) {
                for (int mask = (1 << n) - 1; mask >= 0; mask--) {
                    if (Integer.bitCount(mask) != n - dropped)
                        continue;
                    boolean[] keep = new boolean[n];
                    for (int c = 0; c < n; c++)
                        keep[c] = (mask & (1 << (n - 1 - c))) != 0;
                    levels.add(keep);
                }
            }
        }
        for (boolean[] keep : levels) {
            byte[][] level = new byte[details][];
            for (int r = 0; r < details; r++) {
                byte[] row = rows[r].clone();
                for (int c = 0; c < n; c++) {
                    if (!keep[c]) {
                        int off = keyOffsets[c];
                        int end = c + 1 < n ? keyOffsets[c + 1] : keyLength;
                        SortableValueCodec.write(keyTypes[c], null, row, off, end - off, charset);
                        if ((keyFlags[c] & 1) != 0)
                            for (int i = off; i < end; i++)
                                row[i] = (byte) ~row[i];
                    }
                }
                level[r] = row;
            }
            java.util.Arrays.sort(level, order());
            int start = 0;
            while (start < details) {
                int end = start + 1;
                while (end < details && compareKeys(level[start], level[end]) == 0)
                    end++;
                append(merged(level, start, end));
                start = end;
            }
        }
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setFetchSize(int limit) {
        setLimit(limit);
    }

    // ---- reading ----

    public void beforeFirst() {
        position = -1;
    }

    public void rewind() {
        beforeFirst();
    }

    /** Moves by n rows (back when negative); false when that leaves the readable rows. */
    public boolean move(long n) {
        long p = position + n;
        int end = visible();
        if (p < 0) {
            position = -1;
            return false;
        }
        if (p >= end) {
            position = end;
            return false;
        }
        position = (int) p;
        return true;
    }

    public boolean advance(long n) {
        return move(n);
    }

    /**
     * Loads the aggregate columns of the current row into the codec's functions; with a buffer,
     * also copies them into it at offset (the aggregate section of the next stage's row).
     */
    public void readRow(byte[] buffer, int offset, int flags) throws SQLException {
        byte[] row = current();
        int start = keyLength + rowIdLength;
        if (buffer != null)
            System.arraycopy(row, start, buffer, offset, Math.min(rowLength - start, buffer.length - offset));
        if (codec != null)
            codec.writeDelimited(row, start, 1, charset);
    }

    public void refreshRow(byte[] buffer, int offset, int flags) throws SQLException {
        readRow(buffer, offset, flags);
    }

    public void writeTo(byte[] buffer, int offset, int flags) throws SQLException {
        readRow(buffer, offset, flags);
    }

    /** The row id that join step step stored in the current row (its key bytes). */
    public byte[] getRowLocation(int step) {
        byte[] row = current();
        int start = slotStart(step);
        byte[] id = new byte[rowIdSizes[step]];
        System.arraycopy(row, start, id, 0, id.length);
        return id;
    }

    public Object getObject(int step) {
        return getRowLocation(step);
    }

    /** Replaces the row id of the first join step in row index (an updated row's new key). */
    public void setBoundValue(int index, byte[] rowId) {
        write(rowId, rows[index], 0);
    }

    /** Adds a row for a row inserted through the result: only its first join step's row id is set. */
    public void setBoundValueAt(byte[] rowId, int flags) throws SQLException {
        byte[] row = new byte[rowLength];
        write(rowId, row, 0);
        append(row);
    }

    /** Removes row index (a row deleted through the result); the current row stays the same row. */
    public void setCursorPosition(int index) {
        if (index < 0 || index >= count)
            return;
        System.arraycopy(rows, index + 1, rows, index, count - index - 1);
        rows[--count] = null;
        if (position > index)
            position--;
    }

    // ---- index entries ----

    public long count() {
        return count;
    }

    public long length() {
        return count;
    }

    public long rowCount() {
        return count;
    }

    public long getCount() {
        return count;
    }

    public long getRowCount() {
        return visible();
    }

    public int size() {
        return count;
    }

    /** Copies entry i whole (as much as entry holds). */
    public void read(int i, byte[] entry) {
        System.arraycopy(rows[i], 0, entry, 0, Math.min(rowLength, entry.length));
    }

    /** Copies the key of entry i into dst at offset. */
    public void copyKey(long i, byte[] dst, int offset) {
        System.arraycopy(rows[(int) i], 0, dst, offset, keyLength);
    }

    /** Copies the key of entry i into dst at offset and returns its length (the index nodes' bulk loads). */
    public int readKey(long i, byte[] dst, int offset) {
        copyKey(i, dst, offset);
        return keyLength;
    }

    public void writeKeyAt(long i, byte[] dst, int offset) {
        copyKey(i, dst, offset);
    }

    /** Writes the record number of entry i into dst at offset, 4 bytes big-endian. */
    public void copyRecordId(long i, byte[] dst, int offset) {
        byte[] row = rows[(int) i];
        long recno = 0;
        for (int k = keyLength; k < keyLength + rowIdLength && k < rowLength; k++)
            recno = (recno << 8) | (row[k] & 0xff);
        for (int k = 3; k >= 0; k--) {
            dst[offset + k] = (byte) recno;
            recno >>>= 8;
        }
    }

    public void writeRecordPointer(long i, byte[] dst, int offset) {
        copyRecordId(i, dst, offset);
    }

    public void close() {
        rows = new byte[0][];
        count = 0;
        position = -1;
    }

    // ---- internals ----

    /** The key columns: SQL type, start in the row and flags (null for an index build). */
    private final int[] keyTypes, keyOffsets, keyFlags;

    private int types() {
        return keyTypes == null ? 0 : keyTypes.length;
    }

    private int visible() {
        return limit <= 0 ? count : Math.min(limit, count);
    }

    private byte[] current() {
        if (position < 0 || position >= count)
            throw new IllegalStateException("No current row");
        return rows[position];
    }

    private int slotStart(int step) {
        int start = keyLength;
        for (int s = 0; s < step; s++)
            start += rowIdSizes[s];
        return start;
    }

    private void sortRows() {
        java.util.Arrays.sort(rows, 0, count, order());
    }

    @SuppressWarnings("unchecked")
    private Comparator<byte[]> order() {
        if (kind instanceof Comparator)
            return (Comparator<byte[]>) kind;
        return new Comparator<byte[]>() {
            public int compare(byte[] a, byte[] b) {
                return compareKeys(a, b);
            }
        };
    }

    private int compareKeys(byte[] a, byte[] b) {
        for (int i = 0; i < keyLength; i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0)
                return d;
        }
        return 0;
    }

    /** Keeps the first row of each key, its aggregates merged over the key's rows. */
    private void collapse() throws SQLException {
        int kept = 0;
        int start = 0;
        while (start < count) {
            int end = start + 1;
            while (end < count && compareKeys(rows[start], rows[end]) == 0)
                end++;
            rows[kept++] = codec == null ? rows[start] : merged(rows, start, end);
            start = end;
        }
        for (int i = kept; i < count; i++)
            rows[i] = null;
        count = kept;
    }

    /** A copy of rows[start], its aggregate columns merged from rows[start .. end). */
    private byte[] merged(byte[][] group, int start, int end) throws SQLException {
        int at = keyLength + rowIdLength;
        byte[] row = group[start].clone();
        if (codec == null)
            return row;
        codec.reset();
        // the codec's int is the session's flags (bit 128 would fold in the current row again)
        for (int r = start; r < end; r++)
            codec.writeText(group[r], at, session.flags, charset);
        codec.writeValuesTo(row, at, session.flags, charset, session);
        return row;
    }
}
