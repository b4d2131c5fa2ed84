package com.dorlafen.json;

import com.dorlafen.global.ObjectArrayList;

/**
 * Base node that caches its rendered text. Mutators must reset it through setCachedText(null).
 */
public abstract class AbstractNode implements com.dorlafen.global.SqlRowStore,com.dorlafen.global.Duplicable,
					com.dorlafen.global.ElementNode,com.dorlafen.global.AttributeHolder {
	private transient String cachedText;
	private transient Object	extra;
	public int size(){
		return ValueUtils.sizeOf(getValue());
	}
	public Object clone(){
		AbstractNode dm = null;
		try {
			dm = (AbstractNode) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return dm;
	}
	public void setCachedText(String cachedText){
		this.cachedText = cachedText;
	}
	/**
	 * Renders once and caches the text. A write error renders the message text instead of
	 * throwing.
	 */
	public String toString() {
		if (null==this.cachedText) {
			com.dorlafen.global.CharArrayBuffer buf = new com.dorlafen.global.CharArrayBuffer();
			if(extra!=null){
				
			}
			try {
				writeTo(null, buf,null);
			} catch (java.sql.SQLException e) {
				com.dorlafen.global.JsonXmlWriter.writeStringByFormat(getTypeCode(), buf, e.getMessage());
			}
			this.cachedText = buf.toString();
		}
		return this.cachedText;
	}
	public Object getExtra() {
		return this.extra;
	}

	/**
	 * The column definitions the value declares for a table read over it (BaseConnection's document
	 * tables, XmlNode.setColumns): none - a table over a JSON value reads its columns from the
	 * rows (ResultTable.buildColumns).
	 */
	public Object getColumns() {
		return null;
	}
	/**
	 * The first call stores the list. Later calls nest the previous extra into a two-element
	 * array.
	 */
	public void setExtra(ObjectArrayList commentList){
		if(this.extra == null){
			this.extra = commentList;
		}else{
			this.extra = new Object[]{extra,commentList};
		}
	}
	/**
	 * Case-sensitive match.
	 */
	public boolean equals(Object obj) {
		return matches(obj, false);
	}

}
