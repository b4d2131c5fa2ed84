package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

/**
 * Parse node holding a column definition.
 */
class ColumnSpec extends ParseNode {
    /** Database column to own */
    protected com.dorlafen.sql.ColumnDescriptor descriptor;
    /** Column's name */
    protected String name;
    /** Column's options */
    protected ObjectArrayList options;
    /** Uniqueness flag */
    protected Boolean unique;

    /**
     * Constructor
     *
     * @param descriptor  database column
     * @param name        column name
     * @param options     column options
     * @param unique      uniqueness flag
     */
    protected ColumnSpec(com.dorlafen.sql.ColumnDescriptor descriptor, String name, ObjectArrayList options, Boolean unique) {
        super();

        // Node type 4 marks a column definition.
        this.nodeType = 4;
        this.descriptor = descriptor;
        this.name = name;
        this.options = options;
        this.unique = unique;
    }
}
