package com.dorlafen.json;

/**
 * Resolves values by key within a context.
 */
public interface FieldResolver {

  /**
   * Returns a value for a key within the given context.
   */
  public Object resolve(String key, Indexable go, boolean searchParent);

}
