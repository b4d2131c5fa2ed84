/*
 * Declares an empty interface; implementing it adds no methods or state.
 */
package com.dorlafen.global;

public interface Marker {
}
