/*
 * Store that keeps the given query resources plus one cached ConnectionInfo, and drops that
 * reference after the inherited release step.
 */
package com.dorlafen.sql;

class CachedResult extends AbstractStore {
    protected transient ConnectionInfo cachedRow = null;

    protected CachedResult(QueryResources q, ConnectionInfo r) {
        this.resources = q;
        this.cachedRow = r;
    }

    protected void releaseResource(int n) {
        super.releaseResource(n);
        this.cachedRow = null;
    }
}
