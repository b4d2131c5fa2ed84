package com.dorlafen.cache;

import com.dorlafen.connection.SequenceCounter;

/**
 * An entry of a CacheGroup, found by id, that exposes a group.
 */
public abstract class CacheGroupHolder extends SequenceCounter {
  public abstract CacheGroup getGroup();
}
