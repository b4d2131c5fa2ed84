/*
 * Writes a text node as a hexadecimal character reference: "&#x", then the text through
 * XmlUtil.appendHex with radix 0x10, then ";" and any where-clause; null text writes nothing.
 */
package com.dorlafen.xml;

import java.sql.SQLException;

public class HexCharRef extends TextNode implements com.dorlafen.global.Writable {
	public HexCharRef(String s) {
		super(s);
	}
	public void writeTo(com.dorlafen.global.OutputContext ctx,com.dorlafen.global.CharArrayBuffer buff,String whereClause) throws SQLException {
		if (this.text != null) {
			buff.append("&#x");
			XmlUtil.appendHex(buff,this.text,0x10);
			buff.append(";");
			com.dorlafen.global.CharArrayBuffer.appendWhere(ctx,buff,whereClause);	
		}
	}
}
