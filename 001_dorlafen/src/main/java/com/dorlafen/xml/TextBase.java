/*
 * Serializable holder of one string, which toString returns as is. The field is transient and is
 * streamed by writeState and readState through XmlUtils' nullable-string helpers.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class TextBase implements Serializable {
	public transient String text;

	public String toString() {
		return text;
	}

	TextBase(String s) {
		this.text = s;
	}

	private synchronized void writeState(ObjectOutputStream out) throws IOException {
		XmlUtils.writeNullableString(out, text);
	}

	private synchronized void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
		text = XmlUtils.readNullableString(in);
	}
}
