package com.dorlafen.util;

/**
 * A growing list of byte arrays, such as the records taken off an index page while it is
 * rewritten.
 */
public class PageList {

    private byte[][] items;

    private int count;

    public PageList(int capacity) {
        items = new byte[Math.max(capacity, 4)][];
    }

    public void add(byte[] item) {
        if (count == items.length) {
            byte[][] bigger = new byte[count * 2][];
            System.arraycopy(items, 0, bigger, 0, count);
            items = bigger;
        }
        items[count++] = item;
    }

    public byte[] get(int index) {
        if (index < 0 || index >= count)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
        return items[index];
    }

    public int size() {
        return count;
    }
}
