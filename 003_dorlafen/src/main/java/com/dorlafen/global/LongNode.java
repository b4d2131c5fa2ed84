/*
 * Singly linked node holding a long start and end pair, chained through next.
 */
package com.dorlafen.global;

class LongNode
{
    protected long start;

    protected long end;

    protected LongNode next;

    protected LongNode ( long start , long end , LongNode next )
    {
        this.start = start;
        this.end = end;
        this.next = next;
    }//LongNode
}
