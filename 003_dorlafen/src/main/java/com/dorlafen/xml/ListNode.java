/*
 * Stores two strings set by property codes 30 and 31 and serializes them together with an
 * attribute list; it accepts no children. readObject and writeObject call only readFields and
 * writeFields, so the byte layout is name, namespace, then the list.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ListNode extends SchemaComponent {
	protected transient String name;
	protected transient String namespace;

	transient ObjectArrayList attributes;

	protected ListNode(ElementDecl2 parent) throws XmlException {
		super(parent, 25);
	}

	/**
	 * Codes other than 30 and 31 change nothing.
	 */
	protected void setStringProperty(int name, String value) throws XmlException {
		switch (name) {
		case 30:
			this.name = value;
			break;
		case 31:
			this.namespace = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		// Every child is refused with reason "3", since addChild has no accepted case.
		throw new XmlException(787202, "3",
				getName() + " doesn't allow sub " + child.getName());
	}

	private synchronized void writeFields(ObjectOutputStream out) throws IOException {
		XmlUtil.writeString(out, name);
		XmlUtil.writeString(out, namespace);
		out.writeObject(attributes);
	}

	private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
		name = XmlUtil.readString(in);
		namespace = XmlUtil.readString(in);
		attributes = (ObjectArrayList) in.readObject();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeFields(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readFields(in);
	}
}
