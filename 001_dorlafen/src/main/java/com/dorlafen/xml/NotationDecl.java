/*
 * Describes a schema component with node-type code 25 that keeps a namespace and a schema location
 * and rejects every child. Its state crosses object streams through writeState and readState in
 * the same three-field order.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class NotationDecl extends SchemaComponent
{

  protected transient String namespace;
  protected transient String schemaLocation;
  transient ObjectArrayList annotations;

  protected NotationDecl(SchemaDecl decl)
    throws QueryException
  {
    super(decl, 25);
  }

  protected void setStringProperty(int type, String value)
    throws QueryException
  {
    // Code 30 sets namespace and code 31 sets schemaLocation; any other code is ignored.
    switch (type)
    {
    case 30:
      this.namespace = value;
      break;
    case 31:
      this.schemaLocation = value;
    }
  }

  /**
   * Every child is refused with kind "3", whatever its node code.
   */
  protected void addChild(SchemaComponent e)
    throws QueryException
  {
    throw new QueryException(2, "3", 
      new StringBuffer().append(describe()).append(" doesn't allow sub ").append(e.describe()).toString());
  }

  private synchronized void writeState(ObjectOutputStream out)
    throws IOException
  {
    XmlUtils.writeNullableString(out, this.namespace);
    XmlUtils.writeNullableString(out, this.schemaLocation);
    out.writeObject(this.annotations);
  }

  /**
   * annotations is read back as a whole object and may be null.
   */
  private synchronized void readState(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    this.namespace = XmlUtils.readNullableString(in);
    this.schemaLocation = XmlUtils.readNullableString(in);
    this.annotations = ((ObjectArrayList)in.readObject());
  }
}
