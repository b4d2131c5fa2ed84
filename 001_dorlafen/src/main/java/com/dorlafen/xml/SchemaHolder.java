/*
 * Pairs a StaticContext for children with an owning Scope; neither is set here, so subclasses or
 * package code must assign them.
 */
package com.dorlafen.xml;

class SchemaHolder {
	protected StaticContext children;
	protected Scope owner;
}
