/*
 * Extends Cloneable and makes clone public, returning Object, for every implementer.
 */
package com.dorlafen.global;

public abstract interface Copyable extends Cloneable {
    public abstract Object clone();
}
