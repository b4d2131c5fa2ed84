package com.dorlafen.aggregate;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * A group of aggregate columns laid out in a byte buffer.
 */
public class RowCodec {

    /**
     * This is the fixed-width layout of one group. Column i occupies lengths[i] bytes starting at
     * offsets[i] from the group start, and totalLength is the width of the whole group.
     */
    private AggregateFunction[] columns;
    private int[]               columnTypes = null;
    private int[]               offsets = null;
    private int[]               lengths = null;
    public int                  totalLength;
    public AggregateFunction    nullColumn = null;
    public int[][]              bitmaps;

    /**
     * Constructs the column layout of a group.
     * 
     * @param functions the aggregate functions.
     * @param funcColumns the columns tracked in the bitmap column, or <code>null</code>.
     * @param rows the values mapped to bitmap bits.
     * @param funcColumnCount the columns count passed to each function.
     * @param encoding the value encoding.
     * @exception SQLException a <code>SQLException</code> object is thrown by 
     *                         the function if the group was created failed.
     */
    public RowCodec(
            ObjectArrayList functions,
            Object[] funcColumns,
            Object[] rows,
            int funcColumnCount,
            String encoding) throws SQLException {

        ObjectArrayList functionsList = new ObjectArrayList(5);

        if (funcColumns != null) {
            // The bitmap column needs one bit per tracked column, rounded up to whole bytes: 10
            // tracked columns take (10 + 7) / 8 = 2 bytes.
            nullColumn = new AggregateFunction(-1, false,
                                       new Integer((funcColumns.length + 7) / 8));
            functionsList.add(nullColumn);
            ObjectArrayList mapIndexes = new ObjectArrayList(rows.length);
            for (int i = 0; i < rows.length; i++) {
                // The first tracked column gets the highest bit. With 10 tracked columns, index 0
                // maps to 1 << 9 = 512 and index 9 maps to 1. Values that are not tracked get mask
                // 0. Java takes shift counts modulo 32, so masks stay distinct for at most 32
                // tracked columns.
                int index = ArrayUtils.indexOf(funcColumns, rows[i], true);
                // Each entry is {row position, mask}.
                mapIndexes.add(new int[] {
                    i, index < 0 ? 0
                                 : 1 << (funcColumns.length - 1 - index)
                });
            }
            bitmaps = new int[mapIndexes.size()][];
            for (int i = 0; i < bitmaps.length; i++) {
                bitmaps[i] = (int[]) mapIndexes.get2(i);
            }
        }
        for (int i = 0; i < functions.size(); i++) {
            AggregateFunction cell = (AggregateFunction) functions.get2(i);
            switch (cell.getType()) {
                // column functions are mapped onto a bit of the bitmap column
                case 10: {
                        // A type 10 function gets no slot of its own. Instead it is given its bit
                        // mask and the bitmap column that holds the bit. When there are no tracked
                        // columns, such a function is neither mapped nor laid out.
                        if (funcColumns != null) {
                            int pos = ArrayUtils.indexOf(funcColumns, cell.getArg(), true);
                            cell.setValues(new Object[] {
                                new Integer(pos < 0 ? 0
                                                    : 1 << (funcColumns.length - 1 - pos)),
                                nullColumn
                            });
                        }
                    }
                    break;

                default: {
                        functionsList.add(cell);
                    }
                    break;
            }
        }
        // When present, the bitmap column is column 0 at offset 0, because it was added before the
        // functions.
        columns = new AggregateFunction[functionsList.size()];
        functionsList.fillArray(columns);
        columnTypes = new int[columns.length];
        offsets = new int[columns.length];
        lengths = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            columnTypes[i] = columns[i].getSqlType();
            // Offsets are running sums: lengths 2, 8 and 4 give offsets 0, 2 and 10 and a
            // totalLength of 14. totalLength only grows here, so a RowCodec keeps one layout for
            // its lifetime.
            offsets[i] = totalLength;
            lengths[i] = columns[i].precision(columnTypes[i], funcColumnCount, encoding);
            totalLength += lengths[i];
        }
    }

    /**
     * Writes the partial value of each column into the buffer.
     * 
     * @param buffer the byte buffer. 
     * @param start the start index of the byte buffer to be updated. 
     * @param session the current session. 
     * @exception SQLException a <code>SQLException</code> object is thrown by 
     *                         the function if a column failed to be written.
     */
    public void writeTo(byte[] buffer, int start, Session session) throws SQLException {

        // The buffer must hold at least start + totalLength bytes, and each column writes only
        // inside its own slice.
        for (int i = 0; i < columns.length; i++) {
            AggregateFunction.writePartial(columns[i],
                                             columnTypes[i],
                                             buffer,
                                             start + offsets[i],
                                             lengths[i],
                                             session);
        }
    }

    /**
     * Resets all columns of the group.
     */
    public void reset() {

        for (int i = 0; i < columns.length; i++) {
            columns[i].reset();
        }
    }

    /**
     * Combines the partial values stored in the buffer into each column.
     * 
     * @param buffer the byte buffer. 
     * @param start the start index of the group in the byte buffer. 
     * @param recordCount the count of records.
     * @exception SQLException a <code>SQLException</code> object is thrown by 
     *                         the function if a column failed.
     */
    protected void writeValues(byte[] buffer, int start, int recordCount) throws SQLException {

        // start is the group's start, not a column's start; each column's offset is added here.
        for (int i = 0; i < columns.length; i++) {
            columns[i].combinePartial(columnTypes[i],
                                        buffer,
                                        start + offsets[i],
                                        lengths[i],
                                        recordCount);
        }
    }

    /**
     * Merges the partial values stored in the buffer into each column.
     * 
     * @param buffer the byte buffer. 
     * @param start the start index of the group in the byte buffer. 
     * @param flags the session's flags, which the functions evaluate with.
     * @param encoding value encoding.
     * @exception SQLException a <code>SQLException</code> object is thrown by 
     *                         the function if a column failed.
     */
    protected void writeText(byte[] buffer, int start, int flags, String encoding) throws SQLException {

        for (int i = 0; i < columns.length; i++) {
            columns[i].mergePartial(columnTypes[i],
                                      buffer,
                                      start + offsets[i],
                                      lengths[i],
                                      flags, encoding);
        }
    }

    /**
     * Flushes the partial values of each column with the buffer.
     * 
     * @param buffer the byte buffer. 
     * @param start the start index of the group in the byte buffer. 
     * @param flags the session's flags, which the functions evaluate with.
     * @param encoding value encoding.
     * @param session the current session.
     * @exception SQLException a <code>SQLException</code> object is thrown by 
     *                         the function if a column failed.
     */
    protected void writeValuesTo(byte[] buffer, int start, int flags,
                                    String encoding, Session session) throws SQLException {

        for (int i = 0; i < columns.length; i++) {
            columns[i].flushPartial(columnTypes[i],
                                    buffer,
                                    start + offsets[i],
                                    lengths[i],
                                    flags, encoding, session);
        }
    }

    /**
     * Reads the partial value of each column from the buffer.
     * 
     * @param buffer the byte buffer. 
     * @param start the start index of the group in the byte buffer. 
     * @param recordCount the count of records.
     * @param encoding value encoding.
     * @exception SQLException a <code>SQLException</code> object is thrown by 
     *                         the function if a column failed.
     */
    protected void writeDelimited(byte[] buffer, int start, int recordCount, String encoding) throws SQLException {

        for (int i = 0; i < columns.length; i++) {
            columns[i].readPartial(columnTypes[i],
                                     buffer,
                                     start + offsets[i],
                                     lengths[i], encoding);
        }
    }
}
