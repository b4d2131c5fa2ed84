/*
 * Records one schema component built from an element declaration. Text and integer attributes
 * arrive through setters keyed by attribute code, and addChild attaches at most one child of node
 * type 23 and one of node type 26. The values live in transient fields that writeState and
 * readState move through object streams, so the two methods must keep the same field order.
 */
package com.dorlafen.xml;

class FtIndexNode extends SchemaComponent {
	protected FtIndexNode(ElementDecl2 decl) throws XmlException {
		super(decl,1);
	}
	// Stores a string attribute selected by its attribute code.
	protected void setTextAttribute(int attribute,String value)
		throws XmlException {		
		// Unknown attribute codes reach default and are ignored without error.
		switch(attribute) {
			case 1:
				name = value;
				break;
			case 3:
				path = value;
				break;
			case 2:
				language = value;
				break;
			case 5:
				indexName = value;
				break;
			case 6:
				// Analyzer and filter (code 8) pass through normalizeValue before they are stored,
				// while the other strings are kept as given.
				analyzer = normalizeValue(value);
				break;
			case 7:
				tokenizer = value;
				break;
			case 8:
				filter = normalizeValue(value);
				break;
			case 10:
				// Code 10 is the only one converted, via ValueParser.parseBoolean, into the
				// enabled flag.
				enabled = ValueParser.parseBoolean(value);
				break;
			default:
				break;
		}
	}
	// Stores an integer attribute selected by its attribute code.
	protected void setIntAttribute(int attribute,int value)
		throws QueryException {
		// Only codes 4 and 9 are stored, and any other code leaves the node unchanged.
		switch(attribute) {
			case 4:
				flags = value;
				break;
			case 9:
				limit = value;
				break;
			default:
				break;
		}
	}
	protected void addChild(SchemaComponent child)
		throws QueryException {
		switch(child.nodeType) {
			case 23:
				// A second child of the same type is rejected with code "1", and any type other
				// than 23 or 26 is rejected with code "3"; both messages name indexName.
				if(thesaurusNode!=null) {
					throw new QueryException(
						2,
						"1",
						getTypeName()+" "+indexName+" doesn't allow more than one "+child.getTypeName());
				}
				thesaurusNode = (AttlistDecl)child;
				break;
			case 26:
				if(stopWordNode!=null) {
					throw new QueryException(
						2,
						"1",
						getTypeName()+" "+indexName+" doesn't allow more than one "+child.getTypeName());
				}
				stopWordNode = (XsdElement)child;
				break;
			default:
				throw new QueryException(
					2,
					"3",
					getTypeName()+" "+indexName+" doesn't allow sub "+child.getTypeName());				
		}
	}
	protected transient String name;
	protected transient String path;
	protected transient int flags;
	protected transient String language;
	protected transient String indexName;
	protected transient String analyzer;
	protected transient String tokenizer;
	protected transient String filter;
	protected transient int limit;
	protected transient boolean enabled;
	protected transient AttlistDecl thesaurusNode;
	protected transient XsdElement stopWordNode;
	/**
	 * Ten scalar values go out first and the two child nodes last, so readState must read back
	 * exactly this sequence.
	 */
	private synchronized void writeState(java.io.ObjectOutputStream s)
	 throws java.io.IOException {
		XmlUtil.writeString(s,name);
		XmlUtil.writeString(s,path);
		s.writeInt(flags);
		XmlUtil.writeString(s,language);
		XmlUtil.writeString(s,indexName);
		XmlUtil.writeString(s,analyzer);
		XmlUtil.writeString(s,tokenizer);
		XmlUtil.writeString(s,filter);
		s.writeInt(limit);
		s.writeBoolean(enabled);
		s.writeObject(thesaurusNode);
		s.writeObject(stopWordNode);
	}
	private synchronized void readState(java.io.ObjectInputStream s)
		throws java.io.IOException,ClassNotFoundException {
		name = XmlUtil.readString(s);
		path = XmlUtil.readString(s);
		flags = s.readInt();
		language=XmlUtil.readString(s);
		indexName=XmlUtil.readString(s);
		analyzer=XmlUtil.readString(s);
		tokenizer=XmlUtil.readString(s);
		filter=XmlUtil.readString(s);
		limit = s.readInt();
		enabled = s.readBoolean();
		// These casts throw ClassCastException if the stream holds objects of other types.
		thesaurusNode = (AttlistDecl)s.readObject();
		stopWordNode = (XsdElement)s.readObject();
	}
}
