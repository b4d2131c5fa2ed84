/*
 * Holds an attribute entry: the key is a qualified name's lexical form, the value is its text, and
 * a transient pattern string sits beside them. The byte form is a tag byte followed by key, value
 * and pattern, and the byte[] constructor reads them back in that order. Java serialization writes
 * the default fields first and then the pattern through XmlUtil. matchesName drops one leading '@'
 * before comparing the key.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.StringComparer;
import com.dorlafen.global.TextProvider;
import com.dorlafen.global.TypedValue;
import com.dorlafen.global.ValueSerializer;
import com.dorlafen.json.StringKeyEntry;
import com.dorlafen.xpath.ParseOptions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

public class AttributeWildcard extends StringKeyEntry implements TextProvider,TypedValue{
	/**
	 * Transient, so default serialization skips it; writeState and readState carry it by hand.
	 */
	private transient String pattern;

	public byte getTypeCode() {
		return -93;
	}
	public String getText() {
		return (String)getValue();
	}
	/** The code the value carries (TypedValue): its type code. */
	public int getJdbcType() {
		return getTypeCode();
	}
	public void setText(String text) {
		setValue(text);
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	/** AttributeList's name: the type takes the slot the five-argument constructor fills with it. */
	public void setType(String type) {
		setPattern(type);
	}
	/** The value as stored (AttributeList.getObject). */
	public Object getObject() {
		return getValue();
	}
	public AttributeWildcard(QName2 name,String value) {
		// Only the lexical form of name becomes the key; pattern stays null with this constructor.
		super(name.getLexicalForm(),value);		
	}
	protected AttributeWildcard(String ns,String localName,String prefix,String pattern,String value) {
		super(new QName2(ns,localName,prefix).getLexicalForm(),value);
		this.pattern = pattern;
	}
	protected AttributeWildcard(AttributeWildcard src) {
		super(src.getKey(),src.getValue());
		this.pattern = src.pattern;		
	}
	protected AttributeWildcard(byte[] content,ByteCursor cursor) throws SQLException {
		// Java evaluates arguments left to right, so the first value read from the cursor becomes
		// the key and the second the value; the pattern must be read third.
		super((String)ValueSerializer.readValue(content,cursor),(String)ValueSerializer.readValue(content,cursor));
		this.pattern = (String)ValueSerializer.readValue(content,cursor);
	}	
	public void writeTo(ByteArrayBuffer buff) throws SQLException {
		// Same tag byte that getTypeCode returns, then key, value and pattern in the order the
		// byte[] constructor expects.
		buff.writeByte((byte)-93);
		ValueSerializer.writeValue(buff,this.getKey());
		ValueSerializer.writeValue(buff,this.getValue());
		ValueSerializer.writeValue(buff,this.pattern);
	}
	
	private synchronized void writeState(ObjectOutputStream out) throws IOException {
		// The default fields come first and the pattern after them; readState must read in this
		// same order.
		out.defaultWriteObject();
		XmlUtil.writeString(out,this.pattern);
	}
	
	private synchronized void readState(ObjectInputStream in) throws IOException,ClassNotFoundException {
		in.defaultReadObject();
		this.pattern = XmlUtil.readString(in);		
	}
	private void writeObject(ObjectOutputStream out) throws IOException {
		writeState(out);
	}
	private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
		readState(in);
	}
	
	public boolean matchesAttribute(String name,ParseOptions options) {
		// options.flagByte is passed through as the isUpper flag of matchesName.
		return this.matchesName(name,options.flagByte);
	}
	public boolean matchesName(String name,boolean isUpper) {
		// One leading '@' is removed, so "@id" and "id" test against the same key; null or empty
		// names reach StringComparer.matches unchanged.
		if (name != null && name.length() > 0) {
			if (name.charAt(0) == '@')
				name = name.substring(1);
		}
		return StringComparer.matches(this.getKey(),name,isUpper);		
	}
}
