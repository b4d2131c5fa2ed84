/*
 * Lets an object store and return an XmlSessionBase, with each call taking a local flag.
 */
package com.dorlafen.xml;

import com.dorlafen.table.XmlSessionBase;

public interface ValueSource {

    void setCachedValue(boolean local, XmlSessionBase value);

    XmlSessionBase getCachedValue(boolean local);
}
