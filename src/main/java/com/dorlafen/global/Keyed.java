package com.dorlafen.global;

/**
 * A value with a name: a JSON member, an XML element or attribute. Callers read the name as
 * getKey or getName.
 */
public interface Keyed {

    String getName();

    default String getKey() {
        return getName();
    }
}
