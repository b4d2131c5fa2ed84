/*
 * Gathers a component's flags, occurrence bounds, name and namespace, and sorts its children into
 * slots by kind code. Repeatable kinds go into the attributes and attributeGroups lists, while
 * particle, choice, wildcard and sequence each take at most one child. Boolean properties go
 * through SchemaValues.parseBoolean, and counts arrive already as ints through setIntProperty.
 * writeFields and readFields mirror each other: seven scalar fields, then six child slots.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ParticleNode extends SchemaComponent {
	protected transient boolean mixed;
	protected transient int minOccurs;
	protected transient int maxOccurs;
	protected transient String name;
	protected transient boolean isAbstract;
	protected transient String namespace;
	/**
	 * nillable starts true, unlike the other flags, and stays true unless code 15 sets it from
	 * text.
	 */
	protected transient boolean nillable = true;

	protected transient AttlistDecl sequence;
	protected transient SchemaComponent particle;
	protected transient SchemaComponent choice;
	protected transient ObjectArrayList attributes;
	protected transient XsdAttribute wildcard;
	protected transient ObjectArrayList attributeGroups;

	protected ParticleNode(ElementDecl2 parent) throws XmlException {
		super(parent, 3);
	}

	protected void setStringProperty(int name, String value) throws XmlException {
		switch (name) {
		case 2:
			this.name = value;
			break;
		case 5:
			this.namespace = value;
			break;
		case 11:
			this.mixed = SchemaValues.parseBoolean(value);
			break;
		case 14:
			this.isAbstract = SchemaValues.parseBoolean(value);
			break;
		case 15:
			this.nillable = SchemaValues.parseBoolean(value);
			break;
		}
	}

	protected void setIntProperty(int name, int value) throws XmlException {
		switch (name) {
		case 12:
			this.minOccurs = value;
			break;
		case 13:
			this.maxOccurs = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.typeCode) {
		// Codes 1 and 8 share one list, so their children interleave in arrival order; for
		// example, children 1, 8, 1 give a three-entry list.
		case 1:
		case 8:
			if (attributes == null)
				attributes = new ObjectArrayList();
			attributes.add(child);
			break;
		// Codes 4, 6 and 7 compete for the single particle slot: after a code-4 child, a code-7
		// child fails with reason "1".
		case 4:
		case 6:
		case 7:
			if (particle != null)
				throw new XmlException(787202, "1",
						getName() + " doesn't allow more than one " + child.getName());

			particle = child;
			break;
		// Likewise, codes 9 through 12 share the single choice slot.
		case 9:
		case 10:
		case 11:
		case 12:
			if (choice != null)
				throw new XmlException(787202, "1",
						getName() + " doesn't allow more than one " + child.getName());
			choice = child;
			break;
		case 14:
			if (wildcard != null)
				throw new XmlException(787202, "1",
						getName() + " doesn't allow more than one " + child.getName());
			wildcard = (XsdAttribute) child;
			break;
		// Code-21 children may repeat; the list is created lazily and stays null when none arrive.
		case 21:
			if (attributeGroups == null)
				attributeGroups = new ObjectArrayList();
			attributeGroups.add(child);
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
		out.writeBoolean(mixed);
		out.writeInt(minOccurs);
		out.writeInt(maxOccurs);
		XmlUtil.writeString(out, name);
		out.writeBoolean(isAbstract);
		XmlUtil.writeString(out, namespace);
		out.writeBoolean(nillable);

		out.writeObject(sequence);
		out.writeObject(particle);
		out.writeObject(choice);
		out.writeObject(attributes);
		out.writeObject(wildcard);
		out.writeObject(attributeGroups);
	}

	/**
	 * Reading back overwrites the initial true of nillable with the stored value.
	 */
	private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
		mixed = in.readBoolean();
		minOccurs = in.readInt();
		maxOccurs = in.readInt();
		name = XmlUtil.readString(in);
		isAbstract = in.readBoolean();
		namespace = XmlUtil.readString(in);
		nillable = in.readBoolean();

		sequence = (AttlistDecl) in.readObject();
		particle = (SchemaComponent) in.readObject();
		choice = (SchemaComponent) in.readObject();
		attributes = (ObjectArrayList) in.readObject();
		wildcard = (XsdAttribute) in.readObject();
		attributeGroups = (ObjectArrayList) in.readObject();
	}
}
