package com.dorlafen.global;

import java.sql.SQLException;

/**
 * A tree node with a value and a type code; JsonXmlWriter writes it in the format of its code.
 */
public interface ElementNode {

    Object getValue();

    byte getTypeCode();

    /** The element at index, or Sentinels.END when there is none. */
    Object getAt(long index);

    /** Same content (ValueUtils.deepEquals); a String may be matched against the name. */
    boolean matches(Object other, boolean ignoreCase);

    /** Renders the node in its own format into buffer, flushing to output when one is given. */
    void writeTo(OutputContext output, CharArrayBuffer buffer, String format) throws SQLException;

    /** The node's value, as JsonXmlWriter names it. */
    default Object getContent() {
        return getValue();
    }

    default byte getType() {
        return getTypeCode();
    }
}
