package com.dorlafen.xml;

public class QName {
  protected String prefix;
  protected String localName;
  
  public QName(String prefix, String localName) {
    // A null prefix is stored as "". The local name is kept as given.
    if (prefix == null) {
      this.prefix = "";
    } else {
      this.prefix = prefix;
    }
    this.localName = localName;
  }
  
  /** "prefix:localName", or the local name alone when there is no prefix. */
  public String getLexicalForm() {
    return prefix.length() == 0 ? localName : prefix + ":" + localName;
  }
}
