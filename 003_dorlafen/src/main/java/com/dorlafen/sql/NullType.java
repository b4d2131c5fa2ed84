/*
 * Statement of type code 151 whose current value is always null.
 */
package com.dorlafen.sql;

class NullType extends DdlStatement {
    protected NullType() {
        type = 151;
    }

    protected Object currentValue() {
        return null;
    }

}
