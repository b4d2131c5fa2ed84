package com.dorlafen.sql;

import com.dorlafen.config.Configuration;
import com.dorlafen.expression.ColumnNameUtils;
import com.dorlafen.expr.Expression;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ValueConverter;

/**
 * <p>Title: </p>
 * <p>Description: A column info with a parent column, whose source is generally a table.</p>
 */

public class ColumnRef extends ColumnInfo {
    /**
     * Source column this column refers to.
     */
    private transient Column target;

    public Column getTarget() {
        return target;
    }

    int getPosition() {
        return getOrdinal();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Public constructor with everything the user might set.
     *
     * @param ctx      The context passed on to ColumnInfo.
     * @param fq       The source column's collection identifier.
     * @param ordinal  The column's ordinal position.
     * @param columnName The name of this column.
     * @param target   The source column this column is based off of.
     * @param alias    Passed on to ColumnInfo as the alias.
     */
    public ColumnRef(NamedTarget ctx, QualifiedName fq, int ordinal,
                     String columnName, Column target, String alias) {
        // The same target goes to the superclass and is also kept here.
        super(ctx, fq, ordinal, columnName, target, alias);

        // Set up our source column.
        this.target = target;
    }

    public void assign(Column target) {
        super.assign(target);

        // Copying another ColumnRef takes over its target; for any other column the current target
        // stays.
        if (target instanceof ColumnRef)
            this.target = ((ColumnRef) target).target;
    }

    //*****************************************************************************
    //
    // METHODS OVERLOADING SUPERCLASS
    //
    //*****************************************************************************

    public boolean equals(Object other) {

        if (super.equals(other))
            return true;
        else if (this instanceof ColumnRef) {
            // Compare the source column, unless the other object is an
            // expression or a column reference.
            Column srcObj = getTarget();
            // Expressions and other column references never match through the target; any other
            // object is compared with the target.
            return !((other instanceof Expression) ||
                    (other instanceof ColumnRef)) && srcObj.equals(other);
        } else if (other instanceof ColumnRef)
            return equals(((ColumnRef) other).getTarget());
        else if (this instanceof Expression)
            return false;
        else
            return false;
    }

    public static int indexOfColumn(Column[] columns, Column value) {
        // Matching is by ordinal. Entries and value that are ColumnRefs are compared by their
        // target's ordinal.
        Column col = value instanceof ColumnRef ? ((ColumnRef) value).getTarget() : value;
        return indexOfPosition(columns, col.getOrdinal());
    }

    public static int indexOfPosition(Column[] columns, int position) {
        for (int i = 0; i < columns.length; i++) {
            Column column = columns[i];

            if (column instanceof ColumnRef)
                column = ((ColumnRef) column).getTarget();

            if (column.getOrdinal() == position)
                return i;
        }

        // -1 when no column has that position.
        return -1;
    }

    /**
     * @param columns
     * @param value
     * @return find the last appearence of value in columns.
     */
    public static int lastIndexOfColumn(Column[] columns, Column value) {
        Column col = value instanceof ColumnRef ? ((ColumnRef) value).getTarget() : value;
        return lastIndexOfPosition(columns, col.getOrdinal());
    }

    public static int lastIndexOfPosition(Column[] columns, int position) {
        // Scans backwards so the last match wins when several columns share a position.
        for (int i = columns.length - 1; i >= 0; i--) {
            Column column = columns[i];

            if (column instanceof ColumnRef)
                column = ((ColumnRef) column).getTarget();

            if (column.getOrdinal() == position)
                return i;
        }

        return -1;
    }

    /** The table column this one stands for (same as getTarget). */
    public Column getColumn() {
        return target;
    }

    /** The source column (same as getTarget). */
    public Column getSourceColumn() {
        return target;
    }

    /** Same as indexOfColumn(Column[], Column). */
    public static int indexOf(Column[] columns, Column value) {
        return indexOfColumn(columns, value);
    }

    /** Same as indexOfPosition(Column[], int). */
    public static int indexOfColumn(Column[] columns, int position) {
        return indexOfPosition(columns, position);
    }

    //*****************************************************************************
    //
    // UTILITIES
    //
    //*****************************************************************************

    /**
     * Get the decoded hyphenInColumName setting, or null when it is unset or
     * "null".
     */
    public static String getHyphenColumnName(Configuration config) {
        String val = config.getProperty("hyphenInColumName");
        // Both a missing property and the text "null" in any case mean no setting.
        if (val != null && !val.equalsIgnoreCase("null")) {
            return ValueConverter.fromChars(ByteCodec.unescape(val.toCharArray()));
        }

        return null;
    }

    /**
     * Process the column name using the hyphen setting of the configuration.
     */
    public static String resolveColumnName(String column, Configuration config) {
        // The setting is read from the configuration on every call.
        return ColumnNameUtils.normalize(column, getHyphenColumnName(config));
    }
}
