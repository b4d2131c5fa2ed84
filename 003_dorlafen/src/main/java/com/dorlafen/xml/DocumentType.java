package com.dorlafen.xml;

import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.JsonXmlWriter;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.Writable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class DocumentType implements Writable, Serializable {
  public transient String name;
  public transient String[] externalIds;
  public transient XmlDeclaration declarations;
  public transient ObjectArrayList internalSubset;
  private static final long serialVersionUID = 1L;
  
  /**
   * Writes <!DOCTYPE name ids [subset]>. The ids and the bracketed subset appear only when
   * non-null, and declarations are not written.
   */
  public void writeTo(OutputContext context, CharArrayBuffer buffer, String indent) throws SQLException {
    buffer.append("<!DOCTYPE");
    buffer.append(' ');
    buffer.append(this.name);
    if (this.externalIds != null) {
      XmlUtil.writeIds(buffer, this.externalIds);
    }
    if (this.internalSubset != null) {
      buffer.append('[');
      JsonXmlWriter.writeValue((byte) -94, context, buffer, this.internalSubset, indent);
      buffer.append(']');
    }
    buffer.append('>');
    CharArrayBuffer.writeTo(context, buffer, indent);
  }

  private synchronized void writeState(ObjectOutputStream output) throws IOException {
    XmlUtil.writeString(output, this.name);
    output.writeObject(this.externalIds);
    output.writeObject(this.declarations);
    output.writeObject(this.internalSubset);
  }

  /**
   * Must read in the order writeState writes: name, ids, declarations, subset. The name goes
   * through the XmlUtil string helpers on both sides.
   */
  private synchronized void readState(ObjectInputStream input) throws IOException, ClassNotFoundException {
    this.name = XmlUtil.readString(input);
    this.externalIds = (String[]) input.readObject();
    this.declarations = (XmlDeclaration) input.readObject();
    this.internalSubset = (ObjectArrayList) input.readObject();
  }
}
