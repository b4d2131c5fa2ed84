package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

/**
 * A statement on one named object: DROP/PACK/TRUNCATE/FLUSH of a table, view, sequence or
 * database (type = the statement code of DdlStatement.statementKeyword), and the base of the
 * statements that add to it (CLONE/COPY, CREATE DATABASE, CREATE TABLE/INDEX). ifExists holds
 * the IF [NOT] EXISTS flag of the text (null when absent).
 */
class ResultBase extends DdlStatement {
    protected Boolean ifExists;
    protected QualifiedName name;

    protected ResultBase(int type, Boolean ifExists, QualifiedName name) {
        this.type = type;
        this.ifExists = ifExists;
        this.name = name;
    }

    /**
     * The value of this statement is the object it names.
     */
    protected Object currentValue() {
        return name;
    }

    /** The kind of the named object (TABLE, VIEW, SEQUENCE, DATABASE ...). */
    protected String getName() {
        return objectKind();
    }
}
