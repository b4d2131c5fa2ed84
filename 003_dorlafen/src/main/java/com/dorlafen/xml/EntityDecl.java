package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Declaration node built with node type 28.
 */
@SuppressWarnings("serial")
class EntityDecl extends SchemaComponent {
  protected transient String name;
  protected transient String value;
  protected transient AttlistDecl attlist;
  protected transient XsdElement content;

  protected EntityDecl(ElementDecl2 context) throws XmlException {
    super(context, 28);
  }

  /**
   * Property 2 is stored verbatim and 32 goes through resolveName. Other properties are ignored.
   */
  protected void setProperty(int type, String content) throws XmlException {
    switch (type) {
    case 2:
      this.name = content;
      break;
    case 32:
      this.value = resolveName(content);
      break;
    default:
      break;
    }
  }

  // Accepts at most one attribute list (node type 23) and one element (node type 26).
  protected void addChild(SchemaComponent child) throws XmlException {
    switch (child.nodeType) {
    case 23:
      // A second attribute list or element fails with state "1". Any other node type fails with
      // state "3".
      if (this.attlist != null) {
        throw new XmlException(XmlException.CODE_SYNTAX, "1", 
            getName() + " doesn't allow more than one " + child.getName());
      }
      this.attlist = (AttlistDecl)child;
      break;
    case 26:
      if (this.content != null) {
        throw new XmlException(XmlException.CODE_SYNTAX, "1", 
            getName() + " doesn't allow more than one " + child.getName());
      }
      this.content = (XsdElement)child;
      break;
    default:
      throw new XmlException(XmlException.CODE_SYNTAX, "3", 
                                   getName() + " doesn't allow sub " + child.getName());
    }
  }

  private synchronized void writeState(ObjectOutputStream output) throws IOException {
    XmlUtil.writeString(output, this.name);
    XmlUtil.writeString(output, this.value);
    output.writeObject(this.attlist);
    output.writeObject(this.content);
  }

  /**
   * Reads in writeState's order: name, value, attribute list, content.
   */
  private synchronized void readState(ObjectInputStream input) throws IOException, ClassNotFoundException {
    this.name = XmlUtil.readString(input);
    this.value = XmlUtil.readString(input);
    this.attlist = (AttlistDecl) input.readObject();
    this.content = (XsdElement) input.readObject();
  }
}
