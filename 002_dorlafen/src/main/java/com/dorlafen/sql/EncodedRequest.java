package com.dorlafen.sql;

import java.sql.SQLException;

/**
* request whose type and parameters can be encoded as a key
*/

public class EncodedRequest extends ParamBatch {

	/**
	* command type
	*/
	public int type;

	/**
	* keys
	*/
	public byte[][] keys;

	/**
	* constructor
	*/
	public EncodedRequest(int command,int[] paramTypes,Object[] paramValues){
		this.paramTypes = paramTypes;
		this.type = command;
		this.paramValues = paramValues;
	}

	/**
	 * The format is '&' and the type char, then for each parameter '&', its type char, '&' and its
	 * value.
	 */
	public StringBuffer appendTo(StringBuffer sb){
		// encode type
		sb.append('&');
		sb.append((char)type);
		// encode parameter
		for(int n=0;n<paramTypes.length;n++){
			sb.append('&');
			sb.append((char)paramTypes[n]);
			sb.append('&');
			// encode the value as a string
			try{
				// The value is first converted with Converter.convert; if that fails, the raw
				// object is appended.
				com.dorlafen.expr.Converter.appendValue(sb, com.dorlafen.expr.Converter.convert(paramValues[n],1,null));
			}catch(SQLException se){
				// java Object
				com.dorlafen.expr.Converter.appendValue(sb,paramValues[n]);
			}
		}
		return sb;
	}
}
