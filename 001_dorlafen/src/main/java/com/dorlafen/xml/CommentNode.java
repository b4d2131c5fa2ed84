/*
 * A leaf schema component of node type 24 that keeps one text property and accepts no children;
 * its state is written and read back as text, then childList.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class CommentNode extends SchemaComponent {
	protected transient String text;
	transient ObjectArrayList childList;

	protected CommentNode(SchemaDecl parent) throws QueryException {
		super(parent, 24);
	}

	/**
	 * Only id 30 sets text; other ids are ignored.
	 */
	protected void setProperty(int id, String value) throws QueryException {
		switch (id) {
		case 30:
			this.text = value;
			break;
		}
	}

	/**
	 * Every child is refused with error code 3, whatever its type.
	 */
	protected void addChild(SchemaComponent child) throws QueryException {
		throw new QueryException(2, "3", getDisplayName()
				+ " doesn't allow sub " + child.getDisplayName());
	}

	private synchronized void writeState(ObjectOutputStream oos)
			throws IOException {
		XmlUtils.writeNullableString(oos, this.text);
		oos.writeObject(this.childList);
	}

	private synchronized void readState(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		this.text = XmlUtils.readNullableString(ois);
		this.childList = ((ObjectArrayList) ois.readObject());
	}
}
