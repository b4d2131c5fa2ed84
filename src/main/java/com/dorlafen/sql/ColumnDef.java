package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

/**
 * The definition of an index (or of one key of CREATE INDEX): its name, kind, key expression and
 * its text, filter (FOR/WHERE) and its text, the descending flag of each key part, and the key
 * length once known.
 */
public class ColumnDef {

    /** The name: a String, or the bytes of a name read from an index file. */
    private Object name;

    /** 1 an index, 2 the primary key, 4 a unique index. */
    private int flags;

    /** The key expression and its SQL text. */
    private Object expression;

    public String sqlDefinition;

    /** For a foreign key index: the definition page of the table on the other side. */
    public int referencedTableId;

    /** The filter condition and its SQL text, or null. */
    private Object filter;

    public String filterText;

    /** Whether each key part sorts descending. */
    public boolean[] descending;

    /** The position of the key in a composite definition (CREATE INDEX name(n)). */
    public int sortOrder;

    /** The length of the key in bytes. */
    public int keyLength;

    public String remarks;

    public ColumnDef() {
    }

    /** Sets the name: null, a String, bytes, or chars. */
    public void setName(Object name) throws SQLException {
        if (name == null || name instanceof String || name instanceof byte[]) {
            this.name = name;
        } else if (name instanceof char[]) {
            this.name = ValueConverter.fromChars((char[]) name);
        } else {
            throw SQLState.SQLException("Inner error: unexpected index name object type "
                    + name.getClass().getName(), 139264);
        }
    }

    /** The name, bytes decoded with the charset. */
    public String getName(String charset) {
        return name instanceof byte[] ? StringUtils.decode((byte[]) name, charset) : (String) name;
    }

    public String getName() {
        return getName((String) null);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Object getExpression() {
        return expression;
    }

    public void setExpression(Object expression) {
        this.expression = expression;
    }

    /** The Access layer's name of getFlags (2 unique, 4 primary key, 16/32/64 foreign keys). */
    public int getType() {
        return flags;
    }

    public void setType(int type) {
        this.flags = type;
    }

    /** The Access layer's name of getExpression: the key column(s). */
    public Object getColumns() {
        return expression;
    }

    public void setColumns(Object columns) {
        this.expression = columns;
    }

    public Object getFilter() {
        return filter;
    }

    public void setFilter(Object filter) {
        this.filter = filter;
    }

    /**
     * Takes the other definition's name, kind, texts, descending flags and key length; the key
     * expression and filter stay as they are (the descending array is shared).
     */
    public void copyFrom(ColumnDef other) {
        name = other.name;
        flags = other.flags;
        sqlDefinition = other.sqlDefinition;
        filterText = other.filterText;
        descending = other.descending;
        keyLength = other.keyLength;
        remarks = other.remarks;
    }

    public String toString() {
        return getName() + "(" + sqlDefinition + ")";
    }
}
