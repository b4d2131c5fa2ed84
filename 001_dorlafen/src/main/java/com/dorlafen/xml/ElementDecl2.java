/*
 * Models a schema component with node-type code 3 that carries occurrence bounds, a name and
 * namespace, three boolean flags parsed from text, and children. addChild sorts children by node
 * code into single-slot fields or growing lists. Builders set properties by numeric code, and
 * addChild allows at most one child per single slot. writeState and readState copy every field
 * through object streams in one shared order, so the two must change together.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ElementDecl2 extends SchemaComponent
{

  protected transient boolean nillable;
  protected transient int minOccurs;
  protected transient int maxOccurs;
  protected transient String name;
  protected transient boolean mixed;
  protected transient String targetNamespace;
  /**
   * qualified starts true and stays true unless property 15 is set; readState overwrites this
   * default with the stored value.
   */
  protected transient boolean qualified = true;
  protected transient ElementBase modelGroup;
  protected transient SchemaComponent simpleType;
  protected transient SchemaComponent content;
  protected transient ObjectArrayList annotations;

  protected transient ElementDeclaration identityConstraint;
  protected transient ObjectArrayList annotationList;

  protected ElementDecl2(SchemaDecl decl)
    throws QueryException
  {
    super(decl, 3);
  }

  /**
   * Codes 11, 14 and 15 arrive as text and become booleans through ValueParser.parseBoolean. Codes
   * 2 and 5 are stored as given, and unknown codes are dropped without error.
   */
  protected void setStringProperty(int type, String value)
    throws QueryException
  {
    switch (type)
    {
    case 2:
      this.name = value;
      break;
    case 5:
      this.targetNamespace = value;
      break;
    case 11:
      this.nillable = ValueParser.parseBoolean(value);
      break;
    case 14:
      this.mixed = ValueParser.parseBoolean(value);
      break;
    case 15:
      this.qualified = ValueParser.parseBoolean(value);
      break;
    }
  }

  /**
   * minOccurs and maxOccurs are stored exactly as passed; this method does not check one against
   * the other.
   */
  protected void setIntProperty(int type, int value)
    throws QueryException
  {
    switch (type)
    {
    case 12:
      this.minOccurs = value;
      break;
    case 13:
      this.maxOccurs = value;
      break;
    }
  }

  /**
   * Codes 1 and 8 append to annotations and code 21 appends to annotationList; each list is
   * created on first use. Codes 9 to 12 share the content slot, and codes 4, 6 and 7 share
   * simpleType. Codes 14 and 23 each have a slot of their own. A second child for a filled slot
   * throws kind "1": for example, adding a code 10 child after a code 9 child fails because both
   * use content.
   */
  protected void addChild(SchemaComponent e)
    throws QueryException
  {
    switch (e.nodeType)
    {

    case 1:
    case 8:
      if (this.annotations == null)
        this.annotations = new ObjectArrayList();
      this.annotations.add(e);
      break;

    case 9:
    case 10:
    case 11:
    case 12:
      if (this.content != null)
        throw new QueryException(2, "1", 
          new StringBuffer().append(describe()).append(" doesn't allow more than one ").append(e.describe()).toString());
      this.content = e;
      break;

    case 4:
    case 6:
    case 7:
      if (this.simpleType != null)
        throw new QueryException(2, "1", 
          new StringBuffer().append(describe()).append(" doesn't allow more than one ").append(e.describe()).toString());
      this.simpleType = e;
      break;

    case 14:
      if (this.identityConstraint != null)
        throw new QueryException(2, "1", 
          new StringBuffer().append(describe()).append(" doesn't allow more than one ").append(e.describe()).toString());
      this.identityConstraint = ((ElementDeclaration)e);
      break;

    case 21:
      if (this.annotationList == null)
        this.annotationList = new ObjectArrayList();
      this.annotationList.add(e);
      break;

    case 23:
      if (this.modelGroup != null)
        throw new QueryException(2, "1", 
          new StringBuffer().append(describe()).append(" doesn't allow more than one ").append(e.describe()).toString());
      this.modelGroup = ((ElementBase)e);
      break;

    // These listed codes are rejected exactly like any unlisted code, with kind "3".
    case 2:
    case 3:
    case 5:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 22:
    case 24:
    default:
      throw new QueryException(2, "3", 
        new StringBuffer().append(describe()).append(" doesn't allow sub ").append(e.describe()).toString());
    }
  }

  /**
   * annotations and annotationList are written as whole objects and stay null if no child with
   * their codes was ever added.
   */
  private synchronized void writeState(ObjectOutputStream out)
    throws IOException
  {
    out.writeBoolean(this.nillable);
    out.writeInt(this.minOccurs);
    out.writeInt(this.maxOccurs);
    XmlUtils.writeNullableString(out, this.name);
    out.writeBoolean(this.mixed);
    XmlUtils.writeNullableString(out, this.targetNamespace);
    out.writeBoolean(this.qualified);
    out.writeObject(this.modelGroup);
    out.writeObject(this.simpleType);
    out.writeObject(this.content);
    out.writeObject(this.annotations);

    out.writeObject(this.identityConstraint);
    out.writeObject(this.annotationList);
  }

  /**
   * The casts assume the stream came from writeState in this same order; a mismatched stream gives
   * a ClassCastException or wrong values.
   */
  private synchronized void readState(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    this.nillable = in.readBoolean();
    this.minOccurs = in.readInt();
    this.maxOccurs = in.readInt();
    this.name = XmlUtils.readNullableString(in);
    this.mixed = in.readBoolean();
    this.targetNamespace = XmlUtils.readNullableString(in);
    this.qualified = in.readBoolean();
    this.modelGroup = ((ElementBase)in.readObject());
    this.simpleType = ((SchemaComponent)in.readObject());
    this.content = ((SchemaComponent)in.readObject());
    this.annotations = ((ObjectArrayList)in.readObject());
    this.identityConstraint = ((ElementDeclaration)in.readObject());
    this.annotationList = ((ObjectArrayList)in.readObject());
  }
}
