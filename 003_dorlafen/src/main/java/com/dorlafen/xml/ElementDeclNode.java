/*
 * Gathers an element declaration's properties and children. String codes go to setStringProperty,
 * which parses booleans and counts through SchemaValues; integer codes go to setIntProperty;
 * children arrive through addChild. Unrecognised property codes are ignored, while an unknown
 * child kind raises XmlException. writeFields and readFields stream all seventeen transient fields
 * in one fixed order, which the two methods must keep identical.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ElementDeclNode extends SchemaComponent {
	protected transient boolean mixed;
	protected transient int minOccurs;
	protected transient String name;
	protected transient int maxOccurs;
	protected transient String form;
	protected transient int length;
	protected transient String type;
	protected transient int occurs;
	protected transient int fixedValue;
	protected transient String defaultValue;
	protected transient boolean nillable;
	protected transient String ref;
	protected transient ObjectArrayList identityConstraints;
	protected transient String substitutionGroup;
	protected transient String targetNamespace;

	protected transient AttlistDecl annotation;
	protected transient ObjectArrayList particles;

	protected ElementDeclNode(ElementDecl2 parent) throws XmlException {
		super(parent, 2);
	}

	protected void setStringProperty(int name, String value) throws XmlException {
		switch (name) {
		case 1:
			this.name = value;
			break;
		case 3:
			this.form = value;
			break;
		case 11:
			this.mixed = SchemaValues.parseBoolean(value);
			break;
		case 42:
			this.nillable = SchemaValues.parseBoolean(value);
			break;
		case 5:
			this.defaultValue = value;
			break;
		case 2:
			this.type = value;
			break;
		case 19:
			// fixedValue is stored as a parsed non-negative int, not as raw text the way
			// defaultValue is.
			this.fixedValue = SchemaValues.parseNonNegativeInt(value);
			break;
		case 7:
			this.substitutionGroup = value;
			break;
		case 8:
			// targetNamespace and ref pass through resolve; the other string properties are stored
			// as written.
			this.targetNamespace = resolve(value);
			break;
		case 6:
			this.ref = resolve(value);
			break;
		case 43:
			// Code 43 accumulates: each call appends one resolved value, so two calls give a
			// two-entry list, and with no call the list stays null.
			if (identityConstraints == null)
				identityConstraints = new ObjectArrayList();
			identityConstraints.add(resolve(value));
			break;
		// The match against "unbounded" is exact and case-sensitive, so "Unbounded" is handed to
		// parseNonNegativeInt instead.
		case 18:
			// -1 stands for an unbounded count
			if (value.equals("unbounded"))
				this.occurs = -1;
			else
				this.occurs = SchemaValues.parseNonNegativeInt(value);
			break;
		}
	}

	/**
	 * minOccurs and maxOccurs set here are separate from occurs, which is set from text under code
	 * 18.
	 */
	protected void setIntProperty(int name, int value) throws XmlException {
		switch (name) {
		case 4:
			this.length = value;
			break;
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
		case 23:
			if (annotation != null)
				throw new XmlException(787202, "1",
						getName() + " doesn't allow more than one " + child.getName());

			annotation = (AttlistDecl) child;
			break;
		// Six child kinds share the particles list in the order they are added. Repeats of any of
		// them are allowed, unlike the single annotation.
		case 3:
		case 15:
		case 16:
		case 17:
		case 20:
		case 26:
			if (particles == null)
				particles = new ObjectArrayList();
			particles.add(child);
			break;
		default:
			throw new XmlException(787202, "3",
					getName() + " doesn't allow sub " + child.getName());
		}
	}

	/**
	 * readFields reads back exactly this sequence of booleans, ints, strings and objects, so any
	 * reordering shifts every later field.
	 */
	private synchronized void writeFields(ObjectOutputStream out) throws IOException {
		out.writeBoolean(mixed);
		out.writeInt(minOccurs);
		XmlUtil.writeString(out, name);
		out.writeInt(maxOccurs);
		XmlUtil.writeString(out, form);
		out.writeInt(length);
		XmlUtil.writeString(out, type);
		out.writeInt(occurs);
		out.writeInt(fixedValue);
		XmlUtil.writeString(out, defaultValue);
		out.writeBoolean(nillable);
		XmlUtil.writeString(out, ref);
		out.writeObject(identityConstraints);
		XmlUtil.writeString(out, substitutionGroup);
		XmlUtil.writeString(out, targetNamespace);

		out.writeObject(annotation);
		out.writeObject(particles);
	}

	private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
		mixed = in.readBoolean();
		minOccurs = in.readInt();
		name = XmlUtil.readString(in);
		maxOccurs = in.readInt();
		form = XmlUtil.readString(in);
		length = in.readInt();
		type = XmlUtil.readString(in);
		occurs = in.readInt();
		fixedValue = in.readInt();
		defaultValue = XmlUtil.readString(in);
		nillable = in.readBoolean();
		ref = XmlUtil.readString(in);
		identityConstraints = (ObjectArrayList) in.readObject();
		substitutionGroup = XmlUtil.readString(in);
		targetNamespace = XmlUtil.readString(in);

		annotation = (AttlistDecl) in.readObject();
		particles = (ObjectArrayList) in.readObject();
	}
}
