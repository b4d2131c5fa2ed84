package com.dorlafen.global;

/**
 * A sequence read by index; past the last element valueAt returns Sentinels.END.
 */
public interface SequenceItem {

    Object valueAt(long index);
}
