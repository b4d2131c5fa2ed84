/*
 * Adapts any QualifiedName to a QName delegate, reusing the argument when it already is a QName
 * and otherwise wrapping it in a new one. Getters and setters forward to the delegate, so changes
 * made through the setters land in that QName.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class WrappedName extends QualifiedName implements Serializable {
	private static final long VERSION = 1L;

	public QName delegate;

	public void setLocalName(String s) {
		delegate.setLocalPart(s);
	}

	public void setPrefix(String s) {
		delegate.setQualifiedName(s);
	}

	public void setUri(String s) {
		delegate.setNamespace(s);
	}

	protected WrappedName(QualifiedName qualifiedname) {
		// Reusing an existing QName means changes through this wrapper are seen by every other
		// holder of that QName.
		delegate = qualifiedname instanceof QName ? (QName) qualifiedname
				: new QName(qualifiedname);
	}

	public String getNamespaceUri() {
		return delegate.getNamespaceUri();
	}

	public String getPrefix() {
		return delegate.getPrefix();
	}

	public String getLocalName() {
		return delegate.getLocalName();
	}

	public String getQualifiedName() {
		return delegate.getQualifiedName();
	}

	public boolean equals(Object obj) {
		// A String argument is compared with the full qualified name, prefix included; any other
		// object falls back to matching local name and namespace URI.
		if ((obj instanceof String))
			return getQualifiedName().equals(obj);
		else
			return super.equals(obj);
	}

	/**
	 * Only the delegate is streamed.
	 */
	private void readState(ObjectInputStream objectinputstream) throws IOException, ClassNotFoundException {
		delegate = (QName) objectinputstream.readObject();
	}

	private void writeState(ObjectOutputStream objectoutputstream) throws IOException {
		objectoutputstream.writeObject(delegate);
	}
}
