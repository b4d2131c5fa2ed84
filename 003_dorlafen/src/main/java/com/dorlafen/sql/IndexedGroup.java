package com.dorlafen.sql;

/**
 * Plan node that also carries an index value.
 */
class IndexedGroup extends PlanNode2 {
    protected int index;

    protected IndexedGroup(ResourceHolder context, int index) {
        super(context);
        this.index = index;
    }
}
