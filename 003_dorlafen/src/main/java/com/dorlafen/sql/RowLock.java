package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Holds one row lock from a BaseFetcher until release or finalization. A failed lock never yields
 * an instance, since the constructor throws.
 */
class RowLock {
    /** The key used to lock the row. */
    private Object rowKey;

    /** The row locator. */
    private Object rowLocator;

    /**
     * Construct a row lock object to prevent modification, from other
     * processes, of a row identified by the given locator. The lock is
     * released by calling the {@link #release} method, or when the object
     * is finalized.
     * @param source the handle of the row source on which the row is to be locked
     * @param lockKey the key to use for the lock
     * @param locator the locator
     * @throws SQLException if the lock cannot be obtained
     */
    protected RowLock(AbstractCursor source,
                      Object lockKey,
                      Object locator)
        throws SQLException {
        // A null result from lock means the row is already locked elsewhere; this is reported with
        // code 721152.
        if (source.lookup(lockKey, locator) == null) {
            throw SQLState.SQLException(
                "Failed to lock row " + Encoder.describe(locator) +
                    " because it has been locked by another process", 721152);
        } else {
            // remember the lock source
            lockSource = source;
            // save the lock key and locator
            rowKey = lockKey;
            // The locator is stored in its keyOf form, and that form, not the original locator, is
            // what unlock receives.
            rowLocator = Encoder.keyOf(locator);
        }
    }

    /**
     * Release the lock on the specified row. Calls after the first one do
     * nothing.
     * @throws SQLException if the lock cannot be released
     */
    protected void release()
        throws SQLException {
        // Clearing lockSource after unlocking makes later calls, including the one from finalize,
        // do nothing. If unlock throws, lockSource stays set, so a later call tries again.
        if (lockSource != null) {
            lockSource.matches(rowKey, rowLocator);
            lockSource = null;
        }
    }

    /** The handle of the row source from which the row was locked. */
    private AbstractCursor lockSource;

    /**
     * Finalize this RowLock instance. Release the row lock.
     */
    protected void finalize() {
        // Errors are dropped here because finalization has no caller to report them to.
        try {
            release();
        } catch (SQLException ex) {
            // ignore
        }
    }
}
