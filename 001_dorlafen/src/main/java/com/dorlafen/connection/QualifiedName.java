package com.dorlafen.connection;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Keyed;
import com.dorlafen.global.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class QualifiedName implements Keyed, Serializable, com.dorlafen.global.BufferWritable
{
	public static final String	DEFAULT_SCHEMA						= "dbo";

	public static final String	CURRENT_SCHEMA_MARKER				= "_CURRENT_";

	private String				catalog								= null;

	private String				schema								= null;

	private String				name								= null;

	private String				alias								= null;

	private static final long	serialVersionUID					= 2L;

	private transient Object	userData							= null;

	public static final boolean isEmptyOrCurrentSchema(String s) {
		if ("".equals(s) || ".".equals(s) || "\".\"".equals(s)
				|| CURRENT_SCHEMA_MARKER.equalsIgnoreCase(s))
			return true;
		else
			return false;
	}

	public static final boolean isEmptyOrDefaultSchema(String s) {
		if ("".equals(s) || ".".equals(s) || "\".\"".equals(s)
				|| DEFAULT_SCHEMA.equalsIgnoreCase(s))
			return true;
		else
			return false;
	}

	public String getCatalog() {
		return catalog;
	}

	/**
	 * An empty value, ".", a quoted "." or the current marker in any case is stored as null.
	 */
	protected void setCatalog(String catalog) {
		if (isEmptyOrCurrentSchema(catalog))
			catalog = null;
		this.catalog = catalog;
	}

	public String getSchema() {
		return schema;
	}

	/**
	 * An empty value, the "." forms and "dbo" in any case are stored as null, so the default
	 * schema is never kept explicitly.
	 */
	public void setSchema(String schema) {
		if (isEmptyOrDefaultSchema(schema))
			schema = null;
		this.schema = schema;
	}
	
	/**
	 * When name is found in the array, the schema moves into the name: schema "s" and name "t"
	 * become name "s.t" with no schema. Returns whether it did.
	 */
	public boolean qualifyNameWithSchema(String[] allowedSchemas) {
		if (schema != null && ArrayUtils.indexOf(allowedSchemas, name) >= 0)
		{
			name = new StringBuffer().append(schema).append(".").append(name)
					.toString();
			schema = null;
			return true;
		}
		return false;
	}

	/** The name; the same as getName. */
	public String getTableName() {
		return getName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDisplayName() {
		return toString();
	}

	/**
	 * The name the table's columns are qualified with: the same as getDisplayName.
	 */
	public String getColumnName() {
		return getDisplayName();
	}

	/**
	 * The alias takes precedence over the name, and both may be null.
	 */
	public String toString() {
		return alias == null ? name : alias;
	}

	public QualifiedName(String name) {
		setName(name);
	}

	public QualifiedName(String catalog, String schema, String name, String alias) {
		setCatalog(catalog);
		setSchema(schema);
		setName(name);
		setAlias(alias);
	}

	protected QualifiedName() {
	}

	/**
	 * Reads the byte form writeTo writes (catalog, schema, name, alias); the cursor must already be
	 * past the tag byte.
	 */
	public QualifiedName(byte[] data, com.dorlafen.global.ByteCursor position) throws java.sql.SQLException {
		setCatalog(com.dorlafen.global.ByteArrayBuffer.readString(data, position));
		setSchema(com.dorlafen.global.ByteArrayBuffer.readString(data, position));
		setName(com.dorlafen.global.ByteArrayBuffer.readString(data, position));
		setAlias(com.dorlafen.global.ByteArrayBuffer.readString(data, position));
	}

	/** The byte form: tag 71, then catalog, schema, name and alias as strings. */
	public void writeTo(com.dorlafen.global.ByteArrayBuffer buffer) throws java.sql.SQLException {
		buffer.writeByte((byte) 71);
		com.dorlafen.global.ByteArrayBuffer.writeString(buffer, catalog);
		com.dorlafen.global.ByteArrayBuffer.writeString(buffer, schema);
		com.dorlafen.global.ByteArrayBuffer.writeString(buffer, name);
		com.dorlafen.global.ByteArrayBuffer.writeString(buffer, alias);
	}

	/**
	 * userData is shared with the clone, not copied.
	 */
	public Object clone() {
		QualifiedName qualifiedname = new QualifiedName();
		qualifiedname.copyFrom(this);
		return qualifiedname;
	}

	protected void copyFrom(QualifiedName qualifiedname) {
		catalog = qualifiedname.catalog;
		schema = qualifiedname.schema;
		name = qualifiedname.name;
		alias = qualifiedname.alias;
		userData = qualifiedname.userData;
	}

	/**
	 * readState must read these five fields in this same order. userData must be serializable or
	 * writeObject throws.
	 */
	protected void writeState(ObjectOutputStream output) throws IOException {
		output.writeObject(catalog);
		output.writeObject(schema);
		output.writeObject(name);
		output.writeObject(alias);
		output.writeObject(userData);
	}

	protected void readState(ObjectInputStream input) throws IOException,
			ClassNotFoundException {
		catalog = (String) input.readObject();
		schema = (String) input.readObject();
		name = (String) input.readObject();
		alias = (String) input.readObject();
		userData = input.readObject();
	}

	/**
	 * Catalog "c" and path "p" give "c/p". The slash appears only when both are non-null.
	 */
	public static void appendQualified(StringBuffer buf, String catalog,
			String path) {
		if (catalog != null) {
			buf.append(catalog);
			if (path != null)
				buf.append('/');
		}
		if (path != null)
			buf.append(path);
	}

	public static String joinQualified(String catalog, String path) {
		StringBuffer buf = new StringBuffer();
		appendQualified(buf, catalog, path);
		return buf.length() == 0 ? null : buf.toString();
	}

	/**
	 * Doubles single quotes, wraps the name in double quotes and prefixes the context's
	 * catalog/schema. For example, catalog c, schema s and name it's give "c/s"."it''s".
	 */
	public static final String quoteQualified(QualifiedName context,
			String name) {
		name = StringUtils.replace(name, "'", "''");
		name = new StringBuffer().append("\"").append(name).append("\"")
				.toString();
		if (context != null) {
			String strTmp = QualifiedName.joinQualified(context.getCatalog(),
					context.getSchema());
			if (strTmp != null)
				name = new StringBuffer().append("\"").append(strTmp)
						.append("\".").append(name).toString();
		}
		return name;
	}

	/** The name quoted and qualified by the context's catalog and schema (quoteQualified). */
	public static final String qualify(QualifiedName context, String name) {
		return quoteQualified(context, name);
	}

	public static final String build(QualifiedName context, String name) {
		return quoteQualified(context, name);
	}

	/** catalog "/" path (joinQualified). */
	public static final String build(String catalog, String path) {
		return joinQualified(catalog, path);
	}

	/**
	 * The table reference a cursor was opened for (AbstractCursor: the FROM item, a DataSet for a
	 * table function); not copied, not serialized.
	 */
	private transient Object owner;

	public Object getOwner() {
		return owner;
	}

	public void setOwner(QualifiedName owner) {
		this.owner = owner;
	}

	/** Replaces the kept reference; null drops it when the cursor is released. */
	public void setSource(Object source) {
		this.owner = source;
	}

	/** Catalog and name as one text ("c/p"), null when both are null. */
	public String getQualifiedName() {
		return joinQualified(catalog, name);
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object object) {
		userData = object;
	}
}
