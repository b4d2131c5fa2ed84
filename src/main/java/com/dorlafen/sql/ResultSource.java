package com.dorlafen.sql;

import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

/**
 * Row keys of a table held as objects (byte keys or boxed row ids) in an ObjectArrayList, in the
 * order they were found; QueryCompiler calls it ValueBlock. RowSet(ResultSource) turns it into
 * a list of row ids, cursorAt into an ObjectRowSource.
 */
public class ResultSource extends ValueSource {

    public ObjectArrayList rows;

    private transient volatile ArraySlice baseTable;

    /** The list is kept as given, not copied. */
    public ResultSource(String name, ObjectArrayList rows, int type) {
        super(name, type, rows.size());
        this.rows = rows;
    }

    public long size() {
        return rows.size();
    }

    /** A reference per row key. */
    public long estimatedSize() {
        return ((long) rows.size()) << 3;
    }

    protected Object readValue(ByteCursor cursor) {
        return rows.elementAt(cursor.getPosition());
    }

    protected long readLong(ByteCursor cursor) {
        return Encoder.encode(readValue(cursor));
    }

    public AbstractCursorBase cursorAt(int type) {
        return new ObjectRowSource(rows, true, resolveCursorType(this, type));
    }

    /**
     * The row keys as a map from key to position, built on first request. Later changes to rows
     * are not reflected in it.
     */
    public ArraySlice getBaseTable() {
        if (baseTable == null) {
            synchronized (this) {
                if (baseTable == null)
                    baseTable = rows.asSlice();
            }
        }
        return baseTable;
    }

    /** The keys both sources hold, named name; the result keeps a's type. */
    protected static final ResultSource joinSets(String name, ResultSource a, ResultSource b)
            throws SQLException {
        return new ResultSource(name, ObjectArrayList.intersection(a.rows, b.rows), a.type);
    }
}
