package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

/**
 * A CLONE/COPY DATABASE|TABLE statement (types 9-12) in the form QueryCompiler.cloneRows and
 * cloneRowsByColumns take second: the origin is checked first (it must exist; with IF EXISTS a
 * missing one does nothing), then the copy is made. catalog is the origin, targetCatalog the
 * copy, returning the IF EXISTS flag (null without it). The parser builds the other form,
 * SourceDescriptor (the copy named first).
 */
class ValueRef extends ResultBase {

    protected final QualifiedName catalog;

    protected final QualifiedName targetCatalog;

    protected final Boolean returning;

    protected ValueRef(int type, Boolean ifExists, QualifiedName origin, QualifiedName target) {
        super(type, ifExists, origin);
        this.catalog = origin;
        this.targetCatalog = target;
        this.returning = ifExists;
    }
}
