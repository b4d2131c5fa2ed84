/*
 * Holds an attribute declaration built under a declarator with type code 14. Settings arrive as
 * numbered properties: string 2 sets the name, string 20 the default value, and int 23 the flags;
 * other numbers are ignored without error. The only child taken is one with type code 23, kept as
 * annotation, and a second such child or any other kind throws XmlException. readState reads the
 * fields in the order writeState writes them.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class XsdAttribute extends SchemaComponent {
	protected transient String name;
	protected transient Object defaultValue;
	protected transient ObjectArrayList valueType;
	protected transient ObjectArrayList itemType;
	protected transient int flags;
	
	/**
	 * Filled only through addChild with a code-23 child, at most once.
	 */
	protected transient AttlistDecl annotation;
	
	protected XsdAttribute(ElementDecl2 declarator) throws XmlException {
		super(declarator,14);
	}
	protected void setStringProperty(int property,String value) throws XmlException {
		switch(property) {
		case 2:
			this.name = value;
			break;
		case 20:
			this.defaultValue = value;
			break;
		}
	}
	protected void setIntProperty(int property,int value) throws XmlException {
		switch(property) {
		case 23:
			this.flags = value;
			break;
		}
	}	
	
	protected void addChild(SchemaComponent child) throws XmlException {
		// Error code "1" marks a repeated child and "3" a child kind this component does not take.
		switch(child.typeCode) {
		case 23:
			if (this.annotation != null)
				throw new XmlException(787202,"1",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow more than one ").append(child.getDisplayName()).toString());
			this.annotation = (AttlistDecl)child;
			break;
		
		default:
			throw new XmlException(787202,"3",new StringBuffer().append(this.getDisplayName()).append(" doesn't allow sub ").append(child.getDisplayName()).toString());
		}
	}
	
	private synchronized void writeState(ObjectOutputStream out) throws IOException {
		XmlUtil.writeString(out,this.name);
		out.writeObject(this.defaultValue);
		out.writeObject(this.valueType);
		out.writeObject(this.itemType);
		out.writeInt(this.flags);
		
		out.writeObject(this.annotation);
	}
	
	private synchronized void readState(ObjectInputStream in) throws IOException,ClassNotFoundException {
		// Must mirror writeState exactly: name, default, value type, item type, flags, annotation.
		this.name = XmlUtil.readString(in);
		this.defaultValue = in.readObject();
		this.valueType = (ObjectArrayList)in.readObject();
		this.itemType = (ObjectArrayList)in.readObject();
		this.flags = in.readInt();
		
		this.annotation = (AttlistDecl)in.readObject();		
	}
}
