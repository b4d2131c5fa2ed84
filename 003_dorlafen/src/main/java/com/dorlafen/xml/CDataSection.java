package com.dorlafen.xml;

import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.Writable;

import java.sql.SQLException;

public class CDataSection extends TextNode implements Writable {
  public CDataSection(String data) {
    super(data);
  }

  /**
   * The text is written verbatim; null text gives an empty section.
   */
  public void writeTo(OutputContext context, CharArrayBuffer buffer, String indent) throws SQLException {
    buffer.append("<![CDATA[");
    if (this.text != null) {
      buffer.append(this.text);
    }
    buffer.append("]]>");
    CharArrayBuffer.writeTo(context, buffer, indent);
  }
}
