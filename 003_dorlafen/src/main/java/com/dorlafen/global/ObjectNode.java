package com.dorlafen.global;

/** Represents a single Object, chained together in a doubly-linked-list. */
public class ObjectNode {
	public Object value;

	public ObjectNode next;

	/**
	 * The back link is package-private, so outside this package a list can only be walked forward.
	 */
	ObjectNode previous;

	ObjectNode(Object n, ObjectNode next, ObjectNode previous) {
		value = n;
		this.next = next;
		this.previous = previous;
	}
}
