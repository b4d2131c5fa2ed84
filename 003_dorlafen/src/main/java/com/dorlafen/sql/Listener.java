package com.dorlafen.sql;

/**
 * Receives the results of an operation.
 */
public interface Listener {

    /**
     * Delivers a single result object.
     * 
     * @param result the result object
     */
    void onResult(Object result);

    /**
     * Called when the operation is complete.
     */
    void onComplete();
}
