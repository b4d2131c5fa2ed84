package com.dorlafen.global;

/**
 * A value that carries its own JDBC type code, so JdbcTypes need not classify it by its Java
 * class.
 */
public interface TypedValue {

    int getJdbcType();
}
