package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ObjectList2;

/**
 * What 004 AbstractTable2 asks of a stored document value's shape.
 */
final class TypeMapper {

    private TypeMapper() {
    }

    /** Whether the node holds a list of values (an array's items) rather than one value. */
    static boolean isList(ObjectList node) {
        return node != null && node.getValue() instanceof ObjectList2;
    }
}
