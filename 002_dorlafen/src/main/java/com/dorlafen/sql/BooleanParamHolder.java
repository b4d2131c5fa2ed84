/*
 * Parse node with node type 80 holding a source column spec and a Boolean nullable flag.
 */
package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnSpec;

/**
 * Boolean parameter placeholder.
 */
class BooleanParamHolder extends ParseNode {
    protected ColumnSpec source;

    protected Boolean nullable;

    protected BooleanParamHolder(ColumnSpec source, Boolean stub) {
        nodeType = 80;
        this.source = source;
        this.nullable = stub;
    }
}
