package com.dorlafen.sql;

import com.dorlafen.expr.ExprFactory;
import com.dorlafen.global.AlterTableSpec;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

/**
 * Value lookup over an in-memory row list. Per-column indexes are built on the first lookup. Each
 * distinct value, keyed by its string form, maps either to one row number (zero or more) or to a
 * negative slot id whose row array is held in lock.
 */
public class TableIndex {

    private String       encoding;

    /**
     *    The table of which this is an index.
     */
    private String       tableName;

    /**
     *    Column names of the table.
     */
    private String[]     columnNames;

    /**
     *    Maps column names to column positions.
     */
    private ArraySlice   columnIndex;

    /**
     *    Rows to be indexed.
     */
    private ObjectArrayList      rows;

    /**
     *    Per-column value indexes, built on demand.
     */
    private ArraySlice[] indexes;

    /**
     *    Lock, and map from negative slot ids to arrays of row numbers.
     */
    private AlterTableSpec lock       = new AlterTableSpec();

    /**
     *    Counter for slot ids; counts down from -1.
     */
    private transient int nextIndexId = -1;

    /**
     *    Look up an index position by column name.
     *
     *    @param col Column name to look up.
     *    @return Column number, starting with 0.
     */
    private int findColumn(String col) throws SQLException {
        // An unknown name gives a negative position, which is turned into an SQLException instead
        // of being used as an array index.
        int i = columnIndex.indexOf(col);
        if (i <0) {
            throw SQLState.SQLException(
                "Table " + tableName + " has not column " + col,
                213249);
        }
        return i;
    }

    /**
     *    Allocate an unused slot id.
     *
     *    @return Unused slot id.
     */
    private int allocateSlot() {
        // Pre-decrement under the lock, so the first id handed out is -2, then -3, and so on. Slot
        // ids stay below -1 and never collide with row numbers, which are zero or more.
        synchronized(lock) { return --nextIndexId; }
    }

    /**
     *    Make a TableIndex from a set of columns and data.
     *
     *    @param tableName Table to which this index belongs.
     *    @param cols      Table columns from which this index is to be build.
     *    @param data      Table data.
     */
    public TableIndex(
        String tableName, String[] cols, ObjectArrayList data,String encoding) {
        this.tableName = tableName;
        columnNames = cols;
        columnIndex = ArraySlice.of(cols, true);
        // A null data list becomes an empty list, so rows is never null and lookups on an empty
        // table simply find nothing.
        rows = data==null?new ObjectArrayList():data;
        this.encoding = encoding;
    }

    /**
     *    Resolve the given column names and pass their positions
     *    to the row list.
     *
     *    @param selectCols Columns to be selected.
     */
    public void selectColumns(String[] selectCols) throws SQLException {
        int i;
        int[] colIndexes = new int[selectCols.length];

        // Every name is resolved before findAll is called, so an unknown column throws before the
        // row list is touched.
        for (i=0; i<selectCols.length; i++) {
            colIndexes[i] = findColumn(selectCols[i]);
        }

        rows.findAll(colIndexes, encoding);
    }

    /**
     *    Get data from a row.
     *
     *    @param row Row number, starting from 0.
     *    @return Row data as array.
     */
    private Object[] getRow(int row) throws SQLException {
        // Rows are stored as Object[]; any other element type fails here with a
        // ClassCastException.
        return (Object[]) rows.get(row);
    }

    /**
     *    Get a value at a specified row and column.
     *
     *    @param row Row number.
     *    @param col Column number.
     *    @return The object at that location.
     */
    private Object getValue(int row, int col) throws SQLException {
        return getRow(row)[col];
    }

    /**
     *    Get an integer value at a specified row and column name.
     *
     *    @param row Row number.
     *    @param col Column name.
     *    @return The object at that location.
     */
    public int getInt(int row, String col) throws SQLException {
        return ValueConverter.toInt(getValue(row, findColumn(col)), encoding);
    }

    /**
     *    Get a short value at a specified row and column name.
     *
     *    @param row Row number.
     *    @param col Column name.
     *    @return The object at that location.
     */
    public short getShort(int row, String col) throws SQLException {
        return ValueConverter.toShort(getValue(row, findColumn(col)), encoding);
    }

    /**
     *    Get a String value at a specified row and column name.
     *
     *    @param row Row number.
     *    @param col Column name.
     *    @return The object at that location.
     */
    public String getString(int row, String col) throws SQLException {
        return ValueConverter.asString(getValue(row, findColumn(col)), encoding);
    }

    /**
     *    Add a value to an index.
     *
     *    @param colIndex Index being built.
     *    @param key      Column value being added.
     *    @param row      Current row.
     */
    private synchronized void addToIndex(
        ArraySlice colIndex, Object key, int row)
            throws SQLException
    {
        // Example for rows 3, 7 and 9 sharing one key: the key first maps to 3. Then slot -2 holds
        // {3, 7} and the key maps to -2. Finally slot -2 holds {3, 7, 9}.
        int p = colIndex.indexOf(key);
        if (p<0) {
            if (p>Integer.MIN_VALUE) {
                // Key already maps to a slot: append the row to its list.
                int[] target = ArrayUtils.append((int[]) lock.get(p), row);
                lock.put(p, target);
            } else {
                // Key not present yet: map it directly to the row.
                colIndex.put(key, row);
            }
        } else {
            // Key maps to a single row: move both rows into a new slot.
            int[] tgt = {p, row};
            // The slot's row array is stored before the key is remapped to the new slot id.
            p = allocateSlot();
            lock.put(p, tgt);
            colIndex.put(key, p);
        }
    }

    private Object convertKey(Object key) throws SQLException {
        // Keys are compared by their string form in this encoding, so values whose strings are
        // equal share one key.
        return ValueConverter.asString(key, encoding);
    }

    /**
     *    Find an index associated with a column on a specified value
     *    in that column.
     *
     *    @param colName Column being indexed.
     *    @param colValue Desired column value.
     *    @return Row number if the value belongs to a single row, a
     *        negative slot id if its rows are listed in the slot map,
     *        or Integer.MIN_VALUE if the value is not found.
     */
    synchronized private int findRowIndex(
        String colName, Object colValue) throws SQLException {
        int c = findColumn(colName);

        /*
          Now lookup colValue.
        */
        if (indexes==null)
            indexes = new ArraySlice[columnNames.length];
        ArraySlice index = indexes[c];
        // Building happens inside this synchronized method, so two concurrent lookups do not build
        // the same column's index twice.
        if (index==null) {
            // Size the map at 1.5 times the row count.
            index = new ArraySlice((rows.size()*3)/2, true);
            indexes[c] = index;
            // Rows are added in ascending order, so every slot array lists its rows in ascending
            // order.
            for (int j=0; j<rows.size(); j++) {
                addToIndex(
                    index,
                    convertKey(getValue(j, c)),
                    j);
            }
        }
        // The lookup value goes through the same conversion as the stored keys so that the two
        // compare alike.
        return index.indexOf(convertKey(colValue));
    }

    /**
     *    Find the rows that matches the given value in a given column.
     *
     *    @param colName The name of the column being indexed.
     *    @param colValue The desired value in the column.
     *    @return The numbers of the rows that match the value.
     */
    public int[] findRows(String colName, Object colValue) throws SQLException {
        int rowIndex = findRowIndex(colName, colValue);
        if (rowIndex<0) {
            if (rowIndex>Integer.MIN_VALUE) {
                return (int[]) lock.get(rowIndex);
            } else {
                return Sentinels.NO_ROWS;
            }
        } else {
            return new int[] { rowIndex };
        }
    }

    /**
     *    Find the first row that matches the given value in a given column.
     *
     *    @param colName  The name of the column being indexed.
     *    @param colValue The desired value in the column.
     *    @return The row number, or a negative value if not found.
     */
    public int findFirstRow(String colName, Object colValue) 
            throws SQLException {
        int rowIndex = findRowIndex(colName, colValue);
        if (rowIndex<0 && rowIndex>Integer.MIN_VALUE) {
            // Slot arrays are ascending, so element 0 is the lowest matching row.
            return ((int[]) lock.get(rowIndex))[0];
        } else {
            // A non-negative value is the single matching row; Integer.MIN_VALUE passes through as
            // "not found".
            return rowIndex;
        }
    }

    private boolean matches(int row, int col, Object value)
        throws SQLException {
        // The evaluator's result is compared by reference with Boolean.TRUE. Any other result,
        // including null, counts as no match.
        return ExprFactory.evaluate(1036,
            getValue(row, col), value, 8,encoding) ==
            Boolean.TRUE;
    }

    /**
     *    Find the first row where colName has the value colValue
     *  and matchCol's value matches m.
     *
     *    @param colName  Name of the column which is to have the value colValue.
     *    @param colValue Desired value in that column.
     *    @param matchCol Column to be used in value test.
     *    @param m   Value to be matched.
     *    @return Row number if found, a negative value otherwise.
     */
    public int findRowMatching(
        String colName,
        Object colValue,
        String matchCol,
        Object m)
            throws SQLException
    {
        int    rowIndex = findRowIndex(colName, colValue);

        if (rowIndex<0) {
            /*
              Handle the value being mapped to a list.
            */
            if (rowIndex<=Integer.MIN_VALUE) {
                // An absent key returns Integer.MIN_VALUE, while a present key with no matching
                // row returns -1. Callers should treat any negative value as "not found".
                return rowIndex;
            }
            int[] rows = (int[]) lock.get(rowIndex);
            // If the key is absent, matchCol is never resolved, so an unknown match column does
            // not throw in that case.
            int matchIndex = findColumn(matchCol);
            // Candidates are tested in ascending row order, so the lowest matching row is
            // returned.
            for (int i=0; i<rows.length; i++) {
                if (matches(rows[i], matchIndex, m)) {
                    return rows[i];
                }
            }
        } else {
            /*
              Simpler case: just match.
            */
            int matchIndex = findColumn(matchCol);
            if (matches(rowIndex, matchIndex, m)) {
                return rowIndex;
            }
        }
        return -1;
    }

    /**
     *    Find the first row which has the value colValue in the column colName
     *    and whose columns matchCol and matchCol2 match cv and cv2.
     *
     *    @param colName  Name of the column being indexed.
     *    @param colValue     Desired value in that column.
     *    @param matchCol First column to be compared.
     *    @param cv   Compared value.
     *    @param matchCol2    Second column to be compared.
     *    @param cv2  Value compared with matchCol2.
     *    @return Row number if found, a negative value otherwise.
     */
    public int findRowMatchingTwo(
        String colName,
        Object colValue,
        String matchCol,
        Object cv,
        String matchCol2,
        Object cv2)
            throws SQLException
    {
        int    rowIndex = findRowIndex(colName, colValue);

        if (rowIndex<0) {
            /*
              Handle the value being mapped to a list.
            */
            if (rowIndex<=Integer.MIN_VALUE) {
                return rowIndex;
            }
            int[] rows = (int[]) lock.get(rowIndex);
            int matchIndex = findColumn(matchCol);
            int matchIndex2 = findColumn(matchCol2);
            // Both tests must pass on the same row; the first such row in ascending order wins.
            for (int i=0; i<rows.length; i++) {
                if (matches(rows[i], matchIndex, cv)) {
                    if (matches(rows[i], matchIndex2, cv2)) {
                        return rows[i];
                    }
                }
            }
        } else {
            /*
              Simpler case: just match.
            */
            int matchIndex = findColumn(matchCol);
            if (matches(rowIndex, matchIndex, cv)) {
                // matchCol2 is resolved only after the first test passes, so an unknown second
                // column throws only then.
                int matchIndex2 = findColumn(matchCol2);
                if (matches(rowIndex, matchIndex2, cv2)) {
                    return rowIndex;
                }
            }
        }
        return -1;
    }
}
