/*
 * Schema component of kind 0x17 that keeps a name and a list of child components.
 * setStringProperty stores property 2 as the name and ignores every other property code. addChild
 * accepts only components of kind 24 or 25.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ElementBase extends SchemaComponent {
	protected transient String name;
	transient ObjectArrayList childNodes;

	protected ElementBase(SchemaDecl schemadecl) throws QueryException {
		super(schemadecl, 0x17);
	}

	protected void setStringProperty(int i, String s) throws QueryException {
		switch (i) {
		case 2:
			name = s;
			break;
		}
	}

	protected void addChild(SchemaComponent schemacomponent) throws QueryException {
		switch (schemacomponent.kind) {
		case 24:
		case 25:
			// The child list is created with the first accepted child, so it stays null for an
			// element that has none.
			if (childNodes == null) {
				childNodes = new ObjectArrayList();
			}
			childNodes.add(schemacomponent);
			return;
		}
		// Any other kind is rejected with a fatal QueryException that names both components.
		throw new QueryException(2, "3", (new StringBuffer()).append(getName())
				.append(" doesn't allow sub ").append(schemacomponent.getName())
				.toString());
	}

	private synchronized void writeState(ObjectOutputStream out) throws IOException {
		XmlUtils.writeNullableString(out, name);
		out.writeObject(childNodes);
	}

	private synchronized void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
		name = XmlUtils.readNullableString(in);
		childNodes = (ObjectArrayList) in.readObject();
	}
}
