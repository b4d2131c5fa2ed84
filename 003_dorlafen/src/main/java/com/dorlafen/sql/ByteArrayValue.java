/*
 * Row holder whose current row is a byte array: setAt decodes a row id with RowCodec.fromRowId,
 * and setRowValue, the shared path, encodes that row info into data and keeps value in rowRef.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public class ByteArrayValue extends AbstractTableRow {

    public transient byte[] data;

    public Object getCurrentRow() {
        return data;
    }

    public ByteArrayValue(AbstractTableCursor table) {
        super(table);
    }

    public void setAt(long rowId, Object value) 
            throws SQLException {
        setRowValue(RowCodec.fromRowId(rowId),value);
    }
    
    public void setRowValue(Object rowInfo, Object value) {
        data = RowCodec.toBytes(rowInfo);
        rowRef = value;
    }
}
