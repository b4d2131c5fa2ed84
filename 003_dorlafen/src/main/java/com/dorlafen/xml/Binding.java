package com.dorlafen.xml;

/**
 * Pairs a StaticContext key with an XmlNode2 value (001 SchemaHolder: StaticContext, Scope = XmlNode2).
 */
class Binding {
  protected StaticContext key;
  protected XmlNode2 value;
}
