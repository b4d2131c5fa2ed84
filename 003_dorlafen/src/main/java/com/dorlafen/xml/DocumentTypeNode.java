/*
 * Holds a DOCTYPE declaration's name, system and public identifiers and at most one attribute-list
 * child, filled in through setProperty and addChild and saved and restored field by field through
 * writeState and readState.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * DOCTYPE declaration
 *
 */
class DocumentTypeNode extends SchemaComponent {
	protected transient String name;
	protected transient String systemId;
	protected transient String publicId;
	transient AttlistDecl attlist;
	
	protected DocumentTypeNode(ElementDecl2 root)
	throws XmlException {
		super(root, 21);
	}
	
	protected void setProperty(int field, String value)
	throws XmlException {
		// Field codes other than 2, 26 and 27 are ignored without error.
		switch (field)
		{
		case 2:
			name = value;
			break;
		case 26:
			publicId = value;
			break;
		case 27:
			systemId = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.nodeType) {
		case 23:
			// A second attribute list is rejected rather than replacing the first.
			if (attlist != null) {
				throw new XmlException(787202, "1",
						getName()	+ " doesn't allow more than one " + child.getName());
			}
			attlist = (AttlistDecl)child;
			break;
		default:
			throw new XmlException(787202, "3",
					getName() + " doesn't allow sub " + child.getName());
		}
	}
	private synchronized void writeState(ObjectOutputStream out) throws IOException {
		XmlUtil.writeString(out, name);
		XmlUtil.writeString(out, systemId);
		XmlUtil.writeString(out, publicId);
		out.writeObject(attlist);
	}
	
	/**
	 * Must read in the same order writeState writes: name, systemId, publicId, then attlist.
	 */
	private synchronized void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
		name = XmlUtil.readString(in);
		systemId = XmlUtil.readString(in);
		publicId = XmlUtil.readString(in);
		attlist = (AttlistDecl)in.readObject();
	}
}
