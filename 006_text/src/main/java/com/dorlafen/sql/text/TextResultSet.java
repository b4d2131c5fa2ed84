package com.dorlafen.sql.text;

import com.dorlafen.cursor.PositionRef;
import com.dorlafen.storage.RowCache;
import com.dorlafen.global.Identifier;
import com.dorlafen.global.IdentityMap;
import com.dorlafen.global.Session;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.Cell;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.ColumnValue;
import com.dorlafen.sql.LongConverter;
import com.dorlafen.sql.ResultSetBase;
import com.dorlafen.sql.ValuesColumn;

import java.sql.SQLException;

/**
 * Cursor over a TextTable. currentRow is 1-based, with 0 meaning before the first row and count +
 * 1 meaning after the last.
 */
class TextResultSet extends ResultSetBase {

    private TextTable table;
    private long currentRow = 0;
    private IdentityMap columnCache = new IdentityMap();
    private int resultId;
    private String charset;

    protected int columnCount() throws SQLException {
        return table.tableState.columnCount;
    }

    /**
     * Cells are cached per descriptor object. Integer.MIN_VALUE means the column index is still to
     * be looked up. Lookup failures yield null.
     */
    protected Cell cellAt(int colNum, ColumnDescriptor desc) {
        Cell ret = null;
        try {
            if (desc == null) {
                desc = table.columnAt(colNum);
            }
            if (desc != null) {
                ret = (Cell)
                        columnCache.get(desc);
                if (ret == null) {
                    if (colNum == Integer.MIN_VALUE) {
                        colNum = table.indexOfColumn(desc);
                    }
                    ret = table.createScanRow(this, this, colNum, desc,
                            charset, getRowCache());
                    columnCache.put(desc, ret);
                }
            }
        } catch (ArrayIndexOutOfBoundsException amce) {
        } catch (SQLException se) {
        }
        return ret;
    }

    /**
     * Lookup order is the exact name, pseudo columns, _values_, the name recoded into the table
     * charset, and then the name recoded from this result's charset when the two charsets differ.
     * Finally, a single-part name with a leading or trailing space is retried trimmed.
     */
    protected Cell findCell(Identifier columnName) throws SQLException {
        ColumnDescriptor desc =
                table.findColumn(columnName, getRowCache());
        if (desc == null) {
            if (ColumnDescriptor.isPseudoColumn(columnName))
                return pseudoColumnCell();
            if (columnName.matches("_values_", true))
                return new ValuesColumn(this);
            if (charset != null) {
                desc = table.findColumn(columnName.recode(null,
                        table.charset), getRowCache());
            }
            if (desc == null && !ValueConverter.textEquals(table.charset,
                    charset, true)) {
                desc = table.findColumn(columnName.recode(charset,
                        table.charset), getRowCache());
            }
        }
        if (desc != null) {
            return cellAt(Integer.MIN_VALUE, desc);
        } else {
            if (columnName.partCount() == 1 && columnName.lastPart().length() > 0 &&
                    (columnName.lastPart().charAt(0) == ' ' ||
                            columnName.lastPart().charAt(
                                    columnName.lastPart().length() - 1) == ' ')) {
                return cellByName(columnName.lastPart().trim());
            }
            return null;
        }
    }

    protected TextResultSet(Session sess, TextTable table, int id,
                            RowCache cache)
            throws SQLException {
        super(sess.getConnection(), cache);
        setOptions(sess.getOptions());
        this.table = table;
        resultId = id;
        charset = cache.charset;
        setSchema(table.schema);
        setRowBuffer(table.rowBuffer);
    }

    /**
     * Blocks until background indexing has finished.
     */
    public long getRowCount() {
        return table.fullRowCount();
    }

    public long countRows(boolean scan) throws SQLException {
        return getRowCount();
    }

    protected boolean rowExists(long row) throws SQLException {
        return table.hasRow(row);
    }

    public void afterLast() throws SQLException {
        currentRow = getRowCount() + 1;
    }

    public void beforeFirst() throws SQLException {
        currentRow = 0;
    }

    public long getRow() throws SQLException {
        return currentRow;
    }

    public boolean moveTo(Object position) throws SQLException {
        return moveAbsolute(LongConverter.toLong(position));
    }

    public boolean moveToPosition(PositionRef pr)
            throws SQLException {
        return moveAbsolute(pr.getRow());
    }

    public boolean moveRelative(long nRows)
            throws SQLException {
        return moveAbsolute(currentRow + nRows);
    }

    /**
     * Positions below 1 move before the first row. Positions past the last row move after it, and
     * hasRow waits for indexing to reach them.
     */
    protected boolean moveAbsolute(long position)
            throws SQLException {
        if (position < 1) {
            beforeFirst();
            return false;
        } else {
            if (table.hasRow(position)) {
                currentRow = position;
                return true;
            } else {
                afterLast();
                return false;
            }
        }
    }

    public Object getCellValue(Cell tc, int longType, String charEncoding)
            throws SQLException {
        return table.getValueAt(currentRow, ((ColumnValue) tc).getDescriptor(), charEncoding);
    }

    /**
     * The schema and row buffer are handed back to the table for reuse. The table is cleared under
     * the lock so this runs only once, and releaseResult is called outside the lock.
     */
    protected void release(int closeState) throws SQLException {
        TextTable parent = null;
        synchronized (this) {
            if (table != null) {
                table.schema = getSchema();
                table.rowBuffer = getRowBuffer();
                parent = table;
                table = null;
            }
        }
        if (parent != null) {
            parent.releaseResult(resultId, closeState);
        }
    }

    public Object[] getRowValues(int longType, String charEncoding) throws
            SQLException {
        return table.getRowValues(currentRow, longType, charEncoding);
    }
}
