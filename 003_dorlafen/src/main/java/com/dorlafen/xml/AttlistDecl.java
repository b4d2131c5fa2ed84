package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Node type 23, the type ElementDecl and EntityDecl accept as their single attribute list.
 */
class AttlistDecl extends SchemaComponent {
  protected transient String name;
  transient ObjectArrayList attributes;

  protected AttlistDecl(ElementDecl2 context) throws XmlException {
    super(context, 23);
  }

  /**
   * Only property 2 is kept, stored verbatim without resolveName.
   */
  protected void setProperty(int type, String content) throws XmlException {
    switch (type) {
    case 2:
      this.name = content;
      break;
    default: break;
    }
  }

  // Only node types 24 and 25 are accepted.
  @SuppressWarnings("unchecked")
  protected void addChild(SchemaComponent child) throws XmlException {
    switch (child.nodeType) {
    case 24:
    case 25:
      // Stays null until the first child, so null means no attributes.
      if (this.attributes == null) {
        this.attributes = new ObjectArrayList();
      }
      this.attributes.add(child);
      break;
    default:
      throw new XmlException(XmlException.CODE_SYNTAX, "3", 
          getName() + " doesn't allow sub " + child.getName());
    }
  }

  private synchronized void writeState(ObjectOutputStream output) throws IOException {
    XmlUtil.writeString(output, this.name);
    output.writeObject(this.attributes);
  }

  private synchronized void readState(ObjectInputStream input) throws IOException, ClassNotFoundException {
    this.name = XmlUtil.readString(input);
    this.attributes = (ObjectArrayList) input.readObject();
  }

  private void writeObject(ObjectOutputStream output) throws IOException {
    writeState(output);
  }

  private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
    readState(input);
  }
}
