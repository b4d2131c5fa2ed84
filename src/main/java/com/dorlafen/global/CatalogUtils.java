package com.dorlafen.global;

/**
 * The value conversions under the name the Access layer (part 004) calls them by; all members
 * are those of ValueConverter.
 */
public class CatalogUtils extends ValueConverter {

    protected CatalogUtils() {
    }
}
