package com.dorlafen.global;

/** A key made of an owner and an index; the size does not take part in equality. */
class IndexKey {
    protected IndexKey(CacheKey owner, int index, int size) { this.owner=owner; this.index=index; this.size=size; }
    @Override
	public boolean equals(Object key) {
        // Owner is compared by identity and size is ignored, so keys differing only in size are
        // equal.
        if(key instanceof IndexKey) { IndexKey k=(IndexKey) key; return this.owner == k.owner && this.index == k.index; }
        return false;
    }
    @Override
	public int hashCode() {
        return 31 * System.identityHashCode(owner) + index;
    }
    protected CacheKey owner;
    protected int index;
    protected int size;
}
