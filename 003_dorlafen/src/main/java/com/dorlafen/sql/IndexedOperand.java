/*
 * Wraps a DbfFile with a fixed index and name, and hands value type, encoding and expression
 * resolution to that file.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.Session;

import java.sql.SQLException;

public class IndexedOperand implements Searchable {
    private DbfFile source;

    public int index;
    private String name;

    public int getValueType() {
        return source.getValueType();
    }

    public String getName() {
        return name;
    }

    protected IndexedOperand(DbfFile source, int free, String name) {
        this.source = source;
        index = free;
        this.name = name;
    }

    public byte[] encode(int index, Object value
            , String charset) throws SQLException {
        // An index of 0 means this operand's own index, so encode(0, …) on an operand built with 3
        // passes 3.
        if (index == 0)
            index = this.index;
        return source.encode(index, value, charset);
    }

    public ValueSource resolveExpression(CursorSource core
            , Condition condition
            , Object entry
            , String name
            , Session session
            , String query) throws SQLException {
        // ColumnData entries use the file's general resolution; any other entry is resolved at
        // this operand's index.
        if (entry instanceof ColumnData) {
            return source.resolveExpression(core, condition, entry, name, session, query);
        }
        return source.resolveAt(core, index, condition, entry, name, session, query);
    }

}
