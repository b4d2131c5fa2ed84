/*
 * Factory methods for XmlException. The two-argument form fills in level 787202, the level
 * ElementContainer also uses, and the others pass their arguments straight to the matching
 * constructor.
 */
package com.dorlafen.xml;

public class XmlErrors {
    public static final XmlException create(String reasonCode, String message) {
        return create(787202, reasonCode, message);
    }

    public static final XmlException create(int level, String reasonCode, String message) {
        return new XmlException(level, reasonCode, message);
    }

    public static final XmlException create(int level, String reasonCode, String message,
            Throwable cause) {
        return new XmlException(level, reasonCode, message, cause);
    }
}
