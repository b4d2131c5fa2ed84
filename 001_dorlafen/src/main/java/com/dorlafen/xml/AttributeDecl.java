/*
 * Records one attribute declaration from a schema. setStringProperty stores the name, default,
 * fixed and use strings, each chosen by numeric attribute code. addChild accepts at most one
 * annotation child and rejects every other child code with a QueryException. writeState and
 * readState stream the four strings and the annotation in one fixed order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class AttributeDecl extends SchemaComponent
{
	protected transient String name;
	protected transient String defaultValue;
	protected transient String fixedValue;
	protected transient String useValue;
	transient ElementBase annotation;

	protected AttributeDecl(SchemaDecl parent) throws QueryException
	{
		super(parent, 22);
	}

	protected void setStringProperty(int attr, String value) throws QueryException
	{
		switch (attr)
		{
		case 2:
			this.name = value;
			break;
		case 5:
			this.defaultValue = value;
			break;
		case 28:
			this.fixedValue = value;
			break;
		case 29:
			this.useValue = value;
			break;
		// Attribute codes other than 2, 5, 28 and 29 are ignored without error.
		default:
		}
	}

	protected void addChild(SchemaComponent child) throws QueryException
	{
		switch (child.code)
		{
		case 23:
			// A second annotation raises error "1", and the first one is kept.
			if (annotation == null) annotation = (ElementBase) child;
			else throw new QueryException(2, "1", describe()
				+ " doesn't allow more than one " + child.describe());
			break;
		default:
			throw new QueryException(2, "3", describe() + " doesn't allow sub "
				+ child.describe());
		}

	}

	private synchronized void writeState(ObjectOutputStream out) throws IOException
	{
		XmlUtils.writeNullableString(out, name);
		XmlUtils.writeNullableString(out, defaultValue);
		XmlUtils.writeNullableString(out, fixedValue);
		XmlUtils.writeNullableString(out, useValue);
		out.writeObject(annotation);
	}

	private synchronized void readState(ObjectInputStream aStream) throws IOException,
		ClassNotFoundException
	{
		// Fields are read back in exactly the order writeState wrote them, so the two methods must
		// change together.
		name = XmlUtils.readNullableString(aStream);
		defaultValue = XmlUtils.readNullableString(aStream);
		fixedValue = XmlUtils.readNullableString(aStream);
		useValue = XmlUtils.readNullableString(aStream);
		annotation = (ElementBase) aStream.readObject();
	}

}
