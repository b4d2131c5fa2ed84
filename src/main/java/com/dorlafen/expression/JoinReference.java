package com.dorlafen.expression;

/**
 * A value a CONNECT BY walk keeps up to date as it descends (ChangeEntry.ref: the current depth,
 * set by QueryCompiler.walkConnectBy before each level).
 */
public interface JoinReference {

    void setValue(Object value);
}
