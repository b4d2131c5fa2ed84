package com.dorlafen.sql;

/**
 * Compares a stored index key with the search keys of one condition (an Access index page walks
 * its entries with it). Keys are compared as unsigned bytes, the order their encoding gives them;
 * a stored key that begins with the whole search key counts as equal to it (Integer.MAX_VALUE,
 * as the index nodes read a prefix match). The result has the bits of Condition.evaluate: 1 the
 * key meets the condition, 2 the key lies past what the condition can meet (a scan in key order
 * stops), 4 the key lies before it (nothing below it can meet it), and 8 the key equals the
 * search key.
 */
public final class KeyPart {

    private KeyPart() {
    }

    /**
     * Compares length bytes of data from start with key. A null data or key is a null value,
     * which sorts before every other.
     */
    public static int compare(byte[] data, int start, int length, byte[] key) {
        if (data == null || key == null)
            return data == null ? (key == null ? 0 : -1) : 1;
        int n = Math.min(length, key.length);
        for (int i = 0; i < n; i++) {
            int a = data[start + i] & 0xff;
            int b = key[i] & 0xff;
            if (a != b)
                return a < b ? -1 : 1;
        }
        if (length == key.length)
            return 0;
        return length > key.length ? Integer.MAX_VALUE : -1;
    }

    /**
     * The condition type (an operator code) applied to the stored key: the comparisons 1031 to
     * 1037 take keys[0]; 1078 BETWEEN takes keys[0] and keys[1] as its bounds; 1081 IN takes the
     * ascending list keys; 1071 LIKE takes the fixed prefix of its pattern as keys[0]; 1093 meets
     * every key.
     */
    public static int compareKey(byte[] data, int start, int length, byte[][] keys, int type) {
        switch (type) {
        case 1093:
            return 1;
        case 1078: {
            int low = compare(data, start, length, keys[0]);
            if (low < 0)
                return 4;
            int high = compare(data, start, length, keys[1]);
            if (high > 0 && high != Integer.MAX_VALUE)
                return 2;
            return 1;
        }
        case 1081: {
            int first = compare(data, start, length, keys[0]);
            if (first < 0)
                return 4;
            for (int i = 0; i < keys.length; i++) {
                int c = compare(data, start, length, keys[i]);
                if (c == 0 || c == Integer.MAX_VALUE)
                    return 9;
                if (c < 0)
                    return 0;
            }
            return 2;
        }
        case 1071: {
            int c = compare(data, start, length, keys[0]);
            return c == 0 || c == Integer.MAX_VALUE ? 1 : c > 0 ? 2 : 4;
        }
        default: {
            int c = compare(data, start, length, keys[0]);
            return Condition.evaluate(c, type) | (c == 0 ? 8 : 0);
        }
        }
    }
}
