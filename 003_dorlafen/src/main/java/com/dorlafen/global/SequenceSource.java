/*
 * Adds two long-returning operations, advanceTo and nextId, to LongHandler.
 */
package com.dorlafen.global;

public interface SequenceSource
        extends LongHandler
{

    long advanceTo ( long minimum );


    long nextId ();
}
