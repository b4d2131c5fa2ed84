package com.dorlafen.xml;

/**
 * Implements an XML processing instruction.
 */

public class XmlProcessingInstruction extends TextBase 
	implements com.dorlafen.global.XmlWritable {
	/**
	 * Creates an XmlProcessingInstruction node.
	 *
	 * @param name the target name of the processing instruction.
	 * @param data the data of the processing instruction.
	 */
	public XmlProcessingInstruction(String name,String data) {
		super(name);
		this.data = data;
	}

	/**
	 * Converts to XML string.
	 *
	 * @return the text of the processing instruction as XML.
	 */
	public String toString() {
		com.dorlafen.global.FileSource out = new com.dorlafen.global.FileSource();
		 try {
			 // Writes with a null context and a null schema object.
			 writeXml(
				(com.dorlafen.global.RuntimeContext)null, out,
				(String)null);
		 }catch(java.sql.SQLException e) {
			 // toString cannot throw checked exceptions, so an SQLException from writeXml becomes
			 // an Error.
			 throw new Error(e.getMessage());
		 }
		 return out.toString();			
	}
	/**
	 * Writes to XML format.
	 * @param context the current run-time SQL context.
	 * @param out the output stream.
	 * @param schemaObject the schema object reference.
	 */
	public void writeXml(com.dorlafen.global.RuntimeContext context,
					 com.dorlafen.global.FileSource out,
					 String schemaObject) throws java.sql.SQLException {
		out.write("<?");
		if(text!=null) {
			out.write(text);
		}
		// The space is written only when data is present. Target "a" with data "b=1" gives <?a
		// b=1?>, and with null data it gives <?a?>.
		if(data!=null) {
			out.write(' ');
			out.write(data);
		}
		out.write("?>");
		XmlUtils.serializeContent(context,out,schemaObject);
	}
	private synchronized void writeState(java.io.ObjectOutputStream s)
		throws java.io.IOException {
		// Only data is written here.
		XmlUtils.writeNullableString(s,data);
	}
	private synchronized void readState(java.io.ObjectInputStream s)
		throws java.io.IOException,ClassNotFoundException {
		data = XmlUtils.readNullableString(s);
	}

	transient String data;
}
