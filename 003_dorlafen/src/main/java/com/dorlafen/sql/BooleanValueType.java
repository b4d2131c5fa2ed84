/*
 * A BooleanOption whose constructor always hands the parent the fixed first argument 7.
 */
package com.dorlafen.sql;

class BooleanValueType extends BooleanOption {

    protected BooleanValueType(Boolean key, String name) {
        super(7, key, name);
    }
}
