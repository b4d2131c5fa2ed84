/*
 * Records a name, a minOccurs count, and at most one child each of codes 13 and 23, throwing
 * XmlException for a repeated or unknown child. writeFields and readFields stream the four fields
 * in the order name, minOccurs, sequence, annotation.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ExtensionNode extends SchemaComponent {
	protected transient String name;
	protected transient int minOccurs;

	/**
	 * Filled by addChild: a code-23 AttlistDecl child goes here, and a code-13 XsdParticle child
	 * goes into annotation.
	 */
	protected transient AttlistDecl sequence;
	protected transient XsdParticle annotation;

	protected ExtensionNode(ElementDecl2 parent) throws XmlException {
		super(parent, 7);
	}

	protected void setStringProperty(int name, String value) throws XmlException {
		switch (name) {
		case 2:
			this.name = value;
			break;
		}
	}

	/**
	 * Only code 17 is used, and minOccurs stays 0 if it is never set.
	 */
	protected void setIntProperty(int name, int value) throws XmlException {
		switch (name) {
		case 17:
			this.minOccurs = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.typeCode) {
		case 13:
			// The first child of each accepted code is kept; a second one raises reason "1".
			if (annotation != null)
				throw new XmlException(787202, "1",
						getName() + " doesn't allow more than one " + child.getName());

			annotation = (XsdParticle) child;
			break;
		case 23:
			if (sequence != null)
				throw new XmlException(787202, "1",
						getName() + " doesn't allow more than one " + child.getName());
			sequence = (AttlistDecl) child;
			break;
		default:
			throw new XmlException(787202, "3",
					getName() + " doesn't allow sub " + child.getName());
		}
	}

	private synchronized void writeFields(ObjectOutputStream out) throws IOException {
		XmlUtil.writeString(out, name);
		out.writeInt(minOccurs);
		out.writeObject(sequence);
		out.writeObject(annotation);
	}

	private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
		name = XmlUtil.readString(in);
		minOccurs = in.readInt();
		sequence = (AttlistDecl) in.readObject();
		annotation = (XsdParticle) in.readObject();
	}
}
