/*
 * Schema component of node type 28 that holds the string given for property id 2, a value
 * converted through resolveValue, an optional annotation and at most one child of type 26, held as
 * an ItemTypeNode. Properties arrive by numeric id and children through addChild. The state is
 * saved and restored by private object-stream hooks in matching order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class XmlAttributeNode extends SchemaComponent {

	protected transient String text;
	protected transient String parsedValue;
	protected transient ElementBase annotation;
	protected transient ItemTypeNode simpleContent;

	protected XmlAttributeNode(SchemaDecl owner) throws QueryException {
		super(owner, 28);
	}

	protected void setStringProperty(int propId, String value) throws QueryException {

		switch (propId) {

		case 2:
			this.text = value;
			break;

		// Id 32 is not stored as given: the inherited resolveValue converts it first, and the
		// converted result is what writeState saves.
		case 32:
			this.parsedValue = resolveValue(value);
			break;
		default:
		}
	}

	/**
	 * An annotation (type 23) and simple content (type 26) may each appear once; a repeat throws
	 * code "1" and any other child type throws code "3".
	 */
	protected void addChild(SchemaComponent child) throws QueryException {

		switch (child.nodeType) {

		case 23:
			if (annotation != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow more than one ").append(child.getTagName()).toString());
			annotation = (ElementBase) child;
			break;
		case 26:

			if (simpleContent != null)
				throw new QueryException(2, "1", new StringBuffer().append(getTagName())
						.append(" doesn't allow more than one ").append(child.getTagName()).toString());
			simpleContent = (ItemTypeNode) child;
			break;
		default:

			throw new QueryException(2, "3", new StringBuffer().append(getTagName())
					.append(" doesn't allow sub ").append(child.getTagName()).toString());
		}
	}

	/**
	 * The order text, parsedValue, annotation, simpleContent must match readState.
	 */
	private synchronized void writeState(ObjectOutputStream stream) throws IOException {

		XmlUtils.writeNullableString(stream, text);
		XmlUtils.writeNullableString(stream, parsedValue);
		stream.writeObject(annotation);
		stream.writeObject(simpleContent);
	}

	private synchronized void readState(ObjectInputStream stream) throws IOException, ClassNotFoundException {

		text = XmlUtils.readNullableString(stream);
		parsedValue = XmlUtils.readNullableString(stream);
		annotation = (ElementBase) stream.readObject();
		simpleContent = (ItemTypeNode) stream.readObject();
	}
}
