/*
 * A singly linked FIFO built by threading ListNode.next: append links at the tail, removeHead
 * unlinks the front node, and head and tail are null together when empty.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ListNode;

class NodeQueue {
    protected ListNode head = null;
    protected ListNode tail = null;

    protected void append(ListNode n) {
        if (tail == null) {
            tail = n;
            head = n;
        }
        else {
            tail.next = n;
            tail = n;
        }
    }

    protected ListNode removeHead() {
        if (head == null)
            return null;

        ListNode ret = head;
        head = ret.next;
        if (head == null)
            tail = null;

        ret.next = null;
        return ret;
    }
}
