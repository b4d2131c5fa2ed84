package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

/**
 * A sub-query of a statement: its SELECT, and the sub-queries nested in it.
 */
public class SubQuery {

    /** The sub-query's statement. */
    protected DdlStatement statement;

    /** The sub-queries nested in this one, or null. */
    public SubQuery[] origin;

    public SubQuery(DdlStatement statement) {
        this.statement = statement;
    }

    /** The sub-queries of one nesting level, in order, or null for none. */
    public static SubQuery[] of(ObjectArrayList list) {
        if (list == null || list.size() == 0)
            return null;
        SubQuery[] items = new SubQuery[list.size()];
        list.fillArray(items);
        return items;
    }

    /** The sub-queries already known, followed by those of the list. */
    public static SubQuery[] merge(SubQuery[] known, ObjectArrayList list) {
        SubQuery[] more = of(list);
        if (known == null)
            return more;
        if (more == null)
            return known;
        SubQuery[] all = new SubQuery[known.length + more.length];
        System.arraycopy(known, 0, all, 0, known.length);
        System.arraycopy(more, 0, all, known.length, more.length);
        return all;
    }

    /** Adds the rows describing the sub-query's statement (EXPLAIN). */
    protected void writeTo(ObjectArrayList rows) {
        statement.writeTo(rows);
    }
}
