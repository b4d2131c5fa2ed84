/*
 * Chain node for a hash table, holding an object key, its stored hash and an int value, linked to
 * the next entry.
 */
package com.dorlafen.global;

class HashEntry implements Copyable
{
    protected int hash;

    protected Object key;

    protected int value;

    protected HashEntry next;

    protected HashEntry ( int hashCode , Object key , int value , HashEntry next )
    {
        this.hash = hashCode;
        this.key = key;
        this.value = value;
        this.next = next;
    }//HashEntry

    /**
     * Copies this node and, recursively, every node after it, so the copy shares keys but no nodes
     * with the original.
     */
    public Object clone ()
    {
        return new HashEntry( hash , key , value , next == null ? null : (HashEntry) next.clone() );
    }
}
