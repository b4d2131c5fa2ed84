/*
 * A schema component of node type 34 holding a name, a value and an ordered list of child
 * components of a fixed set of types. setProperty and addChild fill it while the schema tree is
 * built, and writeState and readState persist it.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ComplexNode extends SchemaComponent {
	protected transient String name;
	protected transient String value;
	protected transient ObjectArrayList children;

	protected ComplexNode(SchemaDecl parent) throws QueryException {
		super(parent, 34);
	}

	/**
	 * Id 2 sets name and id 44 sets value; other ids are ignored.
	 */
	protected void setProperty(int id, String value) throws QueryException {
		switch (id) {
		case 2:
			this.name = value;
			break;
		case 44:
			this.value = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws QueryException {
		switch (child.nodeType) {
		case 1:
		case 2:
		case 3:
		case 8:
		case 9:
		case 22:
		case 23:
		case 26:
			// The list is created on the first accepted child, so children stays null for a
			// component with none and is written as null.
			if (this.children == null) {
				this.children = new ObjectArrayList();
			}
			this.children.add(child);
			break;
		default:
			throw new QueryException(2, "3", getDisplayName()
					+ " doesn't allow sub " + child.getDisplayName());
		}
	}

	/**
	 * Name, value and the children are written here, in the order readState reads them.
	 */
	private synchronized void writeState(ObjectOutputStream oos)
			throws IOException {
		XmlUtils.writeNullableString(oos, this.name);
		XmlUtils.writeNullableString(oos, this.value);
		oos.writeObject(this.children);
	}

	private synchronized void readState(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		this.name = XmlUtils.readNullableString(ois);
		this.value = XmlUtils.readNullableString(ois);
		this.children = (ObjectArrayList) ois.readObject();
	}
}
