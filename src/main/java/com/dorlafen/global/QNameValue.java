package com.dorlafen.global;

/**
 * A qualified XML name: namespace URI, prefix and local name.
 */
public interface QNameValue {

    String getNamespaceURI();

    String getPrefix();

    String getLocalName();
}
