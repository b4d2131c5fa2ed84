/*
 * Holds one text value from code 30 and a data list, and refuses every child. Its serialization
 * hooks write and read only these two fields, text then data, with no default-field pass.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class EnumerationNode extends SchemaComponent {
    protected transient String text;
    transient ObjectArrayList data;

    protected EnumerationNode(ElementDecl2 parent) throws XmlException {
      super(parent,24);
    }

    protected void setStringProperty(int name,String value) throws XmlException {
      // Only code 30 has an effect; other codes leave text unchanged.
      switch(name) {
        case 30:
          text=value;
          break;
      }
    }

    protected void addChild(SchemaComponent child) throws XmlException {
      // Any child, whatever its kind, is reported with reason "3", so this component is always a
      // leaf.
      throw new XmlException(787202, "3",
                             getName() + " doesn't allow sub " + child.getName());
    }
    
    private synchronized void writeFields(ObjectOutputStream out) throws IOException {
    	XmlUtil.writeString(out,text);
    	out.writeObject(data);
    }

    private synchronized void readFields(ObjectInputStream in) throws IOException,ClassNotFoundException {
    	text=XmlUtil.readString(in);
    	data=(ObjectArrayList)in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
    	writeFields(out);
    }

    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
    	readFields(in);
    }
  }
