/*
 * Records a schema node's settings and its nested components. setStringProperty and setIntProperty
 * copy values into fields chosen by numeric attribute code and ignore unknown codes. The
 * target-namespace code is checked against the enclosing schema when one is present. addChild
 * appends any of thirteen accepted child codes to an ordered list and rejects the rest with error
 * "3". writeObject delegates to writeState and readObject to readState, which stream every field
 * in one matching order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SchemaDecl is a simple POJO to store the structure of its targeted schema document.
 */
class SchemaDecl extends SchemaComponent
{
	protected transient String name;
	protected transient String version;
	protected transient int block;
	protected transient int blockDefault;
	protected transient String finalDefault;
	protected transient boolean isMixed;
	protected transient String documentation;
	protected transient String substitutionGroup;
	protected transient boolean isAbstract;
	protected transient com.dorlafen.global.ObjectArrayList children;

	transient boolean hasDefault;
	private transient String targetNamespace;

	protected SchemaDecl(SchemaDecl base) throws QueryException
	{
		super(base, 30);
	}

	protected void setStringProperty(int attr, String value) throws QueryException
	{
		switch (attr)
		{
		case 2:
			this.name = value;
			break;
		// With an enclosing schema, null sets hasDefault and is stored as null, and an empty
		// string is accepted. Any other value must equal the outer target namespace: an outer
		// "urn:a" with a nested "urn:b" throws err:XQST0058. Without an enclosing schema, null is
		// stored as the empty string.
		case 7:
			// a nested schema must match the enclosing target namespace
			if (schema != null)
			{
				if (value == null) hasDefault = true;
				else if (value.length() > 0 && !value.equals(schema.targetNamespace))
					throw new QueryException(2, "err:XQST0058", "value should be "
						+ schema.targetNamespace + ", but met " + value);
			}
			else if (value == null) value = "";
			this.targetNamespace = value;
			break;
		case 26:
			this.version = value;
			break;
		case 31:
			this.documentation = value;
			break;
		case 36:
			this.substitutionGroup = resolveName(value);
			break;
		case 39:
			this.finalDefault = value;
			break;
		default:
		}
	}

	protected void setIntProperty(int attr, int value) throws QueryException
	{
		switch (attr)
		{
		case 34:
			// Only the value 1 counts as true, so 0, 2 or -1 all give false; the same holds for
			// isMixed.
			this.isAbstract = value == 1;
			break;
		case 35:
			this.block = value;
			break;
		case 37:
			this.isMixed = (value == 1);
			break;
		case 38:
			this.blockDefault = value;
			break;
		default:
		}
	}

	protected void addChild(SchemaComponent child) throws QueryException
	{
		switch (child.code)
		{
		case 1:
		case 2:
		case 3:
		case 8:
		case 9:
		case 22:
		case 23:
		case 26:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			// The list is created on the first accepted child, so a schema with no children keeps
			// children null, and that null is what gets serialized.
			if (children == null) children = new com.dorlafen.global.ObjectArrayList();
			children.append(child);
			break;
		default:
			throw new QueryException(2, "3", describe() + " doesn't allow sub "
				+ child.describe());
		}

	}

	private synchronized void writeState(ObjectOutputStream out) throws IOException
	{
		// readState reads these twelve values in this exact order, so adding or moving a field
		// means changing both methods.
		out.writeBoolean(isAbstract);
		out.writeInt(block);
		XmlUtils.writeNullableString(out, substitutionGroup);
		XmlUtils.writeNullableString(out, version);
		out.writeBoolean(isMixed);
		out.writeInt(blockDefault);
		XmlUtils.writeNullableString(out, name);
		out.writeBoolean(hasDefault);
		XmlUtils.writeNullableString(out, targetNamespace);
		XmlUtils.writeNullableString(out, finalDefault);
		XmlUtils.writeNullableString(out, documentation);
		out.writeObject(children);
	}

	private synchronized void readState(ObjectInputStream aStream) throws IOException,
		ClassNotFoundException
	{
		isAbstract = aStream.readBoolean();
		block = aStream.readInt();
		substitutionGroup = XmlUtils.readNullableString(aStream);
		version = XmlUtils.readNullableString(aStream);
		isMixed = aStream.readBoolean();
		blockDefault = aStream.readInt();
		name = XmlUtils.readNullableString(aStream);
		hasDefault = aStream.readBoolean();
		targetNamespace = XmlUtils.readNullableString(aStream);
		finalDefault = XmlUtils.readNullableString(aStream);
		documentation = XmlUtils.readNullableString(aStream);
		children = (com.dorlafen.global.ObjectArrayList) aStream.readObject();
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		writeState(out);
	}

	private void readObject(ObjectInputStream aStream) throws IOException,
		ClassNotFoundException
	{
		readState(aStream);
	}
}
