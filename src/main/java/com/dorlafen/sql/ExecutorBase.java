package com.dorlafen.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of a source's temporary-index manager (StatementExecutor): it is the listener that
 * QueryCompiler.collectIndexColumns tells, for each index it compiles, the table columns the
 * index's key and filter read. The columns are kept per index in attachment until the manager is
 * closed; a null column stands for a function that reads more than the row.
 */
public abstract class ExecutorBase implements IndexListener {

    /** Index -> the columns it reads (a List of Column, null entries included), or null once closed. */
    protected Object attachment = new IdentityHashMap<Object, List<Column>>();

    @SuppressWarnings("unchecked")
    public synchronized void accept(Object source, Column column, Object index) throws SQLException {
        if (attachment == null)
            return;
        Map<Object, List<Column>> columns = (Map<Object, List<Column>>) attachment;
        List<Column> read = columns.get(index);
        if (read == null)
            columns.put(index, read = new ArrayList<Column>());
        if (!read.contains(column))
            read.add(column);
    }
}
