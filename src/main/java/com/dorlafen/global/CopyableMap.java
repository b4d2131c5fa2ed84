package com.dorlafen.global;

/**
 * Marks the map-like values (ObjectMap, ColumnSource) that copy themselves through clone.
 */
public interface CopyableMap {
}
