package com.dorlafen.global;

/** Element that makes duplicates of itself. */
public interface Duplicable extends Copyable {
	 /** Returns a duplicate of this element with the same properties. */
	Object deepCopy();
}
