package com.dorlafen.global;

/**
 * Marker values compared by identity, under the names the connection and table classes use:
 * Sentinels' markers plus the results of statements that neither count rows nor give a result
 * set.
 */
public final class SentinelValues {

    private SentinelValues() {
    }

    /** No element at the index (Sentinels.END). */
    public static final Object END = Sentinels.END;

    /**
     * Result of a statement that succeeded without an update count or result set (transaction
     * control, savepoints); the connection's batch drops it.
     */
    public static final Object OK = new Object() {
        public String toString() {
            return "<ok>";
        }
    };

    /** A path assignment the value's type does not support. */
    public static final Object UNSUPPORTED = new Object() {
        public String toString() {
            return "<unsupported>";
        }
    };

    /** The empty key (no key bytes). */
    public static final byte[] NONE = Sentinels.EMPTY_BYTES;

    public static final byte[] EMPTY_BYTES = Sentinels.EMPTY_BYTES;

    public static final char[] EMPTY_CHARS = Sentinels.EMPTY_CHARS;

    /** A text value that trims to nothing, which reads as SQL NULL. */
    public static final byte[] NULL_BYTES = Sentinels.EMPTY_BYTES;

    public static final char[] NULL_CHARS = Sentinels.EMPTY_CHARS;
}
