/*
 * Collects the settings of a schema component created with node type 31: a text and a boolean flag
 * from string properties, one int property, and at most one child of each of two kinds.
 * setProperty, setIntProperty and addChild fill the fields, and writeState and readState save and
 * restore them in the same order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ChoiceNode extends SchemaComponent {
	protected transient boolean flag;
	protected transient String text;
	protected transient int intValue;
	protected transient ElementBase particle;
	protected transient ParticleNode sequence;

	protected ChoiceNode(SchemaDecl parent) throws QueryException {
		super(parent, 31);
	}

	/**
	 * Only ids 2 and 40 are stored and any other id is ignored without error; id 40 goes through
	 * ValueParser.parse.
	 */
	protected void setProperty(int id, String value) throws QueryException {
		switch (id) {
		case 2:
			this.text = value;
			break;
		case 40:
			this.flag = ValueParser.parse(value);
			break;
		}
	}

	protected void setIntProperty(int id, int value) throws QueryException {
		switch (id) {
		case 17:
			this.intValue = value;
			break;
		}
	}

	/**
	 * A type 13 child becomes sequence and a type 23 child becomes particle. A second child of
	 * either kind throws with code 1, and a child of any other type throws with code 3.
	 */
	protected void addChild(SchemaComponent child) throws QueryException {
		switch (child.nodeType) {
		case 13:
			if (this.sequence != null) {
				throw new QueryException(2, "1", getDisplayName()
						+ " doesn't allow more than one "
						+ child.getDisplayName());
			}
			this.sequence = ((ParticleNode) child);
			break;
		case 23:
			if (this.particle != null) {
				throw new QueryException(2, "1", getDisplayName()
						+ " doesn't allow more than one "
						+ child.getDisplayName());
			}
			this.particle = ((ElementBase) child);
			break;
		default:
			throw new QueryException(2, "3", getDisplayName()
					+ " doesn't allow sub " + child.getDisplayName());
		}
	}

	private synchronized void writeState(ObjectOutputStream oos)
			throws IOException {
		oos.writeBoolean(this.flag);
		XmlUtils.writeNullableString(oos, this.text);
		oos.writeInt(this.intValue);
		oos.writeObject(this.particle);
		oos.writeObject(this.sequence);
	}

	private synchronized void readState(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		this.flag = ois.readBoolean();
		this.text = XmlUtils.readNullableString(ois);
		this.intValue = ois.readInt();
		this.particle = ((ElementBase) ois.readObject());
		this.sequence = ((ParticleNode) ois.readObject());
	}
}
