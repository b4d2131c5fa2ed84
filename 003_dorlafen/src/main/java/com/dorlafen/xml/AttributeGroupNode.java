/*
 * Collects a component's name, type and ref, plus an optional AttlistDecl, an optional Selector
 * and a growing list of attribute children as addChild receives them. writeFields and readFields
 * stream the six fields in the same order, so a change to one needs the same change in the other.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class AttributeGroupNode extends SchemaComponent {
	protected transient String name;
	protected transient String type;
	protected transient String ref;
	transient AttlistDecl annotation;
	transient Selector simpleType;
	transient ObjectArrayList attributes;

	protected AttributeGroupNode(ElementDecl2 parent) throws XmlException {
		super(parent, 15);
	}

	protected void setStringProperty(int name, String value) throws XmlException {
		switch (name) {
		case 2:
			this.name = value;
			break;
		case 5:
			this.type = value;
			break;
		case 6:
			// Only ref goes through resolve; name and type are stored as given.
			this.ref = resolve(value);
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.typeCode) {
		case 23:
			// Unlike the code-18 message, this one also names the group's type.
			if (annotation != null)
				throw new XmlException(787202, "1",
						getName() + " " + this.type + " doesn't allow more than one " + child.getName());
			annotation = (AttlistDecl) child;
			break;
		case 18:
			if (simpleType != null)
				throw new XmlException(787202, "1",
						getName() + " doesn't allow more than one " + child.getName());

			simpleType = (Selector) child;
			break;
		// Code-19 children may repeat. The list is created on the first one and keeps arrival
		// order, so it stays null when there are none.
		case 19:
			if (attributes == null)
				attributes = new ObjectArrayList();
			attributes.add(child);
			break;
		default:
			throw new XmlException(787202, "3",
					getName() + " " + this.type + " doesn't allow sub " + child.getName());
		}
	}

	private synchronized void writeFields(ObjectOutputStream out) throws IOException {
		XmlUtil.writeString(out, name);
		XmlUtil.writeString(out, type);
		XmlUtil.writeString(out, ref);
		out.writeObject(annotation);
		out.writeObject(simpleType);
		out.writeObject(attributes);
	}

	private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
		name = XmlUtil.readString(in);
		type = XmlUtil.readString(in);
		ref = XmlUtil.readString(in);
		annotation = (AttlistDecl) in.readObject();
		simpleType = (Selector) in.readObject();
		attributes = (ObjectArrayList) in.readObject();
	}
}
