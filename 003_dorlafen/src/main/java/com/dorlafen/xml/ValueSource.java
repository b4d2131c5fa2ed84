package com.dorlafen.xml;

import com.dorlafen.core.Value;

/**
 * The boolean flag selects which cached value is stored or returned.
 */
public interface ValueSource {

    void setCachedValue(boolean local, Value value);

    Value getCachedValue(boolean local);
}
