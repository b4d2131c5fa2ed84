package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Growable array of attributes; only the first size slots are in use.
 */
public class AttributeList implements Serializable {
  private transient AttributeWildcard[] attributes;
  private transient int size;
  private static final long serialVersionUID = 1L;
  
  /**
   * Rejects a second attribute with the same qualified name. append and the five-argument
   * addAttribute do not check for this.
   */
  public void addAttribute(AttributeWildcard attr) throws XmlException {
    if (indexOf(attr.getName()) >= 0) {
      throw new XmlException(XmlException.CODE_SYNTAX, "1", 
                                 "duplicate attribute '" + attr.getName() + "'");  
    }
    append(attr);
  }
  
  public AttributeWildcard getAttribute(int index) {
    // The index readers return null, instead of throwing, for any index outside the array or on an
    // unused slot. The setters throw for indexes outside 0..size-1.
    try {
      return this.attributes[index];
    } catch (Exception ex) {
      return null;
    }
  }
  
  /**
   * A null name matches only null.
   */
  private static boolean sameName(String a, String b) {
    if (a == null) {
      return (b == null);
    }
    return a.equals(b);
  }
  
  public int size() {
    return this.size;
  }
  
  public String getName(int index) {
    try {
      return this.attributes[index].getName();
    } catch (Exception ex) {
      return null;
    }
  }
  
  public String getValue(int index) {
    try {
      return this.attributes[index].getText();
    } catch (Exception ex) {
      return null;
    }
  }
  
  public Object getObject(int index) {
    try {
      return this.attributes[index].getObject();
    } catch (Exception ex) {
      return null;
    }
  }
  
  public int indexOf(String prefix, String localName) {
    // Matched against the lexical form built by QualifiedName.
    String qname = new QName(prefix, localName).getLexicalForm();
    for (int i = 0; i < this.size; i++) {
      if (sameName(this.attributes[i].getName(), qname)) {
        return i;
      }
    }
    return -1;
  }
  
  public int indexOf(String qname) {
    for (int i = 0; i < this.size; ++i) {
      if (sameName(this.attributes[i].getName(), qname)) {
        return i;
      }
    }
    return -1;
  }
  
  public String getValue(String prefix, String localName) {
    String qname = new QName(prefix, localName).getLexicalForm();
    for (int i = 0; i < this.size; i++) {
      if (sameName(this.attributes[i].getName(), qname)) {
        return this.attributes[i].getText();
      }
    }
    return null;
  }
  
  public String getValueByName(String qname) {
    for (int i = 0; i < this.size; ++i) {
      if (sameName(this.attributes[i].getName(), qname)) {
        return this.attributes[i].getText();
      }
    }
    return null;
  }
  
  public Object getObject(String prefix, String localName) {
    String qname = new QName(prefix, localName).getLexicalForm();
    for (int i = 0; i < this.size; i++) {
      if (sameName(this.attributes[i].getName(), qname)) {
        return this.attributes[i].getObject();
      }
    }
    return null;
  }
  
  public Object getObjectByName(String qname) {
    for (int i = 0; i < this.size; ++i) {
      if (sameName(this.attributes[i].getName(), qname)) {
        return this.attributes[i].getObject();
      }
    }
    return null;
  }
  
  public AttributeList() {
    this.size = 0;
    this.attributes = null;
  }
  
  public AttributeList(AttributeList list) {
    copyFrom(list);
  }
  
  /**
   * Nulls the used slots but keeps the array for reuse.
   */
  public void clear() {
    if (this.attributes != null) {
      for (int i = 0; i < this.size; ++i) {
        this.attributes[i] = null;
      }
    }
    this.size = 0;
  }
  
  /**
   * Copies each attribute through AttributeWildcard's copy constructor into an array sized exactly
   * to the source. An empty source leaves the old array in place, empty.
   */
  public void copyFrom(AttributeList atts) {
    clear();
    this.size = atts.size();
    if (this.size > 0) {
      this.attributes = new AttributeWildcard[this.size];
      for (int i = 0; i < this.size; i++) {
        this.attributes[i] = new AttributeWildcard(atts.getAttribute(i));
      }
    }
  }
  
  public void addAttribute(String uri, String localName, String ns, String specified, String value) {
    // AttributeWildcard takes ns first, so its argument order differs from this method's.
    AttributeWildcard item = new AttributeWildcard(ns, uri, localName, specified, value);
    append(item);
  }
  
  public void append(AttributeWildcard item) {
    ensureCapacity(this.size + 1);
    this.attributes[this.size] = item;
    this.size++;
  }
  
  public void setAttribute(int index, String uri, String localName, String ns, String specified, String value) {
    if ((index < 0) || (index >= this.size)) {
      throwIndexError(index);
    }
    this.attributes[index] = new AttributeWildcard(ns, uri, localName, specified, value);
  }
  
  public void removeAt(int index) {
    if ((index < 0) || (index >= this.size)) {
      throwIndexError(index);
    } else {
      if (index < this.size - 1) {
        // Shifts the tail left: removing index 1 of 4 moves two entries. The freed last slot is
        // nulled so it holds no reference.
        System.arraycopy(this.attributes, index + 1, this.attributes, index, this.size - index - 1);
      }
      this.attributes[this.size - 1] = null;
      this.size--;
    }
  }
  
  public void setType(int index, String type) {
    if ((index < 0) || (index >= this.size)) {
      throwIndexError(index);
    } else {
      this.attributes[index].setType(type);
    }
  }
  
  public void setDefault(int index, String defaultValue) {
    if ((index < 0) || (index >= this.size)) {
      throwIndexError(index);
    } else {
      this.attributes[index].setPattern(defaultValue);
    }
  }
  
  public void setValue(int index, String value) {
    if ((index < 0) || (index >= this.size)) {
      throwIndexError(index);
    } else {
      this.attributes[index].setValue(value);
    }
  }
  
  /**
   * Starts at 10 and doubles until large enough; growing a length-10 array to hold 25 gives 40.
   * Only the used slots are copied.
   */
  private void ensureCapacity(int required) {
    if (required <= 0) {
      return;
    }
    int size = 10;
    if ((this.attributes == null) || (this.attributes.length == 0)) {
      size = 10;
    } else if (this.attributes.length >= required) {
      return;
    } else {
      size = this.attributes.length;
    }    
    while (true) {
      if (size < required) {
        size *= 2;
        continue;
      }
      AttributeWildcard[] newAttributes = new AttributeWildcard[size];
      if (this.size > 0) {
        System.arraycopy(this.attributes, 0, newAttributes, 0, this.size);
      }
      this.attributes = newAttributes;
      break;
    }
  }
  
  /**
   * Always throws, and the callers rely on it not returning.
   */
  private void throwIndexError(int index) throws ArrayIndexOutOfBoundsException {
    String message = new StringBuffer().append("Attempt to modify attribute at illegal index: ").append(index).toString();
    throw new ArrayIndexOutOfBoundsException(message);
  }
  
  /**
   * Writes the whole array, unused slots included, then size. readState reads them back in the
   * same order.
   */
  private synchronized void writeState(ObjectOutputStream output) throws IOException {
    output.writeObject(this.attributes);
    output.writeInt(this.size);
  }

  private synchronized void readState(ObjectInputStream input) throws IOException, ClassNotFoundException {
    this.attributes = (AttributeWildcard[]) input.readObject();
    this.size = input.readInt();
  }

  private void writeObject(ObjectOutputStream output) throws IOException {
    writeState(output);
  }

  private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
    readState(input);
  }
}
