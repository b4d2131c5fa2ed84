package com.dorlafen.global;

/**
 * A node carrying extra values written around it (the comments the JSON parser attaches): one
 * list written before the node, or a two-element array of the lists written before and after.
 */
public interface AttributeHolder {

    Object getExtra();

    default Object getAttributeValues() {
        return getExtra();
    }
}
