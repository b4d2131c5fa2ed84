package com.dorlafen.sql;

import java.util.Properties;

public class NameIndexMap implements ExpressionList {
    com.dorlafen.global.ArraySlice names = new com.dorlafen.global.ArraySlice(10, true);

    public String getName(int index) {
        return (String) names.get(index);
    }

    public int indexOf(String name) {
        return names.find(name);
    }

    /**
     * Starts from a clone of the source's names, so later puts do not change the source map.
     */
    public NameIndexMap(NameIndexMap source) {
        names = (com.dorlafen.global.ArraySlice) source.names.clone();
    }

    public NameIndexMap(String[] colNames, int[] indexes) {
        for (int i = 0; i < colNames.length; i++)
            names.put(colNames[i], indexes[i]);
    }

    /**
     * Returns this unchanged when the property is absent or already equals the index's name,
     * ignoring case.
     */
    public NameIndexMap withProperty(Properties props, String prop,
                                     int index, NameIndexMap old) {
        NameIndexMap map = this;
        String val = props.getProperty(prop);
        if (val != null &&
                !val.equalsIgnoreCase((String) names.get(index))) {
            // Copies only while the map is still the shared old one. old is never modified, and
            // later calls on the copy update it in place.
            if (map == old) map = new NameIndexMap(map);
            map.names.put(val, index);
        }
        return map;
    }

    /**
     * The code of a name, DBFIndex's lookup of an index suffix: Integer.MIN_VALUE when the name
     * (or null) is not in the map, the value DBFIndex.createIndex treats as "no type".
     */
    public int getCode(String name) {
        int code = name == null ? -1 : indexOf(name);
        return code == -1 ? Integer.MIN_VALUE : code;
    }

    /** The name of a code (DbfTable's name for getName), e.g. the file extension of an index type. */
    public String extensionOf(int index) {
        return getName(index);
    }

    /** DBFIndex's name for withProperty. */
    public NameIndexMap withOverride(Properties props, String prop, int index, NameIndexMap old) {
        return withProperty(props, prop, index, old);
    }

    /**
     * An empty map, as a DBF table starts its name index (then put("RECNO()", -2) and so on).
     */
    public NameIndexMap() {
    }

    /** Maps name to index; returns the index the name had before, or -1. */
    public int put(Object name, int index) {
        return names.put(name, index);
    }

    /**
     * Objects put under a name or other key (an Access table's indexes, each under itself,
     * ConstrainedTable.beforeAlter), by position; null while there are none.
     */
    private java.util.ArrayList values;

    /**
     * Maps name to the next position of the objects and keeps value there, so that get(position)
     * gives value. Returns the position.
     */
    public int put(Object name, Object value) {
        if (values == null)
            values = new java.util.ArrayList();
        values.add(value);
        names.put(name, values.size() - 1);
        return values.size() - 1;
    }

    /** The object put at index, else the name (key) that maps to index, or null. */
    public Object get(int index) {
        if (values != null && index >= 0 && index < values.size())
            return values.get(index);
        return names.get(index);
    }

    public int size() {
        return names.size();
    }

    /**
     * AbstractTable's lookup of an index by its expression: the position, or -1 (its
     * INDEX_NONE: no index, scan the rows) when the name is not in the map.
     */
    public int find(String name) {
        int index = indexOf(name);
        return index == Integer.MIN_VALUE ? -1 : index;
    }

    public void clear() {
        names.clear();
        values = null;
    }
}
