package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ObjectArrayList;

/**
 * What 004 DocumentTable asks of a stored document value's shape.
 */
final class TypeMapper {

    private TypeMapper() {
    }

    /**
     * Whether the node holds several values: a node's content keeps its first value as is and
     * wraps two or more in an ObjectArrayList (json.JsonArray.add).
     */
    static boolean isList(ObjectList node) {
        return node != null && node.getValue() instanceof ObjectArrayList;
    }
}
