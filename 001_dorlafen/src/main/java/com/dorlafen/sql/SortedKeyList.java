/*
 * Keeps entries sorted by key in an ObjectArrayList so that lookups can use binary search.
 * putValue and putWithExtra update the existing entry's value when the key is found. Otherwise
 * they insert a new entry at the insertion point, which keeps the order intact.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

public class SortedKeyList extends ObjectArrayList {
    public void putValue(Object key, int value) {
        int i = binarySearch(this.entries, 0, this.count, key);
        if (i >= 0) {
            ((SortedEntry)this.entries[i]).setValue(value);
        } else {
            IntListEntry m = new IntListEntry(key, value);
            // A miss returns -(insertion point + 1), so -(i + 1) recovers the point; for example,
            // i = -3 inserts at position 2.
            this.insertAt(-(i + 1), m);
        }

    }

    public void updateIfPresent(Object key, int value) {
        int i = binarySearch(this.entries, 0, this.count, key);
        if (i >= 0) {
            ((SortedEntry)this.entries[i]).release(value);
        }

    }

    public void putWithExtra(Object key, int v1, int v2) {
        int i = binarySearch(this.entries, 0, this.count, key);
        if (i >= 0) {
            ((SortedEntry)this.entries[i]).setValue(v1);
        } else {
            PendingPutRange m = new PendingPutRange(key, v1, v2);
            this.insertAt(-(i + 1), m);
        }

    }

    public int findIndex(Object key) {
        return binarySearch(this.entries, 0, this.count, key);
    }

    public int findIndexFrom(int start, Object key) {
        // The third argument is a count, so the search covers positions start to count - 1. The
        // returned positions are absolute, not offsets from start.
        return binarySearch(this.entries, start, this.count - start, key);
    }

    // Returns the position of key, or -(insertion point + 1) when it is absent.
    private static int binarySearch(Object[] array, int from, int n, Object key) {
        int low = from;
        int high = from + n - 1;

        while(low <= high) {
            int mid = (low + high) / 2;
            int cmp = ((SortedEntry)array[mid]).compareTo(key);
            if (cmp < 0) {
                low = mid + 1;
            } else {
                if (cmp <= 0) {
                    return mid;
                }

                high = mid - 1;
            }
        }

        return -(low + 1);
    }
}
