/*
 * Stores a processing instruction's target and data strings, set through setProperty, plus a
 * lazily created list of accepted child components; writeState and readState carry the two
 * strings.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ProcessingInstructionNode extends SchemaComponent {
	protected transient String target;
	protected transient String data;
	protected transient ObjectArrayList children;

	protected ProcessingInstructionNode(ElementDecl2 root)
	throws XmlException {
		super(root, 34);
	}
	
	protected void setProperty(int feature, String value)
	throws XmlException {
		// Unknown feature codes leave both strings unchanged.
		switch (feature) {
		case 2:
			target = value;
			break;
		case 44:
			data = value;
			break;
		}
	}
	
	protected void addChild(SchemaComponent child) throws XmlException {
		// Eight child node types are accepted and appended in arrival order; any other type raises
		// XmlException naming both components.
		switch (child.nodeType)
		{
		case 1:
		case 2:
		case 3:
		case 8:
		case 9:
		case 22:
		case 23:
		case 26:
			if (children == null) {
				children = new ObjectArrayList();
			}
			children.add(child);
			break;
		default:
			throw new XmlException(787202, "3",
					getName() + " doesn't allow sub " + child.getName());
		}
	}
	
	private synchronized void writeState(ObjectOutputStream out) throws IOException {
		XmlUtil.writeString(out, target);
		XmlUtil.writeString(out, data);
	}
	
	/**
	 * Reads target then data, matching writeState's order.
	 */
	private synchronized void readState(ObjectInputStream in) 
	throws IOException, ClassNotFoundException {
		target = XmlUtil.readString(in);
		data = XmlUtil.readString(in);
	}
}
