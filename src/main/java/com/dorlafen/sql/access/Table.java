package com.dorlafen.sql.access;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The rows of a system table (MSysObjects, MSysQueries, MSysRelationships, ...) read into memory.
 * Columns are named without regard to case. A cell matches a looked-up value when both are
 * numbers of the same value, or when their texts are equal without regard to case, so "1" finds
 * the number 1.
 */
class Table {

    private final String[] names;

    private final ArrayList rows = new ArrayList();

    Table(String[] names) {
        this.names = names;
    }

    void addRow(Object[] values) {
        rows.add(values);
    }

    int size() {
        return rows.size();
    }

    private int column(String name) throws SQLException {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name))
                return i;
        }
        throw SQLState.SQLException("Failed to find column " + name + " in a system table.", 139264);
    }

    Object get(int row, String name) throws SQLException {
        return ((Object[]) rows.get(row))[column(name)];
    }

    /** The cell as text; text read as characters is turned into a String. */
    String getString(int row, String name) throws SQLException {
        Object v = get(row, name);
        if (v == null)
            return null;
        return v instanceof char[] ? new String((char[]) v) : v.toString();
    }

    /** The cell as a number; a NULL cell gives 0. */
    int getInt(int row, String name) throws SQLException {
        Object v = get(row, name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    short getShort(int row, String name) throws SQLException {
        return (short) getInt(row, name);
    }

    private static boolean matches(Object cell, Object value) {
        if (cell == null || value == null)
            return cell == value;
        if (cell instanceof char[])
            cell = new String((char[]) cell);
        if (cell instanceof Number && value instanceof Number)
            return ((Number) cell).longValue() == ((Number) value).longValue();
        return cell.toString().equalsIgnoreCase(value.toString());
    }

    /** The rows whose cell in column name matches value, in table order. */
    int[] findRows(String name, Object value) throws SQLException {
        int col = column(name);
        int[] found = new int[rows.size()];
        int n = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (matches(((Object[]) rows.get(i))[col], value))
                found[n++] = i;
        }
        int[] result = new int[n];
        System.arraycopy(found, 0, result, 0, n);
        return result;
    }

    /** The first row whose cell in column name matches value, or -1. */
    int findFirst(String name, Object value) throws SQLException {
        int col = column(name);
        for (int i = 0; i < rows.size(); i++) {
            if (matches(((Object[]) rows.get(i))[col], value))
                return i;
        }
        return -1;
    }

    /** The first row matching in both columns, or -1. */
    int findRow(String name1, Object value1, String name2, Object value2) throws SQLException {
        int c1 = column(name1);
        int c2 = column(name2);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.get(i);
            if (matches(row[c1], value1) && matches(row[c2], value2))
                return i;
        }
        return -1;
    }
}
