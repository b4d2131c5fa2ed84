/*
 * Holds a schema component with three string properties and at most one AttlistDecl child; values
 * arrive through numeric property codes, and any other child kind is rejected. Its writeObject
 * writes the default fields first and then the four transient fields in a fixed order that
 * readFields reads back in the same sequence.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class AnnotationNode extends SchemaComponent {
	protected transient String name;
	protected transient String ref;
	protected transient String type;
	protected transient AttlistDecl annotation;

	protected AnnotationNode(ElementDecl2 parent) throws XmlException {
		super(parent, 35);
	}

	/**
	 * Codes 2, 20 and 44 fill name, ref and type. Any other code is ignored without error, and a
	 * repeated code overwrites the earlier value.
	 */
	protected void setStringProperty(int name, String value) throws XmlException {
		switch (name) {
		case 2:
			this.name = value;
			break;
		case 20:
			this.ref = value;
			break;
		case 44:
			this.type = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.typeCode) {
		case 23:
			// The first code-23 child is kept. A second one fails with reason "1" and leaves the
			// first in place.
			if (annotation != null)
				throw new XmlException(787202, "1",
						getName() + " doesn't allow more than one " + child.getName());
			annotation = (AttlistDecl) child;
			break;
		default:
			throw new XmlException(787202, "3",
					getName() + " doesn't allow sub " + child.getName());
		}
	}

	private synchronized void writeFields(ObjectOutputStream out) throws IOException {
		XmlUtil.writeString(out, name);
		XmlUtil.writeString(out, ref);
		XmlUtil.writeString(out, type);
		out.writeObject(annotation);
	}

	private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
		name = XmlUtil.readString(in);
		ref = XmlUtil.readString(in);
		type = XmlUtil.readString(in);
		annotation = (AttlistDecl) in.readObject();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		writeFields(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		readFields(in);
	}
}
