/*
 * A JSON array node that keeps its elements in an AbstractValueList and reports type code 33.
 * Reads, edits and typed getters all go through getValue to that list. Each method that changes
 * the list clears the cached text kept by AbstractNode, so the next toString rebuilds it through
 * writeTo. loadRowFromBytes, readState and both copy methods install the new list through setList,
 * which sets the list's format mode again from the type code.
 */
package com.dorlafen.json;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.Platform;
import com.dorlafen.global.ValueConverter;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * JSON的List保存数据
 */
public class ListNode extends AbstractNode implements Serializable, com.dorlafen.global.ObjectList{
	/**
	 * Null when the node is built from a null list; setList then leaves the format mode unset.
	 */
	private AbstractValueList list;
	private static final long VERSION = 1L;
	public Object getValue(){
		return list;
	}
	public Object[] toArray() {
		return list.toArray();
	}
	/**
	 * Reads through the list's getLong by long index; unlike get, a negative index is passed on
	 * unchanged.
	 */
	public Object getAt(long index){
		return ((AbstractValueList)getValue()).getLong(index);
	}
	public void add(Object value) {
		((AbstractValueList)getValue()).add(value);
		// Clearing the cached text makes the next toString write the array again instead of
		// returning stale text.
		setCachedText(null);
	}
	public void addAll(ListNode other) {
		((AbstractValueList)getValue()).addAll((AbstractValueList)other.getValue());
		setCachedText(null);
	}
	
	public void clear() {
		((AbstractValueList)getValue()).clear();
		setCachedText(null);
	}
	/**
	 * Only the first equal element is removed. For example, removing a from [a, b, a] deletes
	 * index 0 and returns 0; when nothing is equal, the list is untouched and -1 is returned.
	 */
	public int removeValue(Object find) {
		int p = indexOf(find);
		if(p>=0)
			removeAt(p);
		return p;
	}
	/**
	 * The format mode comes from getTypeCode, which is 33 here, so the list is written as this
	 * node's kind.
	 */
	protected void setList(AbstractValueList list) {
		this.list = list;
		if(null!=list){
			list.setFormatMode(getTypeCode());
		}	
	}
	/**
	 * A negative index counts from the end: with size 3, get(-1) reads elementAt(2). An index
	 * below -size stays negative when passed to elementAt.
	 */
	public Object get(int index){
		if(index<0){
			index += ((AbstractValueList)getValue()).size();
		}
		return ((AbstractValueList)getValue()).elementAt(index);
    }
	/**
	 * Pads with nulls up to the index. For example, on size 2, set(4, x) adds three nulls (indexes
	 * 2, 3 and 4) and then replaces index 4, so the returned old value is the padding null.
	 */
	public Object set(int index,Object val){
		while (size() <= index) {
    		this.add(null);
        }
		setCachedText(null);
		return ((AbstractValueList)getValue()).set(index,val);
	}
	/**
	 * Pads with nulls the same way as set, then replaces the slot at the index through the list's
	 * set.
	 */
	public void replace(int index,Object val){
		while (size() <= index) {
			this.add(null);
		}
		setCachedText(null);
		((AbstractValueList)getValue()).set(index,val);
	}
	/* The remaining ObjectList names, over the methods of this class. */

	public Object getLong(long index){
		return getAt(index);
	}

	public Object getItem(int index){
		return getAt(index);
	}

	public Object valueAt(int index){
		return getAt(index);
	}

	/** The last element. */
	public Object peek(){
		// On an empty list this asks getAt for index -1.
		return getAt(size() - 1);
	}

	public void insert(int index,Object val){
		addAt(index, val);
	}

	public void remove(Object find){
		removeValue(find);
	}

	public void addAt(int index,Object val){
		((AbstractValueList)getValue()).addAt(index,val);
		setCachedText(null);
	}
	
	public Object removeAt(int index){
		Object ret = ((AbstractValueList)getValue()).remove(index);
		setCachedText(null);
		return ret;
	}
	/**
	 * Compares by identity first, then equals, so a null argument finds the first null element.
	 */
	public int indexOf(Object obj) {
		AbstractValueList list = ((AbstractValueList)getValue());
		for (int i = 0; i < list.size(); i++) {
			Object o = list.elementAt(i);
			if (o == obj || (o != null && o.equals(obj))) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Skips elements that are not DocumentRoot. Returns the first index whose field name, read as
	 * a string, equals k.
	 */
	public int indexOfKey(String name, String k, boolean ignoreCase) {
		for (int i = 0; i < list.size(); i++) {
			Object o = list.elementAt(i);
			if (o instanceof DocumentRoot
					&& ValueConverter.valueEquals(((DocumentRoot) o).getStringOr(name, null, ignoreCase), k, ignoreCase)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * super.clone copies every field, including the cached text and extra. Only the list is then
	 * replaced, with the result of copyValue, through setList so the format mode is applied to it.
	 */
	public Object clone() {
		ListNode copy = (ListNode) super.clone();
		copy.setList((AbstractValueList)ValueConverter.copyValue(getValue()));
		return copy;
	}
	public Object deepCopy() {
		ListNode copy = (ListNode) super.clone();
		copy.setList((AbstractValueList)ValueConverter.deepCopyValue(getValue()));
		return copy;
	}
	/**
	 * 0x21 is 33, the same format mode that setList would take from getTypeCode.
	 */
	public ListNode(){
		list = new ObjectArrayList();
		list.setFormatMode((byte)0x21);
	}
	public ListNode(AbstractValueList list){
		setList(list);
	}
	public ListNode(Object[] e) {
		setList(new ObjectArrayList(e));
	}
	/**
	 * toString calls this with a null context and a null format to fill its cache.
	 */
	public final void writeTo(com.dorlafen.global.OutputContext ctx, com.dorlafen.global.CharArrayBuffer cb, String format)
			throws SQLException {
		com.dorlafen.global.JsonXmlWriter.writeValue(getTypeCode(), ctx, cb, this, format);
		com.dorlafen.global.CharArrayBuffer.flushTo(ctx, cb, format);
	}
	private void writeState(java.io.ObjectOutputStream os) throws IOException {
		os.writeObject(getValue());
	}
	private void readState(java.io.ObjectInputStream is) throws IOException, ClassNotFoundException {
		setList((AbstractValueList)is.readObject());
	}
	public byte getTypeCode(){
		return 33;
	}
	public void loadRow(com.dorlafen.global.ByteArrayBuffer cb, com.dorlafen.global.ValueHandler vh)throws SQLException {
		com.dorlafen.global.ValueSerializer.writeValue(cb,getValue(), vh);
	}
	public com.dorlafen.global.SqlRowStore loadRowFromBytes(byte[] bytes,com.dorlafen.global.ByteCursor cursor, com.dorlafen.global.ValueHandler vh)throws SQLException {
		setList((AbstractValueList)com.dorlafen.global.ValueSerializer.readValue(bytes, cursor, vh));
		return this;
	}
	/**
	 * A null element, or one the conversion cannot read, ends in an SQLException; the float,
	 * double, boolean and string variants below follow the same pattern.
	 */
	public int getInt(int index) throws SQLException {
		Object val = get(index);
		if (null!=val) {
			return ValueConverter.asInt(val, null);
		}
		throw Platform.newConversionException(val, "an int value");
	}
	public float getFloat(int index) throws SQLException {
		Object val = get(index);
		if (null!=val) {
			return ValueConverter.asFloat(val, null);
		}
		throw Platform.newConversionException(val, "a float value");
	}
	public double getDouble(int index) throws SQLException {
		Object val = get(index);
		if (null!=val) {
			return ValueConverter.asDouble(val, null, null);
		}
		throw Platform.newConversionException(val, "a double value");
	}
	public boolean getBoolean(int index) throws SQLException {
		Object val = get(index);
		if (null!=val) {
			return ValueConverter.asBoolean(val, null);
		}
		throw Platform.newConversionException(val, "a boolean value");
	}
	/**
	 * Returns def both for a null element and when the conversion throws.
	 */
	public int getIntOrDefault(int index, int def) {
		Object val = get(index);
		try {
			if (null!=val) {
				return ValueConverter.asInt(val, null);
			}
		} catch (SQLException e) {
		}
		return def;
	}
	public double getDoubleOrDefault(int index, double def) {
		Object val = get(index);
		try {
			if (null!=val) {
				return ValueConverter.asDouble(val, null, null);
			}
		} catch (SQLException e) {
		}
		return def;
	}
	/**
	 * Returns null for any element that is not a ListNode, including a missing or null one.
	 */
	public ListNode getListAt(int index) {
		Object v = get(index);
		if (v instanceof ListNode) {
			return (ListNode) v;
		} else {
			return null;
		}
	}
	public SingleValueNode getObjectAt(int index) {
		Object v = get(index);
		return v instanceof SingleValueNode ? (SingleValueNode) v : null;
	}
	/**
	 * Converts only String, Number and Boolean; any other type, and null, give null. By contrast,
	 * getStringValue converts any non-null value.
	 */
	public String getString(int index) {
		Object v = get(index);
		if(v instanceof String)
			return (String) v;
		if(v instanceof Number)
			return ((Number)v).toString();
		if(v instanceof Boolean)
			return ((Boolean)v).toString();
		return null;
	}
	public String getStringValue(int index) throws SQLException {
		Object val = get(index);
		if (null!=val) {
			return ValueConverter.asString(val, null);
		}
		throw Platform.newConversionException(val, "a string value");
	}
	/**
	 * AbstractNode.equals calls this with ignoreCase false.
	 */
	public boolean matches(Object obj, boolean ignoreCase) {
		return ValueUtils.deepEquals(this, obj, ignoreCase);
	}
	
}
