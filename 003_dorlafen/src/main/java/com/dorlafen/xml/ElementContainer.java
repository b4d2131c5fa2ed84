/*
 * Holds a text string, a label string and a list of child components. setStringProperty stores tag
 * 2 as text and tag 44 as label, and it ignores every other tag. addChild accepts only components
 * with type codes 3, 8, 9, 23 or 26, and throws an XmlException at level 787202 for any other
 * code. writeFields and readFields must keep the same order: text, then label, then the children
 * list.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

class ElementContainer extends SchemaComponent {
    protected transient String text;
    protected transient String label;
    protected transient ObjectArrayList children;

    protected ElementContainer(ElementDecl2 parent)
            throws XmlException {
        super(parent, 33);
    }

    protected void setStringProperty(int propertyTag, String value)
            throws XmlException {
        switch (propertyTag) {
        case 2:
            this.text = value;
        break;

        case 44:
            this.label = value;
        break;

        }
    }

    protected void addChild(SchemaComponent child) throws XmlException {
        switch (child.typeCode) {
        case 3:
        case 8:
        case 9:
        case 23:
        case 26:
            // children stays null until the first accepted child, so code that reads it must
            // expect null for a container with no children.
            if (children == null) {
                children = new ObjectArrayList();
            }
            children.add(child);
        break;

        default:
            throw new XmlException(787202, "3", 
                    getName() + " doesn't allow sub " + child.getName());

        }
    }

    private synchronized void writeFields(
                    java.io.ObjectOutputStream out)
            throws java.io.IOException {
        XmlUtil.writeString(out, text);
        XmlUtil.writeString(out, label);
        out.writeObject(children);
    }

    private synchronized void readFields(
                    java.io.ObjectInputStream out)
            throws java.io.IOException, ClassNotFoundException {
        text = XmlUtil.readString(out);
        label = XmlUtil.readString(out);
        children = (ObjectArrayList) out.readObject();
    }

}
