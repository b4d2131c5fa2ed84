/*
 * Exposes a TextTable as a scrollable cursor whose position is a 1-based row number, where 0 means
 * before the first row and the row count plus one means after the last. Column lookups go through
 * the table's column catalog, and each ColumnInfo they produce is cached per column. Every value
 * read goes back to the table for the current row. On release, the schema cursor and row buffer
 * taken over at construction are handed back, and the table is told this result is closed.
 */
package com.dorlafen.sql.text;

import com.dorlafen.filter.Predicate;
import com.dorlafen.storage.Session;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.IdentityMap;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.ColumnInfo;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.sql.ColumnRef;
import com.dorlafen.sql.Encoder;
import com.dorlafen.sql.AbstractTableBase;
import com.dorlafen.sql.ValuesTable;

import java.sql.SQLException;

class TextResultSet extends AbstractTableBase {

    private TextTable table;
    private long currentRow = 0;
    /**
     * Holds one ColumnInfo per column descriptor, keyed by identity, so repeated lookups of the
     * same column reuse the object the table built.
     */
    private IdentityMap columnCache = new IdentityMap();
    /**
     * Passed back to the table on release to identify this result.
     */
    private int resultId;
    private String charset;

    protected int getColumnCount() throws SQLException {
        return table.tableState.columnCount;
    }

    /**
     * Builds or reuses the ColumnInfo for a column given by index, by descriptor, or both;
     * Integer.MIN_VALUE as the index means it is unknown and is looked up from the descriptor
     * before the object is made. An index out of range or an SQLException yields null rather than
     * an error.
     */
    protected ColumnInfo fetchColumn(int colNum, Column desc) {
        ColumnInfo ret = null;
        try {
            if (desc == null) {
                desc = table.columnAt(colNum);
            }
            if (desc != null) {
                ret = (ColumnInfo)
                        columnCache.get(desc);
                if (ret == null) {
                    if (colNum == Integer.MIN_VALUE) {
                        colNum = table.indexOfColumn(desc);
                    }
                    ret = table.createScanRow(this, this, colNum, desc,
                            charset, getSession());
                    columnCache.put(desc, ret);
                }
            }
        } catch (ArrayIndexOutOfBoundsException amce) {
        } catch (SQLException se) {
        }
        return ret;
    }

    /**
     * Tries the name as given, then the pseudo-column and the _values_ name, then the name
     * converted from the session charset to the table's charset in two ways. A one-part name with
     * a space at either end that still matches nothing is retried trimmed, so " id " resolves like
     * "id".
     */
    protected ColumnInfo findColumnWith(ColumnSource columnName) throws SQLException {
        ColumnDescriptor desc =
                table.findColumn(columnName, getSession());
        if (desc == null) {
            if (Column.isPseudoColumn(columnName))
                return createResultInfo();
            if (columnName.matches("_values_", true))
                return new ValuesTable(this);
            if (charset != null) {
                desc = table.findColumn(columnName.transformEach(null,
                        table.charset), getSession());
            }
            if (desc == null && !ValueConverter.textEquals(table.charset,
                    charset, true)) {
                desc = table.findColumn(columnName.transformEach(charset,
                        table.charset), getSession());
            }
        }
        if (desc != null) {
            return fetchColumn(Integer.MIN_VALUE, (Column) desc);
        } else {
            if (columnName.partCount() == 1 && columnName.partAt(0).length() > 0 &&
                    (columnName.partAt(0).charAt(0) == ' ' ||
                            columnName.partAt(0).charAt(
                                    columnName.partAt(0).length() - 1) == ' ')) {
                return findColumn(columnName.partAt(0).trim());
            }
            return null;
        }
    }

    /**
     * Takes over the table's schema cursor and row buffer; release hands them back.
     */
    protected TextResultSet(QualifiedName sess, TextTable table, int id,
                            Session cache)
            throws SQLException {
        super(sess.getName(), cache);
        setOwner(sess);
        this.table = table;
        resultId = id;
        charset = cache.charset;
        setCursor(table.schema);
        setBuffer(table.rowBuffer);
    }

    public long getRowCount() {
        return table.fullRowCount();
    }

    public long getRowCount(boolean scan) throws SQLException {
        return getRowCount();
    }

    protected boolean rowExists(long row) throws SQLException {
        return table.hasRow(row);
    }

    public void afterLast() throws SQLException {
        // Sets the position to one past the row count, so with 5 rows a later move(-1) asks for
        // row 5 and lands on the last row.
        currentRow = getRowCount() + 1;
    }

    public void beforeFirst() throws SQLException {
        currentRow = 0;
    }

    public long getRow() throws SQLException {
        return currentRow;
    }

    public boolean matches(Object position) throws SQLException {
        return moveAbsolute(Encoder.toLong(position));
    }

    public boolean accepts(Predicate pr)
            throws SQLException {
        return moveAbsolute(pr.getKeyValue());
    }

    public boolean move(long nRows)
            throws SQLException {
        // Moves relative to the current row: from row 3, move(-5) asks for -2, which parks the
        // cursor before the first row and returns false.
        return moveAbsolute(currentRow + nRows);
    }

    /**
     * Parks the cursor after the last row for any position past the end; hasRow may wait for
     * background indexing to reach the position first.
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

    public Object getValue(ColumnInfo tc, int longType, String charEncoding)
            throws SQLException {
        // Expects tc to be a ColumnRef whose target is a FixedWidthColumn; anything else fails the
        // cast.
        return table.getValueAt(currentRow, (FixedWidthColumn) ((ColumnRef) tc).getTarget(), charEncoding);
    }

    protected void release(int closeState) throws SQLException {
        TextTable parent = null;
        // Takes and clears the table reference under the lock, so a second or racing release finds
        // null and does nothing; the table's own release runs outside the lock.
        synchronized (this) {
            if (table != null) {
                table.schema = getCursor();
                table.rowBuffer = getBuffer();
                parent = table;
                table = null;
            }
        }
        if (parent != null) {
            parent.release(resultId, closeState);
        }
    }

    public Object[] getColumnValues(int longType, String charEncoding) throws
            SQLException {
        // Returns every field of the current row read as VARCHAR text, so empty fields come back
        // null, and returns null when the row's record holds no field.
        return table.getRowValues(currentRow, longType, charEncoding);
    }
}
