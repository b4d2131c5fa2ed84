/*
 * Stores a schema component with node-type code 35 that holds a name, a label, a reference string
 * and at most one child with node code 23. Properties arrive by numeric code and children through
 * addChild. writeState and readState move the four fields through object streams in matching
 * order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class GroupRef extends SchemaComponent
{

  protected transient String name;
  protected transient String label;
  protected transient String reference;
  protected transient ElementBase group;

  protected GroupRef(SchemaDecl decl)
    throws QueryException
  {
    super(decl, 35);
  }

  /**
   * Codes 2, 20 and 44 fill name, label and reference; other codes are ignored silently.
   */
  protected void setStringProperty(int type, String value)
    throws QueryException
  {
    switch (type)
    {
    case 2:
      this.name = value;
      break;
    case 20:
      this.label = value;
      break;
    case 44:
      this.reference = value;
      break;
    }
  }

  /**
   * A code 23 child returns early after filling group, and a second one throws kind "1". Every
   * other code falls through to the final throw with kind "3".
   */
  protected void addChild(SchemaComponent e)
    throws QueryException
  {
    switch (e.nodeType)
    {

    case 23:
      if (this.group != null)
        throw new QueryException(2, "1", 
          new StringBuffer().append(describe()).append(" doesn't allow more than one ").append(e.describe()).toString());
      this.group = ((ElementBase)e);
      return;
    }
    throw new QueryException(2, "3", 
      new StringBuffer().append(describe()).append(" doesn't allow sub ").append(e.describe()).toString());
  }

  private synchronized void writeState(ObjectOutputStream out)
    throws IOException
  {
    XmlUtils.writeNullableString(out, this.name);
    XmlUtils.writeNullableString(out, this.label);
    XmlUtils.writeNullableString(out, this.reference);
    out.writeObject(this.group);
  }

  /**
   * Reads the three strings and then group in the order writeState wrote them.
   */
  private synchronized void readState(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    this.name = XmlUtils.readNullableString(in);
    this.label = XmlUtils.readNullableString(in);
    this.reference = XmlUtils.readNullableString(in);
    this.group = ((ElementBase)in.readObject());
  }
}
