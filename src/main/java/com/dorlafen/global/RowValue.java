package com.dorlafen.global;

/**
 * A value that renders itself as a key text (ObjectPool stores it under that text).
 */
public interface RowValue {

    StringBuffer appendTo(StringBuffer out);
}
