package com.dorlafen.global;

/**
 * Something a CacheCleaner counts down for (a running statement, an operation under a query
 * timeout). Each slot is identified by an int. The cleaner drops a slot that is already
 * interrupted or timed out, and when its time runs out it calls setTimeout for it.
 */
public interface CacheKey {

    boolean isInterrupted(int slot);

    boolean isTimedOut(int slot);

    void setTimeout(int slot);

    /** The slot no longer needs watching (CacheCleaner's name for isInterrupted). */
    default boolean contains(int slot) {
        return isInterrupted(slot);
    }

    default boolean isReferenced(int slot) {
        return isTimedOut(slot);
    }

    /** The slot's time ran out (CacheCleaner's name for setTimeout). */
    default void remove(int slot) {
        setTimeout(slot);
    }
}
