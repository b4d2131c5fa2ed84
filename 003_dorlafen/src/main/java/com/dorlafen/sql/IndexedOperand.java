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

    public byte[] encode(int index, Object current
            , String op) throws SQLException {
        // Index 0 stands for this operand's own index, so 0 itself is never passed on.
        if (index == 0)
            index = this.index;
        return source.encode(index, current, op);
    }

    public ValueSource resolveExpression(CursorSource core
            , Condition cond
            , Object cm
            , String recordDE
            , Session store
            , String spec) throws SQLException {
        // Column statistics go to the source unchanged; anything else is resolved at this
        // operand's index.
        if (cm instanceof ColumnData) {
            return source.resolveExpression(core, cond, cm, recordDE, store, spec);
        }
        return source.resolveAt(core, index, cond, cm, recordDE, store, spec);
    }

}
