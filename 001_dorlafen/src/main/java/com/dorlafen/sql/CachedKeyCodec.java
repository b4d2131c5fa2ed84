package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Key format with an optional cache of nodes by block.
 */
public abstract class CachedKeyCodec extends IndexDefinition {


    private com.dorlafen.global.LruCache cache;



    private static final int DEFAULT_CACHE_SIZE = 400;



    protected CachedKeyCodec(boolean cache) {

        // Without a cache every lookup misses and put and remove do nothing.
        if (cache)
            this.cache = new com.dorlafen.global.LruCache(553, DEFAULT_CACHE_SIZE);

    }


    public abstract byte[] readBytes(Object value, int type, String tableName) throws SQLException;

    /**
     * @return the intrinsic block size
     */
    protected abstract int getBlockSize();


    /** Gets the cached node for a position. */
    public BTreeNodeBase getCached(BTreeNodeBase tree, long point) {
        // Nodes are keyed by block number, the position divided by the block size: with a block
        // size of 512, positions 1024 to 1535 share key 2.
        if (cache != null) {
            // the cache is keyed by block number
            BTreeNodeBase cached = (BTreeNodeBase) cache.get((int) (point / getBlockSize()));

            // A node cached for another tree object is rebound to the caller's tree when positions
            // match, otherwise treated as a miss.
            if (cached != null && cached.tree != tree) {
                if (cached.tree.position == tree.position) {
                    cached.tree = tree;
                } else {
                    cached = null;
                }
            }

            return cached;
        }
        return null;
    }

    /** Puts the cache. */
    public void putCached(BTreeNodeBase tree) {
        if (cache != null) {
            cache.put((int) (tree.position / getBlockSize()), tree);
        }
    }

    /** Removes the cache. */
    public void removeCached(BTreeNodeBase tree) {
        if (cache != null) {
            cache.remove((int) (tree.position / getBlockSize()));
        }
    }

    /** Removes the cache. */
    public void removeCachedAt(long point) {
        if (cache != null) {
            cache.remove((int) (point / getBlockSize()));
        }
    }

    /** Clears the cache. */
    public void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    /** Compare two byte ranges. */
    public int compareBytesRange(byte[] a, int astart, int alen, byte[] b) {
        return com.dorlafen.global.ArrayUtils.compare(a, astart, alen, b);
    }

    /** Compare bytes. */
    public int compareBytesTo(byte[] akey, int astart, byte[] b) {
        // Compares b.length bytes of akey starting at astart against b.
        return compareBytesRange(akey, astart, b.length, b);
    }

    /** Compare keys. */
    public int compareKeys(byte[] a, byte[] b) {
        // The same reference compares 0 without reading bytes; null sorts before any array.
        if (a == b)
            return 0;
        if (a == null)
            return Integer.MIN_VALUE;
        if (b == null)
            return Integer.MAX_VALUE;

        return (compareBytesRange(a, 0, a.length, b));
    }
}
