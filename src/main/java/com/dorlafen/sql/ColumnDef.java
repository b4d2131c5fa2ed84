package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * The definition of an index (or of one key of CREATE INDEX) under the names the parser, the
 * Access layer and the DDL code give it. It is the engine's index definition (StatementInfo), where
 * its state lives: name (index name), kind (flags: 1 an index, 2 the primary key, 4 a unique index),
 * key expression (user data) and its SQL text (expression), filter (extra) and its text (filter),
 * the descending flag of each key part, and the key length once known.
 */
public class ColumnDef extends StatementInfo {

    /** For a foreign key index: the definition page of the table on the other side. */
    public int referencedTableId;

    /** The position of the key in a composite definition (CREATE INDEX name(n)). */
    public int sortOrder;

    public String remarks;

    public ColumnDef() {
    }

    /** Sets the name: null, a String, bytes, or chars. */
    public void setName(Object name) throws SQLException {
        setIndexName(name);
    }

    /** The name, bytes decoded with the charset. */
    public String getName(String charset) {
        return getIndexName(charset);
    }

    public String getName() {
        return getName((String) null);
    }

    /** The parsed key expression. */
    public Object getExpression() {
        return getUserData();
    }

    public void setExpression(Object expression) {
        setUserData(expression);
    }

    /** The Access layer's name of getFlags (2 unique, 4 primary key, 16/32/64 foreign keys). */
    public int getType() {
        return getFlags();
    }

    public void setType(int type) {
        setFlags(type);
    }

    /** The Access layer's name of getExpression: the key column(s). */
    public Object getColumns() {
        return getUserData();
    }

    public void setColumns(Object columns) {
        setUserData(columns);
    }

    /** The parsed filter condition, or null. */
    public Object getFilter() {
        return getExtra();
    }

    public void setFilter(Object filter) {
        setExtra(filter);
    }

    /**
     * Takes the other definition's name, kind, texts, descending flags, key lengths and remarks; the
     * key expression and filter stay as they are (the descending array is shared).
     */
    public void copyFrom(ColumnDef other) {
        super.copyFrom(other);
        remarks = other.remarks;
    }

    public String toString() {
        return getName() + "(" + expression + ")";
    }
}
