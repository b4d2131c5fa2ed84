/*
 * A SelectPlan that also carries an integer index fixed when it is constructed.
 */
package com.dorlafen.sql;

class IndexedGroup extends SelectPlan {
    protected int index;

    protected IndexedGroup(ResourceHolder context, int index) {
        super(context);
        this.index = index;
    }
}
