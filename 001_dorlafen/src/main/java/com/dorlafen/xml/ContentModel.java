/*
 * Holds a schema component, created with node-type code 7, that keeps one string property, one int
 * property and at most one child of each of two node codes. A builder fills it through
 * setStringProperty, setIntProperty and addChild. writeState and readState then carry the four
 * fields through object streams in one fixed order.
 */
package com.dorlafen.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ContentModel extends SchemaComponent
{

  /**
   * All four fields are transient, so default serialization skips them and writeState and
   * readState move them by hand.
   */
  protected transient String text;
  protected transient int number;
  protected transient ElementBase group;
  protected transient ParticleNode choice;

  protected ContentModel(SchemaDecl decl)
    throws QueryException
  {
    super(decl, 7);
  }

  /**
   * Only property code 2 is stored; any other code is dropped without error.
   */
  protected void setStringProperty(int type, String value)
    throws QueryException
  {
    switch (type)
    {
    case 2:
      this.text = value;
      break;
    }
  }

  /**
   * Only property code 17 is stored; other codes are ignored.
   */
  protected void setIntProperty(int type, int value)
    throws QueryException
  {
    switch (type)
    {
    case 17:
      this.number = value;
      break;
    }
  }

  /**
   * A child with code 13 or 23 fills its slot once, and a second child with the same code throws
   * QueryException with kind "1". Any other code throws with kind "3".
   */
  protected void addChild(SchemaComponent e)
    throws QueryException
  {
    switch (e.nodeType)
    {

    case 13:
      if (this.choice != null)
        throw new QueryException(2, "1", 
          new StringBuffer().append(describe()).append(" doesn't allow more than one ").append(e.describe()).toString());
      this.choice = ((ParticleNode)e);
      break;

    case 23:
      if (this.group != null)
        throw new QueryException(2, "1", 
          new StringBuffer().append(describe()).append(" doesn't allow more than one ").append(e.describe()).toString());
      this.group = ((ElementBase)e);
      break;

    default:
      throw new QueryException(2, "3", 
        new StringBuffer().append(describe()).append(" doesn't allow sub ").append(e.describe()).toString());
    }
  }

  private synchronized void writeState(ObjectOutputStream out)
    throws IOException
  {
    XmlUtils.writeNullableString(out, this.text);
    out.writeInt(this.number);
    out.writeObject(this.group);
    out.writeObject(this.choice);
  }

  /**
   * Reads must follow exactly the order writeState uses, because moving one call would shift every
   * later value and break the casts.
   */
  private synchronized void readState(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    this.text = XmlUtils.readNullableString(in);
    this.number = in.readInt();
    this.group = ((ElementBase)in.readObject());
    this.choice = ((ParticleNode)in.readObject());
  }
}
