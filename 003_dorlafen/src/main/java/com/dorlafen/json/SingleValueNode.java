/*
 * A named node that holds one value and turns it into a list as more values arrive. The value
 * field is null, a single object, or an AbstractValueList. add and addAt store the first value as
 * it is; the next call wraps it in an ObjectArrayList with format mode 0x21 and appends. Every
 * change clears the cached text, so toString rewrites the node through writeTo. A String passed to
 * matches is compared with the node's name, not its value.
 */
package com.dorlafen.json;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ValueConverter;

import java.io.IOException;
import java.sql.SQLException;

public abstract class SingleValueNode extends AbstractNode implements java.io.Serializable,com.dorlafen.global.Keyed {
	private Object value;
	public byte getTypeCode(){
		return 35;
	}
	public Object getValue() {
		return value;
	}
	/**
	 * For a single value, only index 0 returns it; other indexes, or a null value, give
	 * Sentinels.MISSING.
	 */
	public Object getAt(long index){
		return ValueUtils.getAtIndexOrNull(value, index);
	}
	/**
	 * For example, add(a) on an empty node stores a; add(b) then replaces it with the list [a, b].
	 */
	public void add(Object val) {
		if(null==value){
			value = val;
		}else {
			AbstractValueList vals;
			if(value instanceof AbstractValueList){
				vals = (AbstractValueList)value;
			}else{
				vals = new ObjectArrayList();
				vals.add(value);
				vals.setFormatMode((byte)0x21);
				value = vals;
			}
			vals.add(val);
		}
		setCachedText(null);
	}
	/**
	 * When the value is null, the index is ignored and val becomes the whole value.
	 */
	public void addAt(int index,Object val) {
		if(null==value){
			value = val;
		}else {
			AbstractValueList vals;
			if(value instanceof AbstractValueList){
				vals = (AbstractValueList)value;
			}else{
				vals = new ObjectArrayList();
				vals.add(value);
				vals.setFormatMode((byte)0x21);
				value = vals;
			}
			vals.addAt(index, val);
		}
		setCachedText(null);
	}
	/**
	 * A list value is emptied but kept as the value; a single value becomes null. A null value is
	 * left as it is, and the cached text is kept too.
	 */
	public void clear() {
		if(value!=null){
			if(value instanceof ObjectList){
				((ObjectList)value).clear();
				setCachedText(null);
			}else{
				value = null;
				setCachedText(null);
			}
		}
	}
	/**
	 * Without a list, only index 0 works: the value is swapped and the old one returned, even when
	 * it was null. Any other index throws, reporting size 0 for null or 1 for a single value.
	 */
	public Object replace(int index,Object val){
		setCachedText(null);
		if(value instanceof AbstractValueList){
			return ((AbstractValueList)value).set(index, val);
		} else if(index==0){
			Object old = value;
			value = val;
			return old;
		}
		throw new IndexOutOfBoundsException("Index: "+ index+ ", Size: "+ValueUtils.sizeOf(value));
	}
	public void insert(int index,Object val){
		setCachedText(null);
		if(value instanceof AbstractValueList){
			((AbstractValueList)value).insert(index, val);
		} else if(index==0){
			value = val;
		}else
			throw new IndexOutOfBoundsException("Index: "+ index+ ", Size: "+ValueUtils.sizeOf(value));
	}
	/**
	 * A value identical to the argument is cleared, and 0 is returned. For a list, the result is
	 * the position from the list's indexOf, or -1 when the argument is absent.
	 */
	public int removeValue(Object val) {
		if(value == val){
			value = null;
			setCachedText(null);
			return 0;
		}else if(value instanceof AbstractValueList){
			AbstractValueList list = (AbstractValueList)value;
			int p = list.indexOf(val);
			if(p>=0){
				if(list.size()==0){
					value = null;
				}
				setCachedText(null);
				return p;
			}
		}
		return -1;
	}
	public final void writeTo(com.dorlafen.global.OutputContext ctx, com.dorlafen.global.CharArrayBuffer cb, String format)
			throws SQLException {
		com.dorlafen.global.JsonXmlWriter.writeValue(getTypeCode(), ctx, cb, this, format);
		com.dorlafen.global.CharArrayBuffer.flushTo(ctx, cb,format);
	}
	public void setValue(Object value) {
		this.value = value;
		setCachedText(null);
	}
	/**
	 * For a String, "*" matches any name and "__self__" is read as the empty name, through
	 * namesMatch.
	 */
	public boolean matches(Object obj, boolean ignoreCase) {
		if(obj instanceof String){
			return ValueUtils.namesMatch(getName(), (String) obj, ignoreCase);
		}else
			return ValueUtils.deepEquals(this, obj, ignoreCase);
	}
	/**
	 * The fields come from super.clone; only the value is then replaced, with the result of
	 * copyValue.
	 */
	public Object clone() {
		SingleValueNode copy = (SingleValueNode) super.clone();
		copy.value = ValueConverter.copyValue(value);
		return copy;
	}
	public Object deepCopy() {
		SingleValueNode copy = (SingleValueNode) super.clone();
		copy.value = ValueConverter.deepCopyValue(value);
		return copy;
	}
	protected SingleValueNode(Object value) {
		this.value = value;
	}
	
	private void writeState(java.io.ObjectOutputStream os) throws IOException {
		os.writeObject(value);
	}
	private void readState(java.io.ObjectInputStream is) throws IOException, ClassNotFoundException {
		value = is.readObject();
	}
	public void loadRow(com.dorlafen.global.ByteArrayBuffer cb, com.dorlafen.global.ValueHandler vh)throws SQLException {
		com.dorlafen.global.ValueSerializer.writeValue(cb,value, vh);
	}
	public com.dorlafen.global.SqlRowStore loadRowFromBytes(byte[] bytes,com.dorlafen.global.ByteCursor cursor, com.dorlafen.global.ValueHandler vh)throws SQLException {
		value = com.dorlafen.global.ValueSerializer.readValue(bytes, cursor, vh);
		return this;
	}
}
