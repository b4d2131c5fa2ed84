package com.dorlafen.global;

/**
 * Chained bucket entry of ObjectMap and ValueInterner: the key's hash, the key (value), the
 * payload, a use counter (mark) and the next entry of the bucket.
 */
public class ListNode implements Copyable {

    public int key;

    public Object value;

    public Object payload;

    public int mark;

    public ListNode next;

    public ListNode(int key, Object value, Object payload, ListNode next) {
        this.key = key;
        this.value = value;
        this.payload = payload;
        this.next = next;
    }

    /** Copies this entry and the rest of its chain; keys and payloads are shared. */
    public Object clone() {
        ListNode copy = new ListNode(key, value, payload, next == null ? null : (ListNode) next.clone());
        copy.mark = mark;
        return copy;
    }

    /** Copies the chain like clone, and each payload that can copy itself (Duplicable). */
    public Object duplicate() {
        Object p = payload instanceof Duplicable ? ((Duplicable) payload).deepCopy() : payload;
        ListNode copy = new ListNode(key, value, p, next == null ? null : (ListNode) next.duplicate());
        copy.mark = mark;
        return copy;
    }
}
