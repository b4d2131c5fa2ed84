package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Declaration node built with node type 5.
 */
@SuppressWarnings("serial")
class ElementDecl extends SchemaComponent {
  protected transient String elementName;
  protected transient String text;
  protected transient AttlistDecl attList;
  protected transient ObjectArrayList children;

  protected ElementDecl(ElementDecl2 context) throws XmlException {
    super(context, 5);
  }

  /**
   * Property 2 is stored verbatim and 16 goes through resolveName. Other properties are ignored.
   */
  protected void setProperty(int type, String content) throws XmlException {
    switch (type) {
      case 2:
        this.text = content;
        break;
      case 16:
        this.elementName = resolveName(content);
        break;
      default:
        break;
    }
  }
  
  // Node types 1, 7-12, 14 and 21 are collected as content; 23 is the single attribute list.
  protected void addChild(SchemaComponent child) throws XmlException {
    switch (child.nodeType) {
    case 1:
    case 7: 
    case 8: 
    case 9: 
    case 10: 
    case 11: 
    case 12: 
    case 14: 
    case 21:
      // Created on the first content child, so null means no content.
      if (this.children == null) {
        this.children = new ObjectArrayList();
      }
      this.children.add(child);
      break;
    case 23:
      // A second attribute list fails with state "1".
      if (this.attList != null) {
        throw new XmlException(XmlException.CODE_SYNTAX, "1", 
            getName() + " doesn't allow more than one " + child.getName());
      }
      this.attList = (AttlistDecl)child;
      break;
    // Any other node type fails with state "3".
    default:
      throw new XmlException(XmlException.CODE_SYNTAX, "3", 
                  getName() + " doesn't allow sub " + child.getName());
    }
  }
  
  private synchronized void writeState(ObjectOutputStream output) throws IOException {
    XmlUtil.writeString(output, this.elementName);
    XmlUtil.writeString(output, this.text);
    output.writeObject(this.attList);
    output.writeObject(this.children);
  }

  /**
   * Must read in writeState's order: name, text, attribute list, children.
   */
  private synchronized void readState(ObjectInputStream input) throws IOException, ClassNotFoundException {
    this.elementName = XmlUtil.readString(input);
    this.text = XmlUtil.readString(input);
    this.attList = (AttlistDecl) input.readObject();
    this.children = (ObjectArrayList) input.readObject();
  }
}
