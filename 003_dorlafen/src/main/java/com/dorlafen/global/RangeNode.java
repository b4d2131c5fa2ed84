package com.dorlafen.global;

/** A node in a linked-list of ranges. */
class RangeNode {
    protected RangeNode(int low, int high, RangeNode next) {
        // The bounds are stored as given, with no check that low is at most high.
        this.low=low; this.high=high; this.next=next;
    }
    protected int low;
    protected int high;
    protected RangeNode next;
}
