package com.dorlafen.global;

/**
 * Doubly linked list of ObjectNode cells, used as a queue or pool: add appends, addFirst
 * prepends, removeFirst and removeLast take from either end (null when empty).
 */
public class LinkedValueList {

    private ObjectNode first;

    private ObjectNode last;

    private int size;

    public int size() {
        return size;
    }

    public void add(Object value) {
        ObjectNode node = new ObjectNode(value, null, last);
        if (last == null)
            first = node;
        else
            last.next = node;
        last = node;
        size++;
    }

    public void addFirst(Object value) {
        ObjectNode node = new ObjectNode(value, first, null);
        if (first == null)
            last = node;
        else
            first.previous = node;
        first = node;
        size++;
    }

    public Object removeFirst() {
        ObjectNode node = first;
        if (node == null)
            return null;
        first = node.next;
        if (first == null)
            last = null;
        else
            first.previous = null;
        size--;
        return node.value;
    }

    public Object removeLast() {
        ObjectNode node = last;
        if (node == null)
            return null;
        last = node.previous;
        if (last == null)
            first = null;
        else
            last.next = null;
        size--;
        return node.value;
    }

    public Object elementAt(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        ObjectNode node = first;
        for (int i = 0; i < index; i++)
            node = node.next;
        return node.value;
    }

    public Object get2(int index) {
        return elementAt(index);
    }

    /** The index of the first element equal to value, or -1. */
    public int indexOf(Object value) {
        int i = 0;
        for (ObjectNode node = first; node != null; node = node.next, i++) {
            if (value == null ? node.value == null : value.equals(node.value))
                return i;
        }
        return -1;
    }

    public void clear() {
        first = last = null;
        size = 0;
    }

    /** Removes the element at index and returns it (StatementImpl takes its results this way). */
    public Object remove(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        ObjectNode node = first;
        for (int i = 0; i < index; i++)
            node = node.next;
        if (node.previous == null)
            first = node.next;
        else
            node.previous.next = node.next;
        if (node.next == null)
            last = node.previous;
        else
            node.next.previous = node.previous;
        size--;
        return node.value;
    }

    /** The elements, first to last, in a new array. */
    public Object[] toArray() {
        Object[] result = new Object[size];
        int i = 0;
        for (ObjectNode node = first; node != null; node = node.next)
            result[i++] = node.value;
        return result;
    }
}
