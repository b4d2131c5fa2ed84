/*
 * Schema component of node type 13 that holds a name, occurrence bounds, a default value, a length
 * and at most one content child. These are filled through numeric property ids and addChild, then
 * saved through private object-stream hooks. Both bounds start at 1, so a particle with no
 * occurrence properties set occurs exactly once.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ParticleNode extends SchemaComponent {

	protected transient String name;
	protected transient int minOccurs = 1;
	protected transient int maxOccurs = 1;
	protected transient Object defaultValue;
	protected transient ObjectArrayList fixedFacets;
	protected transient ObjectArrayList enumFacets;
	protected transient int length;
	protected ElementBase content;

	protected ParticleNode(SchemaDecl owner) throws QueryException {
		super(owner, 13);
	}

	/**
	 * Id 18 sets maxOccurs and id 19 sets minOccurs through ValueParser.parseInt, so a max of "5"
	 * gives 5 and "unbounded" gives -1. For id 18 a null value throws NullPointerException from
	 * the equals call. Id 20 keeps the default as the raw string.
	 */
	protected void setStringProperty(int propId, String value) throws QueryException {

		switch (propId) {

		case 2:
			this.name = value;
			break;

		case 18:
			// -1 stands for "unbounded"
			if (value.equals("unbounded")) {
				maxOccurs = -1;
			} else {
				maxOccurs = ValueParser.parseInt(value);
			}
			break;

		case 19:
			minOccurs = ValueParser.parseInt(value);
			break;

		case 20:

			defaultValue = value;
			break;
		default:
		}
	}

	protected void setIntProperty(int propId, int value) throws QueryException {

		switch (propId) {

		case 23:
			this.length = value;
			break;
		default:
		}
	}

	/**
	 * Accepts a single child of node type 23 as content; a repeat throws code "1" and any other
	 * type throws code "3".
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
	 * Order is name, min, max, default, both facet lists, length, content; readState reads the
	 * same sequence.
	 */
	private synchronized void writeState(ObjectOutputStream stream) throws IOException {

		XmlUtils.writeNullableString(stream, name);
		stream.writeInt(minOccurs);
		stream.writeInt(maxOccurs);
		stream.writeObject(defaultValue);
		stream.writeObject(fixedFacets);
		stream.writeObject(enumFacets);
		stream.writeInt(length);
		stream.writeObject(content);
	}

	private synchronized void readState(ObjectInputStream stream) throws IOException, ClassNotFoundException {

		name = XmlUtils.readNullableString(stream);
		minOccurs = stream.readInt();
		maxOccurs = stream.readInt();
		defaultValue = stream.readObject();
		fixedFacets = (ObjectArrayList) stream.readObject();
		enumFacets = (ObjectArrayList) stream.readObject();
		length = stream.readInt();
		content = (ElementBase) stream.readObject();
	}
}
