/*
 * Holds a particle declaration built under a declarator with type code 13, with occurrence bounds
 * that default to exactly once. Numbered string properties set the name (2), maxOccurs (18),
 * minOccurs (19) and default value (20); int property 23 sets flags; other numbers are ignored.
 * Only one annotation child (code 23) is accepted. Java serialization writes the default fields,
 * then the transient fields through writeState, and readObject reads them back in the same order.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class XsdParticle extends SchemaComponent  {
	protected transient String name;
	/**
	 * Both bounds stay 1 when their property never arrives.
	 */
	protected transient int minOccurs = 1;
	protected transient int maxOccurs = 1;
	protected transient Object defaultValue;
	protected transient ObjectArrayList valueType;
	protected transient ObjectArrayList itemType;
	protected transient int flags;
	
	protected AttlistDecl annotation;
	
	protected XsdParticle(ElementDecl2 declarator) throws XmlException {
		super(declarator,13);
	}
	protected void setStringProperty(int property,String value) throws XmlException {
		switch(property) {
		case 2:
			this.name = value;
			break;
		case 18:
			// Only the exact, case-sensitive string "unbounded" gives the -1 marker; anything else
			// goes through SchemaValues.parseNonNegativeInt.
			if (value.equals("unbounded"))
				this.maxOccurs = -1;
			else
				this.maxOccurs = SchemaValues.parseNonNegativeInt(value);
			break;
		case 19:
				// minOccurs has no unbounded form; it is always parsed as a non-negative int.
				this.minOccurs = SchemaValues.parseNonNegativeInt(value);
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
		out.writeInt(this.minOccurs);
		out.writeInt(this.maxOccurs);
		out.writeObject(this.defaultValue);
		out.writeObject(this.valueType);
		out.writeObject(this.itemType);
		out.writeInt(this.flags);
		
		out.writeObject(this.annotation);
	}
	private synchronized void readState(ObjectInputStream in) throws IOException,ClassNotFoundException {
		this.name = XmlUtil.readString(in);
		this.minOccurs = in.readInt();
		this.maxOccurs = in.readInt();
		this.defaultValue = in.readObject();
		this.valueType = (ObjectArrayList)in.readObject();
		this.itemType = (ObjectArrayList)in.readObject();
		this.flags = in.readInt();
		
		this.annotation = (AttlistDecl)in.readObject();		
	}	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The default fields come first and the transient ones after; readObject must keep this
		// order.
		out.defaultWriteObject();
		writeState(out);
	}
	private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
		in.defaultReadObject();
		readState(in);
	}
}
