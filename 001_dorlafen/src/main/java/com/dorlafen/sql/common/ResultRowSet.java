/*
 * Serves an in-memory result set over a list of Object[] rows and column descriptors, using the
 * cursor fields inherited from AbstractResultSet. moveCursor shifts rowIndex by a step and sets
 * currentRow, and on leaving the range it parks the cursor before the first or after the last row.
 * Custom serialization writes the type, the cursor name, the columns and every row padded or cut
 * to the column count, and readObject reads that same layout back. close drops all references, so
 * a later cursor move relies on checkOpen.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultRowSet extends AbstractResultSet implements Serializable
{
    private AbstractValueList rows = null;
    private String cursorName = null;

    private static final long SERIAL_VERSION = 2L;




    public void setStatement(Statement statement)
    {
        
        this.statement = statement;
        
    }

    /**
     * The argument is ignored, and the count of held rows is returned; getFetchSize returns the
     * same count.
     */
    public int countRows(boolean rows) throws SQLException
    {
        return this.rows.size();
    }

    public int getFetchSize() throws SQLException
    {
        return rows.size();
    }

    public String getCursorName2()
    {
        return cursorName;
    }

    public ResultRowSet(ColumnDescriptor2[] columns, AbstractValueList rows, String cursorName)
    {
        this.columns = columns;
        this.columnList = columns;
        this.rows = rows;
        this.cursorName = cursorName;
        // -1 places the cursor before the first row, and the name index is built from the given
        // columns.
        rowIndex = -1;
        columnIndex = ColumnDescriptor2.buildNameIndex(columns);
    }

    public Object clone()
    {
        // The copy shares the columns array and the row list, starts before the first row, and
        // does not get the statement set through setStatement.
        ResultRowSet result = new ResultRowSet(columns, rows, cursorName);
        result.columnIndex = columnIndex;
        return result;
    }

    public void close() throws SQLException
    {
        closed = true;

        columnList = null;
        rows = null;
        columns = null;
        columnIndex = null;
        warnings = null;
    }

    protected void moveBeforeFirst() throws SQLException
    {
        rowIndex = -1;
        currentRow = null;
    }

    protected void moveAfterLast() throws SQLException
    {
        // rowIndex equal to the row count places the cursor after the last row, and currentRow is
        // cleared.
        rowIndex = rows.size();
        currentRow = null;
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException
    {
        try
        {
            // A scroll-sensitive type is written as scroll-insensitive; other types are written
            // unchanged.
            switch (getType())
            {
            case ResultSet.TYPE_SCROLL_SENSITIVE:
                out.writeInt(ResultSet.TYPE_SCROLL_INSENSITIVE);
                break;
            default:
                out.writeInt(getType());
                break;
            }
            out.writeObject(getCursorName2());
            int columnCount = columns == null ? 0 : columns.length;
            out.writeInt(columnCount);
            for (int i = 0; i < columnCount; i++)
            {
                out.writeObject(columns[i]);
            }
            int rowCount = rows == null ? 0 : rows.size();
            out.writeInt(rowCount);
            for (int r = 0; r < rowCount; r++)
            {
                Object[] oo = (Object[]) rows.get(r);
                // Each row is written as exactly columnCount objects, which readObject relies on.
                // A null row becomes all nulls, a short row is padded (3 columns with row {a}
                // write a, null, null), and a long row is cut.
                if (oo == null)
                {
                    for (int c = 0; c < columnCount; c++)
                    {
                        out.writeObject(null);
                    }
                }
                else if (oo.length < columnCount)
                {
                    for (int c = 0; c < oo.length; c++)
                    {
                        out.writeObject(oo[c]);
                    }
                    for (int c = oo.length; c < columnCount; c++)
                    {
                        out.writeObject(null);
                    }
                }
                else
                {
                    for (int c = 0; c < columnCount; c++)
                    {
                        out.writeObject(oo[c]);
                    }
                }
            }
        }
        catch (NullPointerException e)
        {
            // Only the message is kept when a NullPointerException or SQLException is rethrown as
            // IOException.
            throw new IOException(e.getMessage());
        }
        catch (SQLException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The stored type must still be read to consume its int from the stream, even though the
        // next line replaces it.
        setType(in.readInt());
        setType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        cursorName = (String) in.readObject();
        int columnCount = in.readInt();
        columnList = columns = new ColumnDescriptor2[columnCount];
        for (int i = 0; i < columnCount; i++)
        {
            columns[i] = (ColumnDescriptor2) in.readObject();
        }
        int rowCount = in.readInt();
        rows = new ObjectArrayList(rowCount);
        for (int r = 0; r < rowCount; r++)
        {
            Object[] oo = new Object[columnCount];
            for (int c = 0; c < columnCount; c++)
            {
                oo[c] = in.readObject();
            }
            rows.add(oo);
        }
        // After reading, the fetch size is set to 1000, the cursor is placed before the first row
        // and the name index is rebuilt.
        fetchSize = 1000;
        rowIndex = -1;
        columnIndex = ColumnDescriptor2.buildNameIndex(columns);
    }

    /**
     * Example: with 3 rows, rowIndex 2 and step 1 gives 3, so the cursor moves after the last row
     * and the result is false; step -5 from 2 gives -3, which resets rowIndex to -1.
     */
    protected synchronized boolean moveCursor(int step) throws SQLException
    {
        checkOpen();
        rowIndex += step;
        if (rowIndex < 0 || rowIndex >= rows.size())
        {
            if (rowIndex < 0)
            {
                moveBeforeFirst();
            }
            else
            {
                moveAfterLast();
            }
            return false;
        }
        currentRow = (Object[]) rows.get(rowIndex);
        return true;
    }

}
