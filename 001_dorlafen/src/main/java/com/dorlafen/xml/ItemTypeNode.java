/*
 * Schema component of node type 26 that records a name, a type name, block flags, an optional
 * annotation and at most one of three mutually exclusive children of node types 27, 28 and 29.
 * addChild checks that each slot is filled only once and that no two of the three exclusive slots
 * are filled together, so whichever of them arrives first decides what kind of content the node
 * holds. The built state is written and read through private object-stream hooks in a fixed field
 * order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ItemTypeNode extends SchemaComponent {

	protected transient int blockFlags;
	protected transient String name;
	protected transient String typeName;
	protected transient ElementBase annotation;
	protected transient StringCodec particle;
	protected transient XmlAttributeNode attributeUse;
	protected transient ElementNode simpleContentRef;

	protected ItemTypeNode(SchemaDecl owner) throws QueryException {
		super(owner, 26);
	}

	/**
	 * Id 2 sets name and id 5 sets typeName; other ids are ignored.
	 */
	protected void setStringProperty(int propId, String value) throws QueryException {

		switch (propId) {

		case 2:
			this.name = value;
			break;

		case 5:
			typeName = value;
			break;
		default:
		}
	}

	/**
	 * Only id 13 is taken, as blockFlags.
	 */
	protected void setIntProperty(int propId, int value) throws QueryException {

		switch (propId) {

		case 13:
			this.blockFlags = value;
			break;
		default:
		}
	}

	/**
	 * Each exclusive case first checks its own slot and then the other two, so a repeated child
	 * reports "more than one" before any coexistence error. Example: adding type 27 and then type
	 * 28 fails in case 28 because particle is already set, and the message names both tags. Both
	 * kinds of error use code "1"; unknown types throw code "3".
	 */
	protected void addChild(SchemaComponent child) throws QueryException {

		switch (child.nodeType) {

		// The annotation slot (type 23) is separate from the three exclusive slots and may sit
		// beside any of them.
		case 23:
			if (annotation != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow more than one ").append(child.getTagName()).toString());
			annotation = (ElementBase) child;
			break;
		case 27:

			if (particle != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow more than one ").append(child.getTagName()).toString());
			if (attributeUse != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow coexistence of ").append(child.getTagName()).append(" and ")
						.append(attributeUse.getTagName()).toString());
			if (simpleContentRef != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow coexistence of ").append(child.getTagName()).append(" and ")
						.append(simpleContentRef.getTagName()).toString());
			particle = (StringCodec) child;
			break;
		case 28:

			if (attributeUse != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow more than one ").append(child.getTagName()).toString());
			if (particle != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow coexistence of ").append(child.getTagName()).append(" and ")
						.append(particle.getTagName()).toString());
			if (simpleContentRef != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow coexistence of ").append(child.getTagName()).append(" and ")
						.append(simpleContentRef.getTagName()).toString());
			attributeUse = (XmlAttributeNode) child;
			break;
		case 29:

			if (simpleContentRef != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow more than one ").append(child.getTagName()).toString());
			if (particle != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow coexistence of ").append(child.getTagName()).append(" and ")
						.append(particle.getTagName()).toString());
			if (attributeUse != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow coexistence of ").append(child.getTagName()).append(" and ")
						.append(attributeUse.getTagName()).toString());
			simpleContentRef = (ElementNode) child;
			break;
		default:

			throw new QueryException(2, "3", new StringBuffer().append(getTagName())
					.append(" doesn't allow sub ").append(child.getTagName()).toString());
		}
	}

	/**
	 * blockFlags goes first here, unlike the name-first order of the sibling components; readState
	 * mirrors this order.
	 */
	private synchronized void writeState(ObjectOutputStream stream) throws IOException {

		stream.writeInt(blockFlags);
		XmlUtils.writeNullableString(stream, name);
		XmlUtils.writeNullableString(stream, typeName);
		stream.writeObject(annotation);
		stream.writeObject(particle);
		stream.writeObject(attributeUse);
		stream.writeObject(simpleContentRef);
	}

	private synchronized void readState(ObjectInputStream stream) throws IOException, ClassNotFoundException {

		blockFlags = stream.readInt();
		name = XmlUtils.readNullableString(stream);
		typeName = XmlUtils.readNullableString(stream);
		annotation = (ElementBase) stream.readObject();
		particle = (StringCodec) stream.readObject();
		attributeUse = (XmlAttributeNode) stream.readObject();
		simpleContentRef = (ElementNode) stream.readObject();
	}
}
