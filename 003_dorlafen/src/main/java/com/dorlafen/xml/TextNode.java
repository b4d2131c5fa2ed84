package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds a text value that may be null, in which case toString also returns null.
 */
class TextNode implements Serializable {
  public transient String text;
  
  public String toString() {
    return this.text;
  }
  
  TextNode(String text) {
    this.text = text;
  }

  private synchronized void writeText(ObjectOutputStream output) throws IOException {
    XmlUtil.writeString(output, this.text);
  }
  
  private synchronized void readText(ObjectInputStream input) throws IOException, ClassNotFoundException {
    this.text = XmlUtil.readString(input);
  }

  private void writeObject(ObjectOutputStream output) throws IOException {
    writeText(output);
  }

  private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
    readText(input);
  }
}
