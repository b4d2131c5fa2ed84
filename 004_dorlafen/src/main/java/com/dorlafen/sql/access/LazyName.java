package com.dorlafen.sql.access;

/**
 * Holds the parts of a name and caches its text form.
 * 
 */
class LazyName
{
    /**
     * The source name of this compounded name.
     */
    String tableName;

    /**
     * The alias name of this compounded name.
     */
    String condition;

    /**
     * The name composed of parts of catalog, schema, and table.
     */
    String name;

    /**
     * This cached text saves the value of toString for this object.
     */
    String sql;

    public String toString()
    {
        // Object.toString is computed once and reused. It does not depend on sourceName, alias or
        // name, so changing them leaves the text unchanged.
        if (sql == null) {
            sql = super.toString();
        }

        return sql;
    }
}
