/*
 * Builds one element declaration from attribute codes and child components. setStringProperty
 * fills the name, the default value, a type name passed through resolveName, and the occurrence
 * bounds. addChild admits one annotation plus at most one of three mutually exclusive children: a
 * Restriction as anonymous type (code 10), an identity constraint (code 28) or a key reference
 * (code 29). writeState and readState stream every field in the same fixed order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ElementDecl extends SchemaComponent
{
	protected transient String name;
	protected transient String typeName;
	protected transient String defaultValue;
	protected transient IdentityConstraint uniqueConstraint;
	protected transient KeyRef keyConstraint;
	protected transient Restriction anonymousType;
	protected transient ElementBase annotation;

	/**
	 * Both bounds default to 1 when their attributes are absent, and maxOccurs encodes "unbounded"
	 * as -1.
	 */
	protected transient int maxOccurs = 1;
	protected transient int minOccurs = 1;

	protected ElementDecl(SchemaDecl parent) throws QueryException
	{
		super(parent, 9);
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
		case 6:
			// Only the text returned by resolveName is kept, not the raw attribute value.
			this.typeName = resolveName(value);
			break;
		case 18:
			// Example: "unbounded" gives -1, " 3 " is trimmed to 3, and "-2" raises err:FOAR0002
			// from parseNonNegative.
			if (value.equals("unbounded")) this.maxOccurs = -1;
			else this.maxOccurs = ValueParser.parseNonNegative(value);
			break;
		case 19:
			// minOccurs has no "unbounded" form, so that text fails integer parsing and becomes a
			// QueryException.
			this.minOccurs = ValueParser.parseNonNegative(value);
			break;
		default:
		}
	}

	protected void addChild(SchemaComponent child) throws QueryException
	{
		switch (child.code)
		{
		case 23:
			if (annotation == null) annotation = (ElementBase) child;
			else throw new QueryException(2, "1", describe()
				+ " doesn't allow more than one " + child.describe());
			break;
		// Each of codes 10, 28 and 29 checks the other two slots, so whichever arrives first
		// blocks the rest, regardless of order.
		case 10:
			if (anonymousType == null)
			{
				if (uniqueConstraint == null)
				{
					if (keyConstraint == null)
						anonymousType = (Restriction) child;
					else
						throw new QueryException(2, "1", describe()
							+ " doesn't allow coexistence of " + child.describe() + " and "
							+ keyConstraint.describe());
				}
				else throw new QueryException(2, "1", describe()
					+ " doesn't allow coexistence of " + child.describe() + " and " + uniqueConstraint.describe());
			}
			else throw new QueryException(2, "1", describe()
				+ " doesn't allow more than one " + child.describe());
			break;
		case 28:
			if (uniqueConstraint == null)
			{
				if (anonymousType == null)
				{
					if (keyConstraint == null) uniqueConstraint = (IdentityConstraint) child;
					else throw new QueryException(2, "1", describe()
						+ " doesn't allow coexistence of " + child.describe() + " and " + keyConstraint.describe());
				}
				else
					throw new QueryException(2, "1", describe()
						+ " doesn't allow coexistence of " + child.describe() + " and " + anonymousType.describe());
			}
			else throw new QueryException(2, "1", describe()
				+ " doesn't allow more than one " + child.describe());
			break;
		case 29:
			if (keyConstraint == null)
			{
				if (anonymousType == null)
				{
					if (uniqueConstraint == null)
						keyConstraint = (KeyRef) child;
					else
						throw new QueryException(2, "1", describe()
							+ " doesn't allow coexistence of " + child.describe() + " and "
							+ uniqueConstraint.describe());
				}
				else throw new QueryException(2, "1", describe()
					+ " doesn't allow coexistence of " + child.describe() + " and " + anonymousType.describe());
			}
			else throw new QueryException(2, "1", describe()
				+ " doesn't allow more than one " + child.describe());
			break;
		default:
			throw new QueryException(2, "3", describe() + " doesn't allow sub "
				+ child.describe());
		}

	}

	/**
	 * The order is name, both bounds, default, type name, then the four child objects. readState
	 * reads in the same sequence, and the two methods must stay aligned.
	 */
	private synchronized void writeState(ObjectOutputStream out) throws IOException
	{
		XmlUtils.writeNullableString(out, name);
		out.writeInt(maxOccurs);
		out.writeInt(minOccurs);
		XmlUtils.writeNullableString(out, defaultValue);
		XmlUtils.writeNullableString(out, typeName);
		out.writeObject(annotation);
		out.writeObject(anonymousType);
		out.writeObject(uniqueConstraint);
		out.writeObject(keyConstraint);
	}

	private synchronized void readState(ObjectInputStream aStream) throws IOException,
		ClassNotFoundException
	{
		name = XmlUtils.readNullableString(aStream);
		maxOccurs = aStream.readInt();
		minOccurs = aStream.readInt();
		defaultValue = XmlUtils.readNullableString(aStream);
		typeName = XmlUtils.readNullableString(aStream);
		annotation = (ElementBase) aStream.readObject();
		anonymousType = (Restriction) aStream.readObject();
		uniqueConstraint = (IdentityConstraint) aStream.readObject();
		keyConstraint = (KeyRef) aStream.readObject();
	}
}
