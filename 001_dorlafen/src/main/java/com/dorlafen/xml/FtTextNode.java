/*
 * Holds one schema component of code 16 with tag, name and value text attributes and child
 * components that addChild sorts by node type. The fields are transient, and writeState and
 * readState move them through object streams in matching order.
 */
package com.dorlafen.xml;

class FtTextNode extends SchemaComponent {
	protected FtTextNode(SchemaDecl decl) throws QueryException {
		super(decl,16);
	}
	// Stores a string attribute selected by its attribute code.
	protected void setTextAttribute(int attribute,String value)
		throws QueryException {
		// Codes other than 5, 2 and 6 are ignored, and only value (code 6) goes through
		// normalizeValue.
		switch(attribute) {
			case 5:
				name = value;
				break;
			case 2:
				tag = value;
				break;
			case 6:
				this.value = normalizeValue(value);
				break;
			default:
				break;
		}
	}
	protected void addChild(SchemaComponent child)
		throws QueryException {
		switch(child.nodeType) {
			case 23:
				// Node types 23 and 18 allow one child each and throw code "1" on a second, while
				// any type other than those and 19 throws code "3".
				if(thesaurusNode!=null) {
					throw new QueryException(
						2,
						"1",
						getTypeName()+" "+name+" doesn't allow more than one "+child.getTypeName());
				}
				thesaurusNode = (ElementBase)child;
				break;
			case 18:
				if(filterNode!=null) {
					throw new QueryException(
						2,
						"1",
						getTypeName()+" doesn't allow more than one "+child.getTypeName());
				}
				filterNode = (NamedItem)child;
				break;
			case 19:
				// The list is created only for the first type-19 child, so it stays null when
				// there are none and any reader must allow for null.
				if(childNodes==null) {
					childNodes=new com.dorlafen.global.ObjectArrayList();
				}
				childNodes.add(child);
				break;
			default:
				throw new QueryException(
					2,
					"3",
					getTypeName()+" "+name+" doesn't allow sub "+child.getTypeName());				
		}
	}
	
	protected transient String tag;
	protected transient String name;
	protected transient String value;
	transient ElementBase thesaurusNode;
	transient NamedItem filterNode;
	transient com.dorlafen.global.ObjectArrayList childNodes;	
	
	private synchronized void writeState(java.io.ObjectOutputStream s)
	 throws java.io.IOException {
		XmlUtils.writeNullableString(s,tag);
		XmlUtils.writeNullableString(s,name);
		XmlUtils.writeNullableString(s,value);
		s.writeObject(thesaurusNode);
		s.writeObject(filterNode);
		s.writeObject(childNodes);
	}
	private synchronized void readState(java.io.ObjectInputStream s)
		throws java.io.IOException,ClassNotFoundException {
		tag = XmlUtils.readNullableString(s);
		name = XmlUtils.readNullableString(s);
		value = XmlUtils.readNullableString(s);
		thesaurusNode = (ElementBase)s.readObject();
		filterNode = (NamedItem)s.readObject();
		childNodes = (com.dorlafen.global.ObjectArrayList)s.readObject();
	}
}
