package com.dorlafen.sql;

/**
 * A text made only of comments (type 164); its text is the statement's own (objectName).
 */
class ExprList extends DdlStatement {

    protected ExprList() {
        this.type = 164;
    }

    /**
     * The value of this statement is its text.
     */
    protected Object currentValue() {
        return objectName;
    }
}
