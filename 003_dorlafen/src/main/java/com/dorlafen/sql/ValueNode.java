/*
 * Turns the target into a list with ArrayUtils.toList and code 1042, and passes 72 and the catalog
 * name to ObjectValue.
 */
package com.dorlafen.sql;

class ValueNode extends ObjectValue {
    protected com.dorlafen.global.ObjectArrayList target;

    protected ValueNode(com.dorlafen.connection.QualifiedName catalog, Object target) {
        super(72, catalog);
        this.target = com.dorlafen.aggregate.ArrayUtils.toList(target, 1042);
    }


}
