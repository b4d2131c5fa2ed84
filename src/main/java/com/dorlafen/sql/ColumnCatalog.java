package com.dorlafen.sql;

import com.dorlafen.storage.Session;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The columns of a table in their order, found by position or by name (AbstractTable.getCatalog;
 * an Access table's column map, AccessTable.getColumnMap). Names are matched without regard to
 * case; a column's name is decoded with the charset it was added with (a file column keeps its
 * stored name as bytes).
 */
public class ColumnCatalog {

    private final ArrayList columns = new ArrayList();
    /** Upper-cased name to column. */
    private final HashMap byName = new HashMap();

    public ColumnCatalog() {
    }

    public void ensureCapacity(int count) {
        columns.ensureCapacity(count);
    }

    private static String keyOf(String name) {
        return name == null ? null : name.toUpperCase();
    }

    private static String nameOf(ColumnDescriptor column, String charset) {
        return column instanceof Column2 ? ((Column2) column).getColumnName(charset)
                : column instanceof Column ? ((Column) column).getDisplayName(charset) : column.getName();
    }

    /** Appends column under its name (decoded with charset); a column of the same name is replaced in the name lookup. */
    public synchronized void add(ColumnDescriptor column, String charset) {
        columns.add(column);
        byName.put(keyOf(nameOf(column, charset)), column);
    }

    /** Appends each of columns (ColumnDescriptor objects) in order. */
    public synchronized void addAll(Object[] columns, String charset) {
        if (columns == null)
            return;
        for (int i = 0; i < columns.length; i++)
            add((ColumnDescriptor) columns[i], charset);
    }

    /** Makes columns the catalog's whole content, in order (a file table's load: DbfTable, TextTable2). */
    public synchronized void setColumns(Object[] columns, String charset) {
        clear();
        addAll(columns, charset);
    }

    /** The column named name, or null. scope (the cursor's session) does not change the match. */
    public synchronized Column find(String name, Session scope) {
        return name == null ? null : (Column) byName.get(keyOf(name));
    }

    /** The column at position (0-based); the engine's columns are Columns. */
    public synchronized Column get(int position) {
        return (Column) columns.get(position);
    }

    /** The position of column (the same object), or -1. */
    public synchronized int indexOf(ColumnDescriptor column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i) == column)
                return i;
        }
        return -1;
    }

    /** The column is now known by its new name (column.getName()) instead of oldName. */
    public synchronized void rename(String oldName, ColumnDescriptor column) {
        Object old = byName.get(keyOf(oldName));
        if (old == column)
            byName.remove(keyOf(oldName));
        byName.put(keyOf(column.getName()), column);
    }

    /** The same as rename: the column stood under oldName. */
    public void put(String oldName, ColumnDescriptor column) {
        rename(oldName, column);
    }

    public synchronized int size() {
        return columns.size();
    }

    public synchronized void clear() {
        columns.clear();
        byName.clear();
    }
}
