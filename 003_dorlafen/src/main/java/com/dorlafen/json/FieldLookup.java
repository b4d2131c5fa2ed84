package com.dorlafen.json;

/**
 * Looks up field values by name.
 */
public interface FieldLookup {

  /**
   * Returns a field value for a given name and context.
   */
  public Object lookup(String fieldName, Indexable go, boolean extended);

}
