/*
 * Writes its text as a hexadecimal character reference: &#x, then the text rendered in radix 16 by
 * XmlUtils.appendNumber, then a semicolon, then it hands context and charset to
 * XmlUtils.serializeContent; null text writes nothing.
 */
package com.dorlafen.xml;

import com.dorlafen.xml.ElementVisitor;
import com.dorlafen.global.FileSource;
import com.dorlafen.global.XmlWritable;

import java.sql.SQLException;

public class CharRefWriter extends TextBase implements XmlWritable {

	public CharRefWriter(String text) {
		super(text);
	}

	public void writeTo(ElementVisitor context, FileSource out, String cs) throws SQLException {

		if (text != null) {

			// written as a hexadecimal character reference: &#x...;
			final int radix = 16;
			out.appendText("&#x");
			XmlUtils.appendNumber(out, text, radix);
			out.appendText(";");
			XmlUtils.serializeContent(context, out, cs);
		}
	}
}
