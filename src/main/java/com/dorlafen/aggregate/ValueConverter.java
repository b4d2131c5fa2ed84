package com.dorlafen.aggregate;

/**
 * global.ValueConverter under the package name the aggregate functions use for it.
 */
public class ValueConverter extends com.dorlafen.global.ValueConverter {

    protected ValueConverter() {
    }
}
