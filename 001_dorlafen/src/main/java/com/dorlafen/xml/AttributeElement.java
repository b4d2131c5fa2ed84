/*
 * Holds the attributes declared for one qualified element name in two views: an insertion-ordered,
 * growable array and a map from QName to ValuePair entries that record each attribute's position.
 * addAttribute keeps both views in step and rejects a repeated QName. The getters read either
 * view, and writeState and readState move all three fields in one matching order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class AttributeElement extends WrappedName {
	public transient AttributeDefinition[] attributeArray;
	transient Map attributeMap;
	transient int attributeCount = 0;

	public AttributeElement(QualifiedName qualifiedName) throws QueryException {
		super(qualifiedName);
		this.attributeArray = new AttributeDefinition[4];
		this.attributeMap = new HashMap();
		this.attributeCount = 0;
	}

	/**
	 * Returns the backing array itself, whose length can exceed getAttributeCount, so slots past
	 * the count are null.
	 */
	public final AttributeDefinition[] getAttributes() {
		return this.attributeArray;
	}

	public final int getAttributeCount() {
		return this.attributeCount;
	}

	public final ValuePair getAttributeEntry(String qname) {
		return (ValuePair) this.attributeMap.get(qname);
	}

	public final AttributeDefinition getAttribute(int index) {
		return this.attributeArray[index];
	}

	public final void addAttribute(AttributeDefinition attributeDefinition)
			throws QueryException {
		ValuePair newEntry = new ValuePair(this.attributeCount,
				attributeDefinition);

		Object oldEntry = this.attributeMap.put(attributeDefinition.getQName(),
				newEntry);
		// On a duplicate the first entry is put back before throwing, so the map and the array
		// still describe only the earlier attribute.
		if (oldEntry != null) {
			this.attributeMap.put(attributeDefinition.getQName(), oldEntry);
			throw new QueryException(2, "err:XQDY0025", new StringBuffer()
					.append("attribute '")
					.append(attributeDefinition.getQName())
					.append("' is already defined for element '")
					.append(getQualifiedName()).append("'.").toString());
		}
		// Capacity doubles when full: the fifth add grows the array from 4 to 8 slots.
		if (this.attributeCount >= this.attributeArray.length) {
			AttributeDefinition[] na = new AttributeDefinition[this.attributeCount * 2];
			System.arraycopy(this.attributeArray, 0, na, 0, this.attributeCount);
			this.attributeArray = na;
		}
		this.attributeArray[(this.attributeCount++)] = attributeDefinition;
	}

	private synchronized void writeState(ObjectOutputStream oos)
			throws IOException {
		oos.writeObject(this.attributeArray);
		oos.writeObject(this.attributeMap);
		oos.writeInt(this.attributeCount);
	}

	private synchronized void readState(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		this.attributeArray = ((AttributeDefinition[]) ois.readObject());
		this.attributeMap = ((Map) ois.readObject());
		this.attributeCount = ois.readInt();
	}
}
