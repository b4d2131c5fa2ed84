/*
 * Abstract name offering namespace URI, prefix, local name and qualified form; two names are equal
 * when the local names and namespace URIs match, whatever their prefixes.
 */
package com.dorlafen.xml;

public abstract class QualifiedName {
	public abstract String getNamespaceUri();

	public abstract String getPrefix();

	public abstract String getLocalName();

	public abstract String getQualifiedName();

	public boolean equals(Object obj) {
		if (obj instanceof QualifiedName) {
			QualifiedName qualifiedname = (QualifiedName) obj;
			return getLocalName().equals(qualifiedname.getLocalName())
					&& getNamespaceUri()
							.equals(qualifiedname.getNamespaceUri());
		} else {
			return false;
		}
	}
}
