/*
 * Schema component of node type 14 that collects a declaration's name, default value, length and
 * at most one content child while the schema is built, then saves them through private
 * object-stream hooks. Properties arrive through setStringProperty and setIntProperty keyed by
 * numeric ids, and children arrive through addChild. Unknown property ids are ignored, while
 * unknown child types are rejected.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ElementDeclaration extends SchemaComponent {

	protected transient String name;
	protected transient Object defaultValue;
	protected transient ObjectArrayList fixedFacets;
	protected transient ObjectArrayList enumFacets;
	protected transient int length;
	protected transient ElementBase content;

	protected ElementDeclaration(SchemaDecl owner) throws QueryException {
		super(owner, 14);
	}

	/**
	 * Id 2 sets the name and id 20 sets the default value, kept as the raw string; other ids fall
	 * through silently.
	 */
	protected void setStringProperty(int propId, String value) throws QueryException {

		switch (propId) {

		case 2:
			this.name = value;
			break;

		case 20:

			defaultValue = value;
			break;
		default:
		}
	}

	/**
	 * Only id 23 is taken, as the length.
	 */
	protected void setIntProperty(int propId, int value) throws QueryException {

		switch (propId) {

		case 23:
			this.length = value;
			break;
		default:
		}
	}

	/**
	 * Only child node type 23 is accepted, and only once; a second one throws code "1" and any
	 * other type throws code "3", both with messages built from the tag names.
	 */
	protected void addChild(SchemaComponent child) throws QueryException {

		switch (child.nodeType) {

		case 23:
			if (content != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow more than one ").append(child.getTagName()).toString());
			content = (ElementBase) child;
			break;
		default:

			throw new QueryException(2, "3", new StringBuffer().append(getTagName())
					.append(" doesn't allow sub ").append(child.getTagName()).toString());
		}
	}

	/**
	 * Field order here must match readState exactly: name, default, both facet lists, length,
	 * content.
	 */
	private synchronized void writeState(ObjectOutputStream stream) throws IOException {

		XmlUtils.writeNullableString(stream, name);
		stream.writeObject(defaultValue);
		stream.writeObject(fixedFacets);
		stream.writeObject(enumFacets);
		stream.writeInt(length);
		stream.writeObject(content);
	}

	private synchronized void readState(ObjectInputStream stream) throws IOException, ClassNotFoundException {

		name = XmlUtils.readNullableString(stream);
		defaultValue = stream.readObject();
		fixedFacets = (ObjectArrayList) stream.readObject();
		enumFacets = (ObjectArrayList) stream.readObject();
		length = stream.readInt();
		content = (ElementBase) stream.readObject();
	}
}
