package com.dorlafen.global;

/**
 * Shared marker values compared by identity.
 */
public final class Sentinels {

    private Sentinels() {
    }

    /**
     * Returned by the index readers of lists and nodes (valueAt, getLong, getItem) when no element
     * stands at the index; a stored null stays null. END, MISSING, VOID and NO_VALUE are the one
     * marker under the names its callers use.
     */
    public static final Object END = new Object() {
        public String toString() {
            return "<end>";
        }
    };

    public static final Object MISSING = END;

    public static final Object VOID = END;

    public static final Object NO_VALUE = END;

    public static final Object EMPTY = END;

    public static final Integer ZERO = Integer.valueOf(0);

    public static final Integer ONE = Integer.valueOf(1);

    public static final byte[] EMPTY_BYTES = new byte[0];

    public static final char[] EMPTY_CHARS = new char[0];
}
