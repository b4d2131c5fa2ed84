/*
 * Holds one declared attribute: its qualified name, a type code, optional enumeration values, a
 * default-kind code and a default value. The type and default-kind codes index TYPE_NAMES and
 * DEFAULT_NAMES to give their textual names. Custom serialization writes the fields in a fixed
 * order through writeState and reads them back in the same order through readState. The default
 * value passes through XmlUtils' nullable-string helpers on both sides.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class AttributeDefinition implements Serializable {

	private static final long VERSION = 1L;

	public static final int DECL_CDATA = 3;
	public static final int DECL_ID = 4;
	public static final int DECL_IDREF = 5;
	public static final int DECL_NMTOKEN = 1;
	public static final int DECL_NOTATION = 2;
	public static final int DECL_ENTITY = 7;
	public static final int DECL_ENTITIES = 8;
	public static final int DECL_NMTOKENS = 10;
	
	public static final int DEFAULT_IMPLIED = 1;
	public static final int DEFAULT_REQUIRED = 2;
	public static final int DEFAULT_FIXED = 3;
	public static final int DEFAULT_NONE = 0;
	public static final int DEFAULT_ENUM = 0;
	
	/**
	 * Indexed by type code: code 3 gives "CDATA", code 10 gives "NMTOKENS", and slot 0 is null.
	 */
	private static final String TYPE_NAMES[] = { null, "NMTOKEN", "NOTATION",
			"CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN",
			"NMTOKENS" };
	/**
	 * Indexed by default-kind code: 1 gives "#IMPLIED" and 3 gives "#FIXED", while 0, shared by
	 * DEFAULT_NONE and DEFAULT_ENUM, gives null.
	 */
	private static final String DEFAULT_NAMES[] = { null, "#IMPLIED",
			"#REQUIRED", "#FIXED" };

	/**
	 * These fields are transient because writeState and readState stream them explicitly.
	 */
	private transient QualifiedName qname;
	transient int typeCode;
	transient int defaultCode;

	public transient String defaultValue;
	transient String enumValues[];

	public AttributeDefinition(QualifiedName qualifiedname, int i,
			String values[], int j, String s) {
		super();
		qname = qualifiedname;
		typeCode = i;
		enumValues = values;
		defaultCode = j;
		defaultValue = s;
	}

	public String getQName() {
		return qname.getQualifiedName();
	}

	public int getTypeCode() {
		return typeCode;
	}

	public String getTypeName() {
		return typeNameOf(typeCode);
	}

	/**
	 * There is no range check, so a code outside 0 to 10 throws ArrayIndexOutOfBoundsException.
	 */
	public static String typeNameOf(int i) {
		return TYPE_NAMES[i];
	}

	public int getDefaultCode() {
		return defaultCode;
	}

	public String getDefaultName() {
		return defaultNameOf(defaultCode);
	}

	/**
	 * Valid codes are 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static String defaultNameOf(int i) {
		if (i == 9)
			i = 9;
		return DEFAULT_NAMES[i];
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String[] getEnumValues() {
		return enumValues;
	}

	/**
	 * The field order here must match readState exactly, since the stream carries no field names.
	 */
	private synchronized void writeState(ObjectOutputStream out)
			throws IOException {
		out.writeObject(qname);
		out.writeInt(typeCode);
		out.writeInt(defaultCode);
		XmlUtils.writeNullableString(out, defaultValue);
		out.writeObject(enumValues);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeState(out);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		readState(in);
	}

	private synchronized void readState(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		qname = (QualifiedName) in.readObject();
		typeCode = in.readInt();
		defaultCode = in.readInt();
		defaultValue = XmlUtils.readNullableString(in);
		enumValues = (String[]) in.readObject();
	}

}
