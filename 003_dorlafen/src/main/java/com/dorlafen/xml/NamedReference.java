/*
 * Pairs an XPath location step with a name; both fields are stored unchanged.
 */
package com.dorlafen.xml;

import com.dorlafen.xpath.LocationStep;

public class NamedReference {
  protected LocationStep target;
  protected String name;

  public NamedReference(LocationStep target,String name) {
    this.target=target;
	this.name=name;
  }
}
