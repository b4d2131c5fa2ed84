package com.dorlafen.global;

/**
 * An implementation of the Cache abstraction that associates a hit count with each entry. When
 * the cache is full, it removes entries with low hit count.
 */
public class HitCountCache extends BaseCache {

    /** The maximum number of entries for the cache. */
    int capacity;

    /** The total of hit count numbers for all entries. */
    private int weight=0;

    /**
     * Create a new cache with a given maximum capacity. When the cache is full, we remove
     * entries with low hit count.
     *
     * @param initialCapacity the initial hash table capacity
     * @param maxCapacity the maximum number of entries
     */
    public HitCountCache(int initialCapacity, int maxCapacity) {
        super(initialCapacity);
        // Capacity is never below 100, e.g. a requested 20 becomes 100.
        this.capacity = maxCapacity < 100 ? 100 : maxCapacity;
    }

    /**
     * Get a value from the cache.
     *
     * @param key the key
     * @return the value, or null if not in the cache
     */
    public synchronized Object get(long key) {
        for(CacheEntry e=buckets[bucketIndex(key)]; e != null; e = e.next) {
            if(e.key == key) {
                ((CountedEntry)e).hits++;
                // Each hit raises both the entry's count and the total, keeping weight the sum of
                // all hits.
                weight++;
                return e.value;
            }
        }
        return null;
    }

    /**
     * Add a value to the cache.
     *
     * @param key the key
     * @param value the value
     * @return the old value, or null is no value was stored for this key
     */
    public synchronized Object put(long key, Object value) {
        // check size
        if(this.size() > this.capacity) {
            // clear everything when hits are few, else drop the rarely hit entries
            if(weight < capacity) this.clear();
            else evictLowHits(weight/capacity);
        }
        // The size check runs before the lookup, so even replacing an existing key can clear or
        // evict first.
        int index=bucketIndex(key);
        for(CacheEntry e=buckets[index]; e != null; e = e.next) {
            if(e.key == key) {
                Object old=e.value;
                // Replacing a value keeps the entry's hit count.
                e.value = value;
                return old;
            }
        }
        // Rehashing happens only when a new entry is added.
        if(count >= threshold) {
            rehash();
            index=bucketIndex(key);
        }

        CountedEntry e=new CountedEntry(key, value, buckets[index]);
        buckets[index] = e;
        count++;

        return null;
    }

    public synchronized Object remove(long key) {
        if(count > 0) {
            int idx=bucketIndex(key);
            CacheEntry old=buckets[idx];

            for(CacheEntry e,p=null; (e=old) != null; old = old.next, p = e) {
                if(e.key == key) {
                    if(p != null) p.next = old.next;
                    else buckets[idx] = old.next;

                    count--;

                    Object value=old.value;
                    old.value = null;
                    // Subtracting the removed entry's hits keeps weight equal to the sum of the
                    // remaining hits.
                    weight -= ((CountedEntry) old).hits;
                    return value;
                }
            }
        }

        return null;
    }

    /** Remove all entries from the cache. */
    public synchronized void clear() {
        super.clear();
        // Weight must be reset with the entries, or later evictions would divide a stale total.
        this.weight = 0;
    }

    /**
     * Remove entries from the cache with low hit count.
     */
    private void evictLowHits(int factor) {
        // Runs inside the synchronized put. E.g. weight 500 and capacity 100 give factor 5:
        // entries with 5 or fewer hits go, the rest lose 5.
        for(int idx=0; idx < buckets.length; ++idx) {
            CacheEntry old=buckets[idx];
            CacheEntry new_head=null;
            CacheEntry last_new=null;
            for(CacheEntry e; (e=old) != null; old = old.next) {
                CountedEntry ce=(CountedEntry) e;
                // Survivors are aged by the same factor, so old hits fade and weight stays the sum
                // of hits.
                if(ce.hits <= factor) {
                    // remove this one
                    if(last_new == null) buckets[idx] = old.next;
                    else last_new.next = old.next;
                    count--;
                    weight -= ce.hits;
                } else {
                    // keep this one
                    { ce.hits -= factor; weight -= factor; }
                    // Kept entries are relinked in their original order, and the first one kept
                    // becomes the bucket head.
                    if(new_head == null) {
                        last_new = new_head = e;
                        buckets[idx] = new_head;
                    } else {
                        last_new.next = e;
                        last_new = e;
                    }
                }
            }
        }
    }
}
