package com.dorlafen.global;

import java.util.IdentityHashMap;

/**
 * A map whose keys match only themselves (==), for caches keyed by descriptor objects whose
 * equals compares contents.
 */
public class IdentityMap extends IdentityHashMap<Object, Object> {

    private static final long serialVersionUID = 1L;
}
