package com.dorlafen.global;

/**
 * Receives the row ids an index scan finds, one call per row id. Some index nodes call it
 * under the names onRow and onValue; others take it as a LongHandler and call accept.
 */
public interface ScanCallback extends LongHandler {

    default void onRow(long rowId) {
        accept(rowId);
    }

    default void onValue(long rowId) {
        accept(rowId);
    }
}
