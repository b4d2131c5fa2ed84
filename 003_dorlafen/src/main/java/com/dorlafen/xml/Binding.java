package com.dorlafen.xml;

/**
 * Pairs a StaticContext key with an XmlNode2 value.
 */
class Binding {
  protected StaticContext key;
  protected XmlNode2 value;
}
