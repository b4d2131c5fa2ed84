package com.dorlafen.aggregate;

import com.dorlafen.global.AlterTableSpec;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.StringComparer;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.json.EntryList;
import com.dorlafen.json.JsonObject;
import com.dorlafen.json.JsonObject2;
import com.dorlafen.json.ListNode;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Parses row data from a ResultSet into a ListNode table. */
public class ResultSetParser
{
    /** The column header labels. */
    String[] headers;
    /** The column names assigned to each data column. */
    String[] names;
    /**
     * Flags passed on to ColumnMapper when the grid is built.
     */
    boolean allowMissingNames, trimValues, mergeSpans, ignoreDirtyRows;
    int columnOffset;
    ObjectArrayList rows;

    /**
     * Constructs a new parser from the given ResultSet.
     * @param resultSet the result set whose first column holds the row cells.
     * @param headerNames the expected column header labels.
     * @param dataNames the output column names.
     * @param allowMissing whether column names may be left undefined.
     * @param trim the trimming flag used when mapping columns.
     * @param merge the merging flag used when mapping columns.
     * @param ignoreDirty whether to ignore dirty rows before the first valid row.
     * @throws SQLException if a database access error occurs.
     */
    public ResultSetParser(ResultSet resultSet, String[] headerNames,
        String[] dataNames, boolean allowMissing, boolean trim,
        boolean merge, boolean ignoreDirty) throws SQLException
    {
        // The x range 0 to Integer.MAX_VALUE keeps every positioned cell whose x is at least 0 and
        // whose x + width fits in an int.
        this(resultSet,headerNames,dataNames,allowMissing,trim,merge,ignoreDirty,0,Integer.MAX_VALUE);
    }

    /**
     * Constructs a new parser from the given ResultSet with x-range filtering.
     * @param resultSet the result set whose first column holds the row cells.
     * @param headerNames the expected column header labels.
     * @param dataNames the output column names.
     * @param allowMissing whether column names may be left undefined.
     * @param trim the trimming flag used when mapping columns.
     * @param merge the merging flag used when mapping columns.
     * @param ignoreDirty whether to ignore dirty rows before the first valid row.
     * @param xMin the minimum x coordinate to include.
     * @param xMax the maximum x coordinate to include.
     * @throws SQLException if a database access error occurs.
     */
    public ResultSetParser(ResultSet resultSet, String[] headerNames,
        String[] dataNames, boolean allowMissing, boolean trim,
        boolean merge, boolean ignoreDirty, int xMin, int xMax) throws SQLException
    {
        // Output names default to the header labels; an error is raised only when both are null
        // and missing names are not allowed.
        if (dataNames == null) dataNames = headerNames;
        this.headers = headerNames;
        this.names = dataNames;
        this.allowMissingNames = allowMissing;
        if ((this.names == null) && !allowMissing)
            	throw SQLState.SQLException("You shoud define column names",139264);
        this.trimValues = trim;
        this.mergeSpans = merge;
        this.ignoreDirtyRows = ignoreDirty;
        // beforeFirst needs a scrollable result set; JDBC throws SQLException on a forward-only
        // one.
        resultSet.beforeFirst();
        rows = new ObjectArrayList();
        while (resultSet.next()) {
            // Column 1 must hold an ObjectList of cells; null rows are skipped.
            ObjectList row = (ObjectList)resultSet.getObject(1);
            if (row != null) {
                ObjectArrayList result = null;
                StringBuffer values = null;
                Object objects;
                // Cells are read until the END_OF_ROW sentinel, not by a size.
                for (int j = 0; (objects = row.getLong(j))!=Sentinels.END_OF_ROW; j++) {
                    if (objects instanceof JsonObject) {
                        JsonObject map = (JsonObject)objects;
                        float x = map.getFloat("x",0);
                        float width = map.getFloat("width",0);
                        // A cell is kept only if its whole span lies inside [xMin, xMax]: x=10,
                        // width=5 is kept for xMax=15 but dropped for xMax=14.
                        if (x >= xMin && x+width <= xMax) {
                            if (result == null) result = new ObjectArrayList();
                            result.add(objects);
                        }
                    } else if ((objects instanceof String) || (objects instanceof StringBuffer)) {
                        // Text pieces are joined with single spaces.
                        if (values == null) values = new StringBuffer();
                        else values.append(' ');
                        values.append(objects);
                    } else
                    	throw SQLState.SQLException("Don't know how to process "+objects,139264);
                }
                // Text is used only when no positioned cell was kept. Leading words are merged
                // into the first cell so the trailing words line up one per name. With 3 names, "a
                // b c d e" gives "a b c", "d", "e". With fewer words than names, or with no names,
                // all words form one cell.
                if ((values != null) && (result == null) && (values.length() > 0)) {
                    String[] list = StringComparer.split(StringUtils.replaceAll(values.toString(),
                        "  "," "),' ');
                    result = new ObjectArrayList();
                    values = new StringBuffer();
                    int j = ((names != null) && (list.length >= names.length)) ?
                        (list.length-names.length+1) : list.length;
                    for (int i = 0; i < j; i++) {
                        if (i > 0) values.append(' ');
                        values.append(list[i]);
                    }
                    result.add(values);
                    if ((names != null) && (list.length >= names.length))
                        for (int i = (list.length-names.length+1); i < list.length; i++)
                            result.add(list[i]);
                }
                // Rows that yield nothing are dropped, so row positions here need not match result
                // set rows.
                if (result != null) rows.add(result);
            }
        }
    }

    /**
     * Parses the loaded rows into a structured ListNode table.
     * @return the parsed table as a ListNode.
     * @throws SQLException if a database access error occurs.
     */
    public ListNode toTable() throws SQLException
    {
        TableLayout layout = buildGrid();
        ListNode result = new ListNode(new ObjectArrayList(rows.size()));
        JsonObject previous = null;
        int[] indexes = null;
        // Output is column-group-major: every data row for group 0, then every row for group 1,
        // and so on.
        for (int x = 0; x < layout.columns.size(); x++)
            for (int y = layout.firstDataRow; y < rows.size(); y++) {
                ColumnMapper columns = layout.getMapper(layout.rowIndexes[y]);
                if (columns.columnsByIndex[x] != null) {
                    ObjectArrayList row = (ObjectArrayList)rows.get2(y);
                    // An EntryList is used only when this group has no unmatched columns and
                    // nothing carries over from the previous map.
                    JsonObject map = ((columns.unmatchedIndexes[x]==null) &&
                        (indexes == null)) ? new EntryList() : new JsonObject2();
                    for (int i = 0; i < columns.columnsByIndex[x].size(); i++) {
                        int[] indexes2 = columns.columnsByIndex[x].get(i);
                        Object cell;
                        // Element 0 is the name index and the rest are cell positions. A single
                        // cell is taken as is; several are joined with spaces. JsonObject cells
                        // contribute their "text".
                        if (indexes2.length == 2) {
                            cell = row.get2(indexes2[1]);
                            if (cell instanceof JsonObject)
                                cell = ((JsonObject)cell).getString("text");
                        } else {
                            StringBuffer buffer = new StringBuffer();
                            for (int j = 1; j < indexes2.length; j++) {
                                if (j > 1) buffer.append(' ');
                                Object cell2 = row.get2(indexes2[j]);
                                if (cell2 instanceof JsonObject)
                                	cell2 = ((JsonObject)cell2).getString("text");
                                buffer.append(cell2);
                            }
                            cell = buffer;
                        }
                        map.putChecked(names[indexes2[0]],cell);
                    }
                    // Unmatched columns copy their value from the previously emitted map, which
                    // may belong to the previous column group.
                    if ((columns.unmatchedIndexes[x] != null) && (previous != null))
                        for (int i = 0; i < columns.unmatchedIndexes[x].length; i++)
                            map.putChecked(names[columns.unmatchedIndexes[x][i]],
                                previous.getRaw(names[columns.unmatchedIndexes[x][i]]));
                    // Carried-over columns are prefixed with the previous map's value, so "New"
                    // then "York" becomes "New York". A null current value leaves only the
                    // previous value. previous is always set when indexes is.
                    if (indexes != null)
                        for (int i = 0; i < indexes.length; i++) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(previous.getRaw(names[indexes[i]]));
                            Object o = map.getRaw(names[indexes[i]]);
                            if (o != null) {
                                buffer.append(' ');
                                buffer.append(o);
                            }
                            map.putChecked(names[indexes[i]],buffer);
                        }
                    result.add(map);
                    previous = map;
                    // Marks which columns of this map carry into the next map.
                    indexes = columns.cellIndexes[x];
                }
            }
        return result;
    }

    /**
     * Builds the table layout grid from the parsed row data.
     * @return the table layout with column mappings.
     * @throws SQLException if a database access error occurs.
     */
    public TableLayout buildGrid() throws SQLException
    {
        String[] headerNames = null;
        if (headers != null) {
            headerNames = new String[headers.length];
            // Header labels are lower-cased for matching; null labels stay null.
            for (int i = 0; i < headers.length; i++)
                if (headers[i] != null) headerNames[i] = headers[i].toLowerCase();
        }
        TableLayout layout = new TableLayout();
        layout.rowIndexes = new int[rows.size()];
        // rowIndexes[i] is the key used later with getMapper for row i.
        for (int i = 0; i < rows.size(); i++)
            layout.rowIndexes[i] = layout.registerRow((ObjectArrayList)rows.get2(i));
        int firstDataRow = 0;
        // Without headers or names, a row supplies the names from each cell's "text". If the
        // second row is wider, the first is treated as dirty: it is skipped when ignoreDirtyRows
        // is set, otherwise an error is raised.
        if ((headerNames == null) && (names == null)) {
            ObjectArrayList headerRow = (ObjectArrayList)rows.get2(firstDataRow);
            if (rows.size() > (firstDataRow+1)) {
                ObjectArrayList nextRow = (ObjectArrayList)rows.get2(firstDataRow+1);
                if (headerRow.size() < nextRow.size())
                    if (ignoreDirtyRows) {
                        headerRow = nextRow;
                        firstDataRow++;
                    } else
                    	throw SQLState.SQLException("The dirty data rows has to be ignore before row "+nextRow,139264);
                    	
            }
            names = new String[headerRow.size()];
            headers = names;
            headerNames = new String[names.length];
            headerRow = (ObjectArrayList)rows.get2(firstDataRow);
            for (int x = 0; x < headerRow.size(); x++) {
                // Cells of this row must be JsonObjects; text-split rows hold strings and fail the
                // cast.
                JsonObject map = (JsonObject)headerRow.get2(x);
                names[x] = map.getString("text");
                if (headers[x] != null) headerNames[x] = headers[x].toLowerCase();
            }
        }
        ColumnMapper mapper = new ColumnMapper(rows,layout,names,headerNames,firstDataRow,
            columnOffset,allowMissingNames,ignoreDirtyRows);
        // Raises an error when no data row remains after the header rows.
        if ((rows.size()-layout.firstDataRow) < 1)
            throw SQLState.SQLException("Met an empty table with table header "+ValueConverter.arrayToString(headers, null), 139264);
        AlterTableSpec rowsConverted = new AlterTableSpec();
        // Each distinct mapper is mapped once, keyed by tableIndex. The loop stops as soon as
        // every registered row key has been mapped.
        for (int y = layout.firstDataRow; y < rows.size(); y++) {
            ColumnMapper rowMapper = layout.getMapper(layout.rowIndexes[y]);
            if (!rowsConverted.contains(rowMapper.tableIndex)) {
                rowMapper.mapColumns(layout,mapper,headerNames,trimValues,mergeSpans);
                rowsConverted.put(rowMapper.tableIndex,rowMapper);
                if (rowsConverted.size() == layout.rowKeys.size()) break;
            }
        }
        return layout;
    }
}
