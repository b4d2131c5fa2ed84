/*
 * A schema component of node type 29 that gathers a name, a list of attributes built from property
 * values, one content particle and a list of further child components. Properties and children
 * arrive through setProperty and addChild, and writeState and readState persist the four fields in
 * one order.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ElementNode extends SchemaComponent {
	protected transient String name;
	protected transient ObjectArrayList attributeList;
	protected transient ElementBase content;
	protected transient ObjectArrayList childList;

	protected ElementNode(SchemaDecl parent) throws QueryException {
		super(parent, 29);
	}

	protected void setProperty(int id, String value) throws QueryException {
		switch (id) {
		case 2:
			this.name = value;
			break;
		// Each id 33 value becomes a new attribute via createAttribute, so repeated values
		// accumulate in order rather than replace each other.
		case 33:
			if (this.attributeList == null) {
				this.attributeList = new ObjectArrayList();
			}
			this.attributeList.add(createAttribute(value));
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws QueryException {
		switch (child.nodeType) {
		// Only one type 23 child is allowed as content, while type 26 children may repeat and are
		// appended to childList.
		case 23:
			if (this.content != null) {
				throw new QueryException(2, "1", getDisplayName()
						+ " doesn't allow more than one "
						+ child.getDisplayName());
			}
			this.content = ((ElementBase) child);
			break;
		case 26:
			if (this.childList == null) {
				this.childList = new ObjectArrayList();
			}
			this.childList.add(child);
			break;
		default:
			throw new QueryException(2, "3", getDisplayName()
					+ " doesn't allow sub " + child.getDisplayName());
		}
	}

	private synchronized void writeState(ObjectOutputStream oos)
			throws IOException {
		XmlUtils.writeNullableString(oos, name);
		oos.writeObject(this.attributeList);
		oos.writeObject(this.content);
		oos.writeObject(this.childList);
	}

	private synchronized void readState(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		name = XmlUtils.readNullableString(ois);
		this.attributeList = ((ObjectArrayList) ois.readObject());
		this.content = ((ElementBase) ois.readObject());
		this.childList = ((ObjectArrayList) ois.readObject());
	}
}
