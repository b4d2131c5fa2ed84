/*
 * Collects an element declaration's name, the qualified names resolved from repeated property-33
 * values, one attribute list and any number of type-26 children, and saves or restores them
 * through writeState and readState in a fixed order.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ElementNode extends SchemaComponent {
	protected transient String elementName;
	protected transient ObjectArrayList qnames;
	protected transient AttlistDecl attlist;
	protected transient ObjectArrayList subNodes;

	protected ElementNode(ElementDecl2 root) throws XmlException {
		super(root, 29);
	}
	
	protected void setProperty(int field, String value)
	throws XmlException {
		switch (field)
		{
		case 2:
			elementName = value;
			break;
		case 33:
			// The list is created lazily, so qnames stays null until the first such value arrives;
			// each value is appended, duplicates included.
			if (qnames == null) {
				qnames = new ObjectArrayList();
			}
			qnames.add(resolveQName(value));
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.nodeType) {
		case 23:
			if (attlist != null) {
				throw new XmlException(787202, "1",
						getName()	+ " doesn't allow more than one " + child.getName());
			}
			attlist = (AttlistDecl)child;
			break;
		case 26:
			// Type-26 children keep the order in which addChild received them.
			if (subNodes == null) {
				subNodes = new ObjectArrayList();
			}
			subNodes.add(child);
			break;
		default:
			throw new XmlException(787202, "3",
					getName() + " doesn't allow sub " + child.getName());
		}
	}

	private synchronized void writeState(ObjectOutputStream out) throws IOException {
		XmlUtil.writeString(out, elementName);
		out.writeObject(qnames);
		out.writeObject(attlist);
		out.writeObject(subNodes);
	}
	
	/**
	 * Reads back in writeState's order; a list that was null when written comes back null.
	 */
	private synchronized void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
		elementName = XmlUtil.readString(in);
		qnames = (ObjectArrayList)in.readObject();
		attlist = (AttlistDecl)in.readObject();
		subNodes = (ObjectArrayList)in.readObject();
	}
}
