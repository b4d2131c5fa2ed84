/*
 * Holds a nullable flag, a string from code 2, a maxOccurs count, and at most one child each of
 * codes 13 and 23, rejecting anything else. writeFields and readFields stream the fields as
 * nullable, value, maxOccurs, sequence, annotation.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class RestrictionNode extends SchemaComponent {
	protected transient boolean nullable;
	protected transient String value;
	protected transient int maxOccurs;

	protected transient AttlistDecl sequence;
	protected transient XsdParticle annotation;

	protected RestrictionNode(ElementDecl2 parent) throws XmlException {
		super(parent, 31);
	}

	protected void setStringProperty(int name, String value) throws XmlException {
		switch (name) {
		case 2:
			this.value = value;
			break;
		case 40:
			// Code-40 text is parsed with SchemaValues.parseBoolean instead of being stored.
			this.nullable = SchemaValues.parseBoolean(value);
			break;
		}
	}

	protected void setIntProperty(int name, int value) throws XmlException {
		switch (name) {
		case 17:
			// Only integer code 17 is taken, into maxOccurs; ExtensionNode maps the same code to
			// minOccurs.
			this.maxOccurs = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.typeCode) {
		case 13:
			if (annotation != null)
				throw new XmlException(787202, "1",
						getName() + " doesn't allow more than one " + child.getName());
			// As in ExtensionNode, a code-13 child is stored as annotation and a code-23 child as
			// sequence, one each; a second of either kind raises reason "1".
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
		out.writeBoolean(nullable);
		XmlUtil.writeString(out, value);
		out.writeInt(maxOccurs);
		out.writeObject(sequence);
		out.writeObject(annotation);
	}

	private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
		nullable = in.readBoolean();
		value = XmlUtil.readString(in);
		maxOccurs = in.readInt();
		sequence = (AttlistDecl) in.readObject();
		annotation = (XsdParticle) in.readObject();
	}
}
