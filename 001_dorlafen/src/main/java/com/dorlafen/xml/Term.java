/*
 * Represents one step of a path-like expression as an int type code and a value, which may itself
 * be a Term. wrap builds terms and collapses some cases. matches, matchesWith, evaluate,
 * evaluateWith and isLiteral all first unwrap types 31 and 32 when their value is a Term, then
 * decide by whether the type is 76. toString writes a prefix chosen by type, followed by the
 * value.
 */
package com.dorlafen.xml;

public class Term
  implements EvalResult
{
  public int type;
  public Object value;

  /**
   * Type 1 returns the value itself, and a type 2 value that is already a type 2 Term gives back
   * its inner value, so wrap(2, wrap(2, x)) yields x. Types 31 and 32 on a non-empty ObjectList
   * replace element 0 in place with a type 31 Term and return that same list. Every other case,
   * including an empty list, creates a new Term.
   */
  public static Object wrap(int type, Object value)
  {
    switch (type)
    {
    case 1:
      return value;
    case 2:
      if (((value instanceof Term)) && (((Term)value).type == 2))
        return ((Term)value).value;
      break;
    case 31:
    case 32:
      if ((value instanceof ObjectList))
      {
        ObjectList list = (ObjectList)value;
        if (list.size() > 0)
        {
          Object obj = list.get(0);
          list.set(0, new Term(31, obj));
          return list;
        }
      }
      break;
    }
    return new Term(type, value);
  }

  protected Term(int type, Object value)
  {
    this.type = type;
    this.value = value;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    switch (this.type)
    {
    case 1:
      sb.append('+');
      break;
    case 2:
      sb.append('-');
      break;
    case 32:
      sb.append('/');
      // falls through so that type 32 writes "//"
    case 31:
      sb.append('/');
      break;
    case 76:
      sb.append('@');
    }
    if (this.value != null)
      sb.append(this.value.toString());
    return sb.toString();
  }

  /**
   * After unwrapping, type 76 asks XmlUtils.matchesName and every other type returns false.
   */
  public boolean matches(AttributeNode node, boolean buildin)
  {
    if (((this.type == 31) || (this.type == 32)) && ((this.value instanceof Term)))
      return ((Term)this.value).matches(node, buildin);
    if (this.type == 76)
      return XmlUtils.matchesName(node, this.value, buildin);
    return false;
  }

  /**
   * The opposite split from matches: type 76 gives false, and all other types defer to
   * XmlUtils.matchesElementName.
   */
  public boolean matchesWith(Element elem, boolean buildin)
  {
    if (((this.type == 31) || (this.type == 32)) && ((this.value instanceof Term)))
      return ((Term)this.value).matchesWith(elem, buildin);
    if (this.type == 76)
      return false;
    return XmlUtils.matchesElementName(elem, this.value, buildin);
  }

  public Object evaluate(AttributeNode node, boolean buildin)
  {
    if (((this.type == 31) || (this.type == 32)) && ((this.value instanceof Term)))
      return ((Term)this.value).evaluate(node, buildin);
    if (this.type == 76)
      return XmlUtils.evaluateMatch(node, this.value, buildin);
    return null;
  }

  public Object evaluateWith(Element elem, boolean buildin)
  {
    if (((this.type == 31) || (this.type == 32)) && ((this.value instanceof Term)))
      return ((Term)this.value).evaluateWith(elem, buildin);
    // this.type is always 76 at this point, and it is passed along to getAttributeValue.
    if (this.type == 76)
      return elem.getAttributeValue(this.value, this.type, buildin);
    return XmlUtils.evaluateElementMatch(elem, this.value, buildin);
  }

  /**
   * Gives true only when the innermost term reached through types 31 and 32 has type 76.
   */
  public boolean isLiteral()
  {
    if (((this.type == 31) || (this.type == 32)) && ((this.value instanceof Term)))
      return ((Term)this.value).isLiteral();
    if (this.type == 76)
      return true;
    return false;
  }
}
