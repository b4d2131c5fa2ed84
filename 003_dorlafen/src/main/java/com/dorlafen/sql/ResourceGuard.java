/*
 * Ties a ResourceHolder to this object: construction makes the holder release everything it holds,
 * and release passes the flags on once (finalize uses -1), then drops the holder so that later
 * calls do nothing.
 */
package com.dorlafen.sql;

abstract class ResourceGuard {
    protected transient ResourceHolder owner = null;

    protected ResourceGuard(ResourceHolder owner) {
        this.owner = owner;
        if (owner != null) owner.releaseAll();
    }

    protected void finalize() {
        release(-1);
    }

    protected void release(int flags) {
        if (owner != null) {
            owner.release(flags);
            owner = null;
        }
    }
}
