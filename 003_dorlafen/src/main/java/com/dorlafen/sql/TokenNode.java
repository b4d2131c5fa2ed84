/*
 * A statement node of type 142 that holds a TransactionOptions and returns it as its current
 * value.
 */
package com.dorlafen.sql;

class TokenNode extends DdlStatement {
    TransactionOptions token;

    protected final Object currentValue() {
        return token;
    }

    protected TokenNode(TransactionOptions token) {
        this.type = 142;
        this.token = token;
    }
}
