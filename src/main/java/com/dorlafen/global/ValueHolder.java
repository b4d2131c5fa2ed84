package com.dorlafen.global;

/**
 * An element whose attributes JsonXmlWriter writes inside its start tag.
 */
public interface ValueHolder {

    Object getAttributes();

    default Object getAttribute() {
        return getAttributes();
    }
}
