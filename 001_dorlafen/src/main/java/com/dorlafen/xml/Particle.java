/*
 * Represents a schema component with node-type code 2 that gathers name, type and reference
 * strings, default and fixed values, numeric bounds and flags. It also holds at most one code 23
 * child and a list of other accepted children. Some string properties are parsed or passed through
 * resolveValue before they are stored, while int properties are stored as given. writeState and
 * readState move all seventeen fields through object streams in one shared order.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class Particle extends SchemaComponent
{

  protected transient boolean nillable;
  protected transient int minOccurs;
  protected transient String name;
  protected transient int maxOccurs;
  protected transient String ref;
  protected transient int precision;
  protected transient String type;
  /**
   * max and min come from text through property codes 18 and 19. They are separate from minOccurs
   * and maxOccurs, which arrive as ints through codes 12 and 13.
   */
  protected transient int max;
  protected transient int min;
  protected transient String xpath;
  protected transient boolean ordered;
  protected transient String defaultValue;
  protected transient ObjectArrayList annotationList;
  protected transient String fixedValue;
  protected transient String fixed;
  protected transient ElementBase simpleType;
  protected transient ObjectArrayList children;

  protected Particle(SchemaDecl decl)
    throws QueryException
  {
    super(decl, 2);
  }

  /**
   * Codes 6, 8 and 43 pass the text through resolveValue first, while code 7 stores fixedValue
   * unchanged. Codes 11 and 42 become booleans and code 19 an int through ValueParser.
   */
  protected void setStringProperty(int type, String value)
    throws QueryException
  {
    switch (type)
    {
    case 1:
      this.name = value;
      break;
    case 2:
      this.type = value;
      break;
    case 3:
      this.ref = value;
      break;
    case 5:
      this.xpath = value;
      break;
    case 6:
      this.defaultValue = resolveValue(value);
      break;
    case 7:
      this.fixedValue = value;
      break;
    case 8:
      this.fixed = resolveValue(value);
      break;
    case 11:
      this.nillable = ValueParser.parseBoolean(value);
      break;
    // The match uses String.equals, so it is case-sensitive; any other text such as "5" goes to
    // ValueParser.parseInt and stores 5.
    case 18:
      // "unbounded" is stored as -1
      if (value.equals("unbounded"))
        this.max = -1;
      else
        this.max = ValueParser.parseInt(value);
      break;
    case 19:
      this.min = ValueParser.parseInt(value);
      break;
    case 42:
      this.ordered = ValueParser.parseBoolean(value);
      break;
    // Each code 43 call appends one resolved value, so repeated calls build an ordered list
    // instead of replacing the last one.
    case 43:
      if (this.annotationList == null)
        this.annotationList = new ObjectArrayList();
      this.annotationList.add(resolveValue(value));
      break;
    }
  }

  /**
   * Code 4 sets precision and codes 12 and 13 the occurrence counts; other codes are ignored.
   */
  protected void setIntProperty(int type, int value)
    throws QueryException
  {
    switch (type)
    {
    case 4:
      this.precision = value;
      break;
    case 12:
      this.minOccurs = value;
      break;
    case 13:
      this.maxOccurs = value;
      break;
    }
  }

  /**
   * Code 23 fills simpleType once. Codes 3, 15, 16, 17, 20 and 26 all append, in arrival order, to
   * one shared children list that is created on first use.
   */
  protected void addChild(SchemaComponent e)
    throws QueryException
  {
    switch (e.nodeType)
    {

    case 23:
      if (this.simpleType != null)
        throw new QueryException(2, "1", 
          new StringBuffer().append(describe()).append(" doesn't allow more than one ").append(e.describe()).toString());
      this.simpleType = ((ElementBase)e);
      break;

    case 16:
    case 17:
    case 20:
    case 3:
    case 15:
    case 26:
      if (this.children == null)
        this.children = new ObjectArrayList();
      this.children.add(e);
      break;

    default:
      throw new QueryException(2, "3", 
        new StringBuffer().append(describe()).append(" doesn't allow sub ").append(e.describe()).toString());
    }
  }

  /**
   * The order mixes primitives, nullable strings and objects; readState must mirror it call for
   * call.
   */
  private synchronized void writeState(ObjectOutputStream out)
    throws IOException
  {
    out.writeBoolean(this.nillable);
    out.writeInt(this.minOccurs);
    XmlUtils.writeNullableString(out, this.name);
    out.writeInt(this.maxOccurs);
    XmlUtils.writeNullableString(out, this.ref);
    out.writeInt(this.precision);
    XmlUtils.writeNullableString(out, this.type);
    out.writeInt(this.max);
    out.writeInt(this.min);
    XmlUtils.writeNullableString(out, this.xpath);
    out.writeBoolean(this.ordered);
    XmlUtils.writeNullableString(out, this.defaultValue);
    out.writeObject(this.annotationList);
    XmlUtils.writeNullableString(out, this.fixedValue);
    XmlUtils.writeNullableString(out, this.fixed);
    out.writeObject(this.simpleType);
    out.writeObject(this.children);
  }

  private synchronized void readState(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    this.nillable = in.readBoolean();
    this.minOccurs = in.readInt();
    this.name = XmlUtils.readNullableString(in);
    this.maxOccurs = in.readInt();
    this.ref = XmlUtils.readNullableString(in);
    this.precision = in.readInt();
    this.type = XmlUtils.readNullableString(in);
    this.max = in.readInt();
    this.min = in.readInt();
    this.xpath = XmlUtils.readNullableString(in);
    this.ordered = in.readBoolean();
    this.defaultValue = XmlUtils.readNullableString(in);
    this.annotationList = ((ObjectArrayList)in.readObject());
    this.fixedValue = XmlUtils.readNullableString(in);
    this.fixed = XmlUtils.readNullableString(in);
    this.simpleType = ((ElementBase)in.readObject());
    this.children = ((ObjectArrayList)in.readObject());
  }
}
