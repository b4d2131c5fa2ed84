/*
 * A named value with code 156 and an alias that holds a table state and, if a list was given, an
 * array of child states copied from it; getChildCount returns 0 when no list was given.
 */
package com.dorlafen.sql;

class ParameterDescriptor extends NamedValue {
    com.dorlafen.aggregate.ConnectionState table;
    com.dorlafen.aggregate.ConnectionState[] children;

    protected ParameterDescriptor(com.dorlafen.aggregate.ConnectionState table, String alias, com.dorlafen.global.ObjectArrayList children) {
        super(156, alias);
        this.table = table;
        if (children != null) {
            this.children = new com.dorlafen.aggregate.ConnectionState[children.size()];
            children.fillArray(this.children);
        }
    }

    protected int getChildCount() {
        return children == null ? 0 : children.length;
    }
}
