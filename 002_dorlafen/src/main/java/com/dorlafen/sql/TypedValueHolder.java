/*
 * Parse node with node type 169 keeping its owning TransactionOptions.
 */
package com.dorlafen.sql;

class TypedValueHolder extends ParseNode {
	TransactionOptions owner;

	protected TypedValueHolder(TransactionOptions owner) {
		nodeType = 169;
		this.owner = owner;
	}
}
