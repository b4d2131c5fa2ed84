/*
 * Holds an element declaration built under a declarator with type code 26. String property 2 sets
 * the name, 5 the type name, and int property 13 the block flags; other numbers are ignored.
 * addChild files each child by its type code into annotation (23), complexType (27), simpleType
 * (28) or group (29). The last three are mutually exclusive and each may appear once, while the
 * annotation may sit beside any of them. readState reads fields in the order writeState writes
 * them: block flags, two strings, then the four children.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class XsdElement extends com.dorlafen.xml.SchemaComponent {
	/**
	 * Set only by int property 13; left at 0 when the property never arrives.
	 */
	protected transient int blockFlags;

	protected transient String name;
	protected transient String typeName;
	
	protected transient AttlistDecl annotation;
	protected transient AttributeWildcard2 complexType;
	protected transient EntityDecl simpleType;
	protected transient ElementNode group;
	
	protected XsdElement(ElementDecl2 declarator) throws XmlException {
		super(declarator,26);
	}
	protected void setStringProperty(int property,String value) throws XmlException {
		switch(property) {
		case 2:
			this.name = value;
			break;
		case 5:
			this.typeName = value;
			break;
		}
	}
	protected void setIntProperty(int property,int value) throws XmlException {
		switch(property) {
		case 13:
			this.blockFlags = value;
			break;
		}
	}	
	
	protected void addChild(com.dorlafen.xml.SchemaComponent child) throws XmlException {
		switch(child.typeCode) {
		// The annotation is checked only against itself, so it can join any one of the three
		// content children.
		case 23:
			if (this.annotation != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow more than one ").append(child.getDisplayName()).toString());
			this.annotation = (AttlistDecl)child;
			break;
		case 27:
			// A repeat is tested before the exclusivity rules; e.g. adding a code-27 child after a
			// code-28 child fails with a message naming both components.
			if (this.complexType != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow more than one ").append(child.getDisplayName()).toString());
			if (this.simpleType != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow coexistence of ").append(child.getDisplayName()).append(" and ").append(this.simpleType.getDisplayName()).toString());
			if (this.group != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow coexistence of ").append(child.getDisplayName()).append(" and ").append(this.group.getDisplayName()).toString());
			this.complexType= (AttributeWildcard2)child;
			break;
		case 28:
			// Same checks as for code 27, with the roles swapped: a second simple type, or one
			// beside a complex type or group, throws.
			if (this.simpleType != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow more than one ").append(child.getDisplayName()).toString());
			if (this.complexType != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow coexistence of ").append(child.getDisplayName()).append(" and ").append(this.complexType.getDisplayName()).toString());
			if (this.group != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow coexistence of ").append(child.getDisplayName()).append(" and ").append(this.group.getDisplayName()).toString());
			this.simpleType= (EntityDecl)child;
			break;
		case 29:
			// A group also excludes both type children; at most one of complexType, simpleType and
			// group is ever set.
			if (this.group != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow more than one ").append(child.getDisplayName()).toString());
			if (this.complexType != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow coexistence of ").append(child.getDisplayName()).append(" and ").append(this.complexType.getDisplayName()).toString());
			if (this.simpleType != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow coexistence of ").append(child.getDisplayName()).append(" and ").append(this.simpleType.getDisplayName()).toString());
			this.group = (ElementNode)child;
			break;
		default:
			// Any other child kind throws with code "3" instead of "1".
			throw new XmlException(787202,"3",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow sub ").append(child.getDisplayName()).toString());
		}
	}
	
	private synchronized void writeState(ObjectOutputStream out) throws IOException {
		// The int comes first, then name and type name through XmlUtil, then the four children as
		// objects; readState must keep this order.
		out.writeInt(this.blockFlags);
		XmlUtil.writeString(out,this.name);
		XmlUtil.writeString(out,this.typeName);

		out.writeObject(this.annotation);
		out.writeObject(this.complexType);
		out.writeObject(this.simpleType);
		out.writeObject(this.group);		
	}
	
	private synchronized void readState(ObjectInputStream in) throws IOException,ClassNotFoundException {
		// Each object read is cast back to its field type, so a stream written in another order
		// fails with ClassCastException.
		this.blockFlags = in.readInt();
		this.name = XmlUtil.readString(in);
		this.typeName = XmlUtil.readString(in);
		
		this.annotation = (AttlistDecl)in.readObject();	
		this.complexType = (AttributeWildcard2)in.readObject();
		this.simpleType = (EntityDecl)in.readObject();
		this.group = (ElementNode)in.readObject();
	}
}
