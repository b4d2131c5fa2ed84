package com.dorlafen.global;

/**
 * Compares a list element with a value; 0 means they match.
 */
public interface ElementComparator {

    int compare(Object element, Object value);
}
