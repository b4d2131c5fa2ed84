package com.dorlafen.cache;

import com.dorlafen.db.NodeTestBase;

/**
 * An entry of a CacheGroup, found by id, that exposes a group.
 */
public abstract class CacheGroupHolder extends NodeTestBase {
  public abstract CacheGroup getGroup();
}
