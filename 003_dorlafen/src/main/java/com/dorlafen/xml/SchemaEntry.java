/*
 * Pairs an integer type code with a list of values, which are given together to the constructor.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

public class SchemaEntry {

    protected int typeCode;
    protected ObjectArrayList value;

    public SchemaEntry(int typeCode, ObjectArrayList value) {
        this.typeCode = typeCode;
        this.value = value;
    }
}
