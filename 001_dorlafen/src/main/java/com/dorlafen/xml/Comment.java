/*
 * Represents an XML comment node. writeXml emits the stored text between comment delimiters,
 * leaving the text out when it is null, and then passes the context to XmlUtils.serializeContent.
 */
package com.dorlafen.xml;

import com.dorlafen.global.FileSource;
import com.dorlafen.global.XmlContext;
import com.dorlafen.global.XmlWritable;

import java.sql.SQLException;

public class Comment extends TextBase implements XmlWritable{
    public Comment(String text) {
        super(text);
    }

    public String toString() {
        FileSource  output = new FileSource();
        try {
            // toString renders through the same writeXml path with no context or indent, and any
            // SQLException is rethrown as an Error carrying only its message.
            writeXml(null, output, null);
        } catch (SQLException e) {
            throw new Error(e.getMessage());
        }
        return output.toString();
    }

    public void writeXml(XmlContext context, FileSource output, String indent) throws SQLException {
        output.writeString("<!--");
        if (this.text != null) {
            output.writeString(this.text);
        }
        output.writeString("-->");
        XmlUtils.serializeContent(context, output, indent);
    }
}
