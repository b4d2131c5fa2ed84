/*
 * Empty class with no members; importModule in StaticContext only casts list entries to it.
 */
package com.dorlafen.xml;

class SequenceItemMarker {
}
