package com.dorlafen.aggregate;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntRowList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.OrderedList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.json.JsonObject;

import java.sql.SQLException;

/**
 * Describes where columns are located in a given table layout. 
 */
public class ColumnMapper {

    /**
     * cells holds the spans of this mapping. columnsByIndex holds one entry list per layout row,
     * and mapColumns fills cellIndexes and unmatchedIndexes per row.
     */
    int                        tableIndex;
    private ObjectArrayList    cells;
    IntRowList[]  columnsByIndex;
    int[][]                    cellIndexes;
    int[][]                    unmatchedIndexes;

    /**
     * Get the cells count.
     * 
     * @result the cells count.
     */
    public int size() {
        
        return cells.size();
    }
    
    /**
     * Maps the column cells to the rows of the layout.
     * 
     * @param layout the table layout. 
     * @param columns the mapper whose row count is used.
     * @param columnTypes the column types.
     * @param findUnmatched whether to collect the unmatched column indexes.
     * @param singleIndexes whether to collect the rows holding a single cell.
     * @exception SQLException a <code>SQLException</code> object is thrown by
     *                         the function if a column cannot be located.
     */
    void mapColumns(
        TableLayout layout,
        ColumnMapper columns,
        String[] columnTypes,
        boolean findUnmatched, boolean singleIndexes) throws SQLException {

        // All three arrays are sized by the row count of the given mapper. That count must be at
        // least layout.spans.size(), since rows are indexed up to that count.
        columnsByIndex = new IntRowList[columns.columnsByIndex.length];
        cellIndexes = new int[columns.columnsByIndex.length][];
        unmatchedIndexes = new int[columns.columnsByIndex.length][];
        // Sorting lets each cell resume the row scan at the row where the previous cell matched,
        // so rows are only visited forward. This works only when the rows are in the same order as
        // the sorted cells.
        cells.sort();
        for (int cellIdx = 0, rowIdx = 0; cellIdx < cells.size(); cellIdx++) {
            Span cell1 = (Span) cells.get2(cellIdx);
            int i = rowIdx;
            for (; i < layout.spans.size(); i++) {
                Span cell2 = (Span) layout.spans.get2(i);
                if (cell2.sameRowAs(cell1)
                        || (cell2.overlaps(cell1) && cell1.start + cell1.length / 2.0F > cell2.start && cell1.start + cell1.length / 2.0F < cell2.start + cell2.length)) {
                    Span[] row = (Span[]) layout.spanArrays.get2(i);
                    int column = cell1.indexIn(row);
                    if (column < 0) {
                        column = cell1.indexIn(row);
                        throw SQLState.SQLException(
                            new StringBuffer().append("Failed to locate column ").append(cell1).toString(),139264);
                    }
                    rowIdx = i;
                    if (columnsByIndex[rowIdx] == null) {
                        columnsByIndex[rowIdx] = new IntRowList(3);
                    }
                    // Entries built here have the form {column, cell, cell, ...}.
                    addIndex(columnsByIndex[rowIdx], column, cellIdx);
                    break;
                }
            }
        }
        if (findUnmatched) {
            for (int i = 0; i < columnsByIndex.length; i++) {
                if (columnsByIndex[i] != null
                        && columnsByIndex[i].size() < columnTypes.length) {
                    // This lists the columns that have no entry: with 4 column types and entries
                    // for columns 0 and 2, the row gets {1, 3}. Rows with no entry at all stay
                    // null.
                    unmatchedIndexes[i] = new int[columnTypes.length - columnsByIndex[i].size()];
                    int d = 0;
                    for (int j = 0; j < columnTypes.length; j++) {
                        if (indexOf3(columnsByIndex[i], j) < 0) {
                            unmatchedIndexes[i][d] = j;
                            d++;
                        }
                    }
                }
            }
        }
        if (singleIndexes) {
            for (int i = 0; i < columnsByIndex.length; i++) {
                if (columnsByIndex[i] != null
                        && columnsByIndex[i].size() == 1) {
                    // This holds the column of the row's only entry, which is element 0 of that
                    // entry.
                    cellIndexes[i] = new int[] {
                        columnsByIndex[i].getRow(0)[0]
                    };
                }
            }
        }
    }

    /**
     * Adds a cell index under the given column, appending it to the last
     * entry when that entry has the same column.
     * 
     * @param mapper the mapper of a row. 
     * @param columnIndex the column index.
     * @param rowIndex the cell index.
     */
    public static void addIndex(IntRowList mapper, int columnIndex, int rowIndex) {
        
        // Only the last entry is checked, so cells of one column merge only when added one after
        // another. (2, 5) then (2, 7) give {2, 5, 7}, while (2, 5), (3, 6), (2, 7) give three
        // entries.
        if (mapper.size() > 0) {
            int[] last = mapper.getRow(mapper.size() - 1);
            if (last[0] == columnIndex) {
                mapper.set(mapper.size() - 1,
                                       ArrayUtils.append(last, rowIndex));
                return;
            }
        }
        mapper.addPair(columnIndex, rowIndex);
    }

    /**
     * Finds the entry of the mapper for the given column.
     * 
     * @param mapper the mapper of a row. 
     * @param columnIndex the column index.
     * @return the entry number (starting from 0), -1 if none matches.
     */
    public static int indexOf3(IntRowList mapper, int columnIndex) {
        
        // This returns the entry position, not the column.
        for (int i = 0; i < mapper.size(); i++) {
            if (mapper.getRow(i)[0] == columnIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the matched json object count.
     * 
     * @param matchMode the match mode.
     * @param columns the column name match array.
     * @param cells the source json objects.
     * @result the matched json object count.
     */
    protected static int countMatches(int matchMode, String[] columns, ObjectArrayList cells) {
        
        int result = 0;
        for (int i = 0; i < cells.size(); i++) {
            if (countMatchesCell(matchMode, columns, (JsonObject) cells.get2(i)) >= 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * Gets the match index for the json object.
     * 
     * @param matchMode the match mode.
     * @param columns the column name match array.
     * @param json the source json objects.
     * @result the json objects matched index.
     */
    protected static int countMatchesCell(int matchMode, String[] columns, JsonObject json) {

        return findFirstMatch(matchMode,
                              columns,
                              json.getString("text"));
    }

    /**
     * Gets the match index for the json object, starting at the given position.
     *  
     * @param matchMode the match mode.
     * @param columns the column name match array.
     * @param position the first index to test.
     * @param json the source json object.
     * @result the match index.
     */
    protected static int findMatchCell(int matchMode, String[] columns, int position, JsonObject json) {

        return findMatch(matchMode,
                         columns,
                         position,
                         json.getString("text"));
    }

    /**
     * Match a text by a match mode.
     * 
     * @param matchMode the match mode.
     * @param columns the column name match array.
     * @param text the text value.
     * @result the match index.
     */
    protected static int findFirstMatch(int matchMode, String[] columns, String text) {

        return findMatch(matchMode, columns, 0, text);
    }

    /**
     * Match a text by a match mode.
     * 
     * @param matchMode the match mode.
     * @param columns the column name match array.
     * @param start the first index to test.
     * @param text the text value.
     * @result the match index.
     */
    protected static int findMatch(int matchMode, String[] columns, int start, String text) {

        // Null or empty text matches nothing.
        if (text != null && text.length() > 0) {
            // Only the text is lower-cased and has the registered sign removed. Column names are
            // used as given, so in containment mode they must be lower case to match.
            String s = StringUtils.replace(text.toLowerCase(), "\u00ae", ""); 
            int i = start;
            for (; i < columns.length; i++) {
                switch (matchMode) {
                    // Modes 1036 and 1037 need the whole name to equal the text, while any other
                    // mode accepts a name that contains the text. With names {"unit price",
                    // "price"} and text "Price", containment matches index 0 first and, when
                    // resumed from 1, index 1.
                    case 1036:
                    case 1037: {
                            if (columns[i].equalsIgnoreCase(s)) {
                                return i;
                            }
                        }
                        break;

                    default: {
                            if (columns[i].indexOf(s) >= 0) {
                                return i;
                            }
                        }
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * Gets the specified index for the array. 
     * 
     * @param index The specified index.
     * @result result the result is the object at the specified index.
     */
    public Span getCell(int index) {
        
        return (Span) cells.get2(index);
    }

    /**
     * Locate a json object cell in this ColumnMapper.
     * 
     * @param json the json objects.
     * @result the json object cell.
     */
    public Span findCell(JsonObject json) {

        return findCellIn(this.cells, json);
    }

    /**
     * Locate a json object cell in the specific ObjectArrayList.
     * 
     * @param cellList the ObjectArrayList array.
     * @param json the json objects.
     * @result the json object cell.
     */
    public static Span findCellIn(ObjectArrayList cellList, JsonObject json) {

        // A null list gives null, and the first matching span wins.
        if (cellList != null) {
            for (int i = 0; i < cellList.size(); i++) {
                Span inCell = (Span) cellList.get2(i);
                if (inCell.matches(json)) {
                    return inCell;
                }
            }
        }
        return null;
    }

    /**
     * Creates a column mapping from the given cells.
     * 
     * @param tableIndex the table index. 
     * @param cells the cells, JSON objects or plain values.
     */
    ColumnMapper(int tableIndex, ObjectArrayList cells) {

        this.tableIndex = tableIndex;
        this.cells = new ObjectArrayList(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            Object cell = cells.get2(i);
            Span span;
            // Plain values get a span starting at their position with length 1.0 and carry the
            // value as payload, so they line up as consecutive unit positions.
            if (cell instanceof JsonObject) {
                span = new Span((JsonObject) cell);
            } else {
                span = new Span(i, 1.0F);
                span.payload = cell;
            }
            this.cells.add(span);
        }
    }

    /**
     * Creates a column mapping by scanning the given rows.
     */
    ColumnMapper(
        ObjectArrayList rows, 
        TableLayout layout,
        String[] columnTypes,
        String[] names,
        int start,
        int end,
        boolean findHeader, 
        boolean skipDataOnTop) throws SQLException {
        
        // An end of 0 or less means up to the last row.
        if (end <= 0) {
            end = rows.size();
        }

        /*
         * A header row is specified, remove all rows above the header line 
         * and treat the header row as the first column row. 
         */
        if (names != null && findHeader) {

            /* 
                * Find the header row.
                */
            while (start < end) {
                ObjectArrayList row = (ObjectArrayList) rows.get2(start);
                // The header is the first row that has a cell whose text is contained in any name
                // (mode 1081).
                if (ColumnMapper.countMatches(1081,
                                              names,
                                              row) > 0) {
                    break;
                }
                start++;
            }
            if (start == end) {
                throw SQLState.SQLException(new StringBuffer()
                    .append("Failed to find table header ").append(ValueConverter.toText(names, null)).toString(), 139264);
            } else if (start > 0) {
                // Rows above the header are either dropped or rejected; they are never kept as
                // data.
                if (skipDataOnTop) {
                    rows.removeRange(0, start);
                    // the header is now the first row: the rows' keys and the range move with it
                    layout.dropRows(start);
                    end -= start;
                    start = 0;
                } else {
                    throw SQLState.SQLException(new StringBuffer()
                        .append("The dirty data rows has to be ignore before row ").append(start + 1).toString(), 139264);
                }
            }
        }

        // columnCells holds, by column, the cells matched to exactly one column.
        // uncertainColumnCells holds the cells whose text fits several columns.
        OrderedList    columnCells = new OrderedList();
        ObjectArrayList columnCellRows = new ObjectArrayList();
        OrderedList uncertainColumnCells = new OrderedList();

        int lastRows = end;
        int dataEnd = start;
        int matchedColumnCellsCount = 0;

        /* 
            * Scan through the fully determined columns and locate 
            * any ambiguous columns. 
            */
        for (int i = start; i < end; i++) {
            ObjectArrayList row = (ObjectArrayList) rows.get2(i);
            ColumnMapper columnMapper = layout.mapperAt(layout.rowMap[i]);
            int matchCount = collectRows(columnCells, columnCellRows,
                    uncertainColumnCells, row, columnMapper, names);
            // With names, header rows are consumed until a row matches nothing (or the last row is
            // reached) and the collected cells form whole sets of columnTypes.length. Without
            // names, an incomplete row is discarded, and the row with the most matches is
            // remembered in dataEnd.
            if ((matchCount != 0
                    && (names != null
                    || columnCells.size() < matchedColumnCellsCount)
                    && i != end - 1)
                    || columnCells.size() <= 0
                    || (columnCells.size() + uncertainColumnCells.size())
                    % columnTypes.length != 0) {
                if (names == null) {
                    columnCells.clear();
                    uncertainColumnCells.clear();
                    if (matchedColumnCellsCount < matchCount) {
                        matchedColumnCellsCount = matchCount;
                        dataEnd = i;
                    }
                }
            } else {
                if (names != null || matchCount >= matchedColumnCellsCount) {
                    lastRows = i;
                    break;
                }
                // This rescans the best row as the final one. With dataEnd 3, i becomes 2 and end
                // becomes 4, so the loop next visits row 3 as end - 1.
                i = dataEnd - 1;
                end = i + 2;
            }
        }
        // Without names, no header rows are consumed.
        if (names == null) {
            lastRows = start;
        }
        layout.firstDataRow = lastRows;
        // Keys are folded into the column range: with 3 column types, key 4 goes to column 1.
        if (columnCells.size() > 0) {
            int[] columnCellsKeyArray = columnCells.keys();
            for (int i = 0; i < columnCellsKeyArray.length; i++) {
                ObjectArrayList values = (ObjectArrayList) columnCells.get(columnCellsKeyArray[i]);
                values.sort();
                assignSpans(layout.spans,
                            layout.spanArrays,
                            columnCellsKeyArray[i] % columnTypes.length,
                            values, columnTypes.length, false);
            }
        }
        // This list is only filled when names is given, because position matching never leaves a
        // cell ambiguous. The use of names.length below relies on that.
        if (uncertainColumnCells.size() > 0) {
            int[] indexes = uncertainColumnCells.keys();
            int lastColumnsCount = 0;
            // Each pass blanks the settled columns with a placeholder and rescans the header rows
            // bottom up, so texts that were ambiguous may now fit one column. The loop stops once
            // at most one column is left ambiguous, or when a pass settles nothing new.
            while (uncertainColumnCells.size() > 1
                    && columnCells.size() > lastColumnsCount) {
                lastColumnsCount = columnCells.size();
                uncertainColumnCells.clear();
                String[] columns = ArrayUtils.copyOf(names);
                int[] columnsKeyArray = columnCells.keys();
                for (int i = 0; i < columnsKeyArray.length; i++) {
                    columns[columnsKeyArray[i]] = "__X_";
                }
                for (int i = lastRows - 1; i >= start; i--) {
                    ObjectArrayList values = (ObjectArrayList) rows.get2(i);
                    ColumnMapper columnMapper = layout.mapperAt(layout.rowMap[i]);
                    collectRows(columnCells, columnCellRows, uncertainColumnCells,
                            values, columnMapper, columns);
                }
            }
            // indexes was taken before the passes, so every originally ambiguous column is
            // assigned. Its cells come from the settled list when it has them, otherwise from its
            // leftover candidates.
            for (int i = 0; i < indexes.length; i++) {
                ObjectArrayList values = (ObjectArrayList) columnCells.get(indexes[i]);
                if (values == null) {
                    values = (ObjectArrayList) uncertainColumnCells.get(indexes[i]);
                }
                values.sort();
                assignSpans(layout.spans,
                            layout.spanArrays,
                            indexes[i],
                            values,
                            names.length,
                            (columnCells.size() - indexes.length > 0) || i == 0);
            }
        }

        /* 
            * Create the columns cells array. 
            */
        this.cells = new ObjectArrayList();
        // The capacity is the most cells the layout can hold: rows times columns.
        this.cells = new ObjectArrayList(layout.spans.size() * columnTypes.length);
        columnsByIndex = new IntRowList[layout.spans.size()];
        for (int i = 0; i < layout.spans.size(); i++) {
            columnsByIndex[i] = new IntRowList(columnTypes.length);
            Span[] spans = (Span[]) layout.spanArrays.get2(i);
            for (int j = 0; j < spans.length; j++) {
                if (spans[j] != null) {
                    // Entries built here are {cell index, column}, the reverse of the pairs that
                    // mapColumns builds.
                    columnsByIndex[i].addPair(this.cells.size(), j);
                    this.cells.add(spans[j]);
                }
            }
        }
    }

    /**
     * Assigns the given cells of a column to the rows they belong to,
     * splitting a row when a cell does not fit.
     * 
     * @param rows the row spans.
     * @param columnRows the column cells of each row.
     * @param column the column index.
     * @param cellRows the cells of the column.
     * @param columnTypesLength the column count.
     * @param strictMode whether cells are placed by the neighbouring columns.
     */
    public void assignSpans(ObjectArrayList rows,ObjectArrayList columnRows,int column,
                            ObjectArrayList cellRows,int columnTypesLength,boolean strictMode) {

        int lastRow = 0;
        for (int j = 0; j < cellRows.size(); j++) {
            Span cell = (Span) cellRows.get2(j);
            // The first cell opens one row wide enough for everything. It starts at the cell when
            // the cell's start is negative, otherwise at 0, and spans 32767 * 10000 = 327,670,000
            // units; it is split later as needed.
            if (rows.size() == 0) {
                rows.add(new Span(cell.start < 0
                        ? cell.start
                        : 0, 32767 * 10000.0F));
                columnRows.add(new Span[columnTypesLength]);
            }

            /* Assign the cell to the row it belongs to. */
            for (int i = lastRow; i < rows.size(); i++) {
                Span row = (Span) rows.get2(i);
                if (row.sameRowAs(cell)) {
                    Span[] columns = (Span[]) columnRows.get2(i);
                    if (columns[column] != null) {
                        if (strictMode) {
                            // Strict mode tries the next row when the new cell runs into the left
                            // neighbour's end or the right neighbour's start. It also tries the
                            // next row when the current cell sits clear of both neighbours and the
                            // new cell is shorter. Otherwise the new cell replaces the current
                            // one. The 0.0001 margin keeps touching edges from counting as
                            // overlap.
                            if (column > 0
                                    && cell.start < columns[column - 1].start
                                    + columns[column - 1].length - 0.0001F
                                    || column < columnTypesLength - 1
                                    && cell.start + cell.length
                                    >= columns[column + 1].start + 0.0001F
                                    || (column <= 0
                                    || !(columns[column].start < columns[column - 1].start
                                    + columns[column - 1].length - 0.0001F))
                                    && (column >= columnTypesLength - 1
                                    || !(columns[column].start + columns[column].length
                                    >= columns[column + 1].start + 0.0001F))
                                    && cell.length < columns[column].length) {
                                continue;
                            }
                        } else if (columns[column].overlaps(cell)) {
                            // If the new cell overlaps and is shorter, the next row is tried; if
                            // it is not shorter, it replaces the current cell.
                            if (cell.length < columns[column].length) {
                                continue;
                            }
                        } else {
                            // A new cell that does not overlap splits the row at the cell's start.
                            // A row from 0 of length 100 and a cell at 40 become rows 0 to 40 and
                            // 40 to 100, and the cell goes into the new row with fresh column
                            // slots.
                            i++;
                            rows.insert(i, new Span(cell.start,
                                     row.start
                                    + row.length - cell.start));
                            columns = new Span[columnTypesLength];
                            columnRows.insert(i, columns);
                            row.length = cell.start - row.start;
                        }
                    }
                    columns[column] = cell;
                    lastRow = i;
                    break;
                }
            }
        }
    }

    /**
     * Collects the cells of a row under the columns they match.
     * 
     * @param columnRows the cells by column of the columns matched once.
     * @param in the cell rows.
     * @param columnIndexes the cells by column of the ambiguous columns.
     * @param cellRows the cells of the row.
     * @param mapper the mapper of the row.
     * @param columns the column names, or <code>null</code> to match by position.
     * @result the count of matched cells.
     */
    public int collectRows(
        OrderedList columnRows,
        ObjectArrayList in,
        OrderedList columnIndexes, 
        ObjectArrayList cellRows, 
        ColumnMapper mapper, 
        String[] columns) {

        int matchCount = 0;
        for (int index = 0; index < cellRows.size(); index++) {
            Object cell = cellRows.get2(index);
            int matchIndex;
            // Without names, every cell matches its own position.
            if (columns == null) {
                matchIndex = index;
            } else {
                // An exact name match settles the cell at once. Otherwise matching falls back to
                // containment, collecting every column whose name contains the text.
                matchIndex = ColumnMapper.countMatchesCell(1037,
                                                           columns,
                                                           (JsonObject) cell);
            }
            if (matchIndex >= 0) {
                matchCount++;
                ObjectArrayList values = (ObjectArrayList) columnRows.get(matchIndex);
                if (values == null) {
                    columnRows.put(matchIndex, values = new ObjectArrayList());
                }
                if (cell instanceof JsonObject) {
                    ColumnMapper.attachText(values, (JsonObject) cell, false);
                    ColumnMapper.markRows(columnIndexes, (JsonObject) cell);
                } else {
                    Span span = new Span(matchIndex, 1.0F);
                    span.payload = cell;
                    values.add(span);
                }
            } else {
                JsonObject json = (JsonObject) cell;
                int columnMatchCount = 0;
                for (int lastMatchIndex = 0; (lastMatchIndex = ColumnMapper.findMatchCell(1081,
                                                                                         columns,
                                                                                         lastMatchIndex,
                                                                                         json)) >= 0; lastMatchIndex++) {
                    // A cell is counted once, however many columns it fits.
                    if (++columnMatchCount == 1) {
                        matchIndex = lastMatchIndex;
                        matchCount++;
                    }
                    ObjectArrayList values = (ObjectArrayList) columnRows.get(lastMatchIndex);
                    // When there are several candidates, the text is added only to columns that
                    // are not already settled.
                    if (values == null) {
                        values = (ObjectArrayList) columnIndexes.get(lastMatchIndex);
                        if (values == null) {
                            columnIndexes.put(lastMatchIndex, values = new ObjectArrayList());
                        }
                        ColumnMapper.attachText(values, json, false);
                    }
                }
                // A single candidate is treated as settled and is removed from the ambiguous
                // columns.
                if (columnMatchCount == 1) {
                    columnIndexes.remove(matchIndex);
                    ObjectArrayList values = (ObjectArrayList) columnRows.get(matchIndex);
                    if (values == null) {
                        columnRows.put(matchIndex,
                                                   values = new ObjectArrayList());
                    }
                    ColumnMapper.attachText(values, json, false);
                    ColumnMapper.markRows(columnIndexes, json);
                }
            }
        }
        return matchCount;
    }

    /**
     * Applies the json object to every list of the given indexes.
     * 
     * @param indexes the cell lists by column.
     * @param json the json object.
     */
    private static void markRows(
        OrderedList indexes,
        JsonObject json) {

        int[] keysArray = indexes.keys();
        for (int i = 0; i < keysArray.length; i++) {
            ObjectArrayList rows = (ObjectArrayList) indexes.get(keysArray[i]);
            ColumnMapper.attachText(rows, json, true);
        }

    }

    /**
     * Adds the text of the json object to its span in the list, or adds
     * a new span for it.
     * 
     * @param rows the span list.
     * @param json the json object.
     * @param strictMode whether the span is looked up as a column cell.
     */
    private static void attachText(
        ObjectArrayList rows, 
        JsonObject json, 
        boolean strictMode) {

        Span span = Span.findIn(strictMode ? 16
                                           : 2, rows, json);
        if (span != null) {
            if (strictMode) {
                rows.indexOf(span);
            } else {
                ObjectArrayList cellRows;
                // Texts that land on the same span are gathered in its payload: payload "Unit"
                // plus text "Price" becomes the list ["Unit", "Price"].
                if (span.payload instanceof ObjectArrayList) {
                    cellRows = (ObjectArrayList) span.payload;
                } else {
                    cellRows = new ObjectArrayList();
                    cellRows.add(span.payload);
                    span.payload = cellRows;
                }
                cellRows.add(json.getString("text"));
            }
        } else if (!strictMode) {
            rows.add(new Span(json));
        }
    }

    /**
     * Whether the cells or columns there are matched.
     * 
     * @param recognitionLevel The recognition level.
     * @param columns the matched columns.
     * @result result the result is a boolean value whether the cells or columns there are matched.
     */
    public boolean matchesCells(int recognitionLevel, ObjectArrayList columns) {

        // Cells are compared by position. Non-JSON entries always count, and the first mismatch
        // ends the check.
        if (size() == columns.size()) {
            int count = 0;
            for (int index = 0; index < columns.size(); index++) {
                Object column = columns.get2(index);
                if (column instanceof JsonObject) {
                    if (getCell(index).matches(recognitionLevel,
                                               (JsonObject) column)) {
                        count++;
                    } else {
                        break;
                    }
                } else {
                    count++;
                }
            }
            return count == columns.size();
        }
        return false;
    }
}
