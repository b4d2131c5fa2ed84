package com.dorlafen.xml;

/**
 * Pairs a StaticContext key with an XmlItem value.
 */
class Binding {
  protected StaticContext key;
  protected XmlItem value;
}
