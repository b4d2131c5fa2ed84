/*
 * Static helpers that turn xpath text into expressions, evaluate location steps against XML and
 * JSON node trees, and move table rows into and out of those trees. parseNodes builds the
 * expression array; evaluateExpr and findValue resolve a step's name against lists, maps or single
 * named values, and resolveContext runs a PathIterator to find the node a table reads.
 * collectPathSteps and collectPath walk a sample tree and share one steps list, one name map and
 * one marks list, registering a LocationStep per named member and recording absolute (array) steps
 * in marks. bindArguments reads a node into an argument row. storeAtPath, takeMatch, fillSlots and
 * the trim, restore and fill node-set helpers edit the tree in place. The get helpers read text,
 * numbers or flags from a child path or an attribute, with a default.
 */
package com.dorlafen.xpath;

import com.dorlafen.aggregate.ArrayUtils;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.Keyed;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringComparer;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.json.FieldResolver;
import com.dorlafen.json.Indexable;
import com.dorlafen.json.JsonObject2;
import com.dorlafen.json.ListNode;
import com.dorlafen.json.ValueUtils;
import com.dorlafen.sql.EvalConfig;
import com.dorlafen.xml.AttributeDecl;
import com.dorlafen.xml.AttributeWildcard;
import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xml.ElementNode2;
import com.dorlafen.xml.Formattable;
import com.dorlafen.xml.PathIterator;
import com.dorlafen.xml.QName2;
import com.dorlafen.xml.XmlNode;

import java.sql.SQLException;

public class XPathSupport {
   /**
    * Judges only the last expression through asBoolean; an empty array throws
    * ArrayIndexOutOfBoundsException, since the index becomes -1.
    */
   public static boolean isLastTrue(BaseExpr[] exprs) {
      return asBoolean(exprs[exprs.length - 1]);
   }

   /**
    * Gives one truth per kind: a LocationStep's predicate flag, an OpExpr's isAlwaysTrue, a
    * WrappedExpr's isEmpty, a String that starts with '@', and a QName2 by its lexical form under
    * the same String rule. Anything else, null included, is false.
    */
   public static boolean asBoolean(Object obj) {
      if (obj instanceof LocationStep) {
         return ((LocationStep)obj).matchesPredicate();
      } else if (obj instanceof OpExpr) {
         return ((OpExpr)obj).isAlwaysTrue();
      } else if (obj instanceof WrappedExpr) {
         return ((WrappedExpr)obj).isEmpty();
      } else if (obj instanceof String) {
         String attr = (String)obj;
         // Char 64 is '@', so "@id" is true and "id" is false; the length check keeps charAt from
         // throwing on an empty string.
         return attr.length() > 0 && attr.charAt(0) == 64;
      } else {
         return obj instanceof QName2?asBoolean(((QName2)obj).getLexicalForm()):false;
      }
   }

   /**
    * Renders through appendValue into a new buffer, so a null node yields an empty string rather
    * than "null".
    */
   public static String toStringValue(Object node, boolean formatted) {
      StringBuffer buffer = new StringBuffer();
      appendValue(buffer, node, formatted);
      return buffer.toString();
   }

   /**
    * Flattens nested ObjectArrayLists and Object arrays depth-first, putting a comma between
    * siblings at every level, so a list holding a and a list of b and c prints as a,b,c.
    * Formattable values use format(formatted), other non-null values use toString. A null item
    * adds no text, but its separating comma is still written.
    */
   public static void appendValue(StringBuffer buffer, Object list, boolean formatted) {
      if (list instanceof ObjectArrayList) {
         ObjectArrayList items = (ObjectArrayList)list;

         for(int i = 0; i < items.size(); ++i) {
            if (i > 0) {
               buffer.append(',');
            }

            appendValue(buffer, items.get2(i), formatted);
         }
      } else if (list instanceof Object[]) {
         Object[] items = (Object[])list;

         for(int i = 0; i < items.length; ++i) {
            if (i > 0) {
               buffer.append(',');
            }

            appendValue(buffer, items[i], formatted);
         }
      } else if (list instanceof Formattable) {
         buffer.append(((Formattable)list).format(formatted));
      } else if (list != null) {
         buffer.append(list.toString());
      }

   }

   /**
    * Reduces a value to its text: a String as is, a QName2 by its lexical form, a WrappedExpr by
    * recursing on what it wraps, a ColumnSource by its first formatted item, and any FunctionCall
    * as "*". Other values fall through to toString, so a null value throws NullPointerException.
    */
   public static String stringValue(Object value, boolean escapeSpecial) {
      if (value instanceof String) {
         return (String)value;
      } else if (value instanceof QName2) {
         return ((QName2)value).getLexicalForm();
      } else if (value instanceof WrappedExpr) {
         return stringValue(((WrappedExpr)value).getWrapped(), escapeSpecial);
      } else if (value instanceof ColumnSource) {
         return ((ColumnSource)value).getFormattedItem(0);
      } else if (value instanceof FunctionCall) {
         return "*";
      } else {
         if (value instanceof OpExpr) {
            OpExpr expr = (OpExpr)value;
            Object operand;
            // Each case of this switch, and the opcode-76 check below, picks expr.operand, so an
            // OpExpr always gives its operand's string whatever its opcode or escapeSpecial.
            switch(expr.opCode) {
            case 31:
            case 32:
            case 101:
               operand = expr.operand;
               break;
            default:
               operand = expr.operand;
            }

            if (expr.opCode == 76 && escapeSpecial) {
               operand = expr.operand;
            }

            return stringValue(operand, escapeSpecial);
         }

         return value.toString();
      }
   }

   /**
    * Parses one xpath expression into an array of steps. The input is trimmed first; null or blank
    * text becomes a single OpExpr of code 32 (shown as "//" by operatorName) with no operand. Any
    * other text is parsed by SqlStatement.executeQuery. A LiteralValue that holds a BaseExpr array
    * is unwrapped so the caller gets the steps themselves; any other expression comes back as a
    * one-element array.
    */
   public static BaseExpr[] parseNodes(String input) throws SQLException {
      try {
         if (input != null) {
            input = input.trim();
         }

         ExprList exprs;
         if (input == null || input.length() == 0) {
            exprs = new ExprList(new OpExpr(32, null));
         } else {
            SqlStatement stmt = new SqlStatement();
            exprs = stmt.executeQuery(input);
         }

         // This exception is thrown inside the try, so the catch below rethrows it as "Invalid
         // xpath: Met more than one..." with the same code 270337.
         if (exprs.size() > 1) {
            throw SQLState.SQLException("Met more than one xpath single expression in " + input, 270337);
         } else {
            BaseExpr expr = exprs.get(0);
            return expr instanceof LiteralValue && ((LiteralValue)expr).value instanceof BaseExpr[]?(BaseExpr[])((LiteralValue)expr).value:new BaseExpr[]{expr};
         }
      } catch (SQLException e) {
         SQLException ex = e;
         // Errors coded 787201, 787202 and 787203 pass through unchanged; every other
         // SQLException, including the one thrown above, is rewrapped with code 270337 and the
         // parser's message after "Invalid xpath: ".
         switch(e.getErrorCode()) {
         case 787201:
         case 787202:
         case 787203:
            break;
         default:
            ex = SQLState.SQLException("Invalid xpath: " + e.getMessage(), 270337);
         }

         throw ex;
      }
   }

   /**
    * Maps an operator code to the function code that ArrayUtils.apply takes. Each comparison pair
    * (51 with 61, 52 with 62, up to 56 with 66) shares one function code.
    */
   private static int toFunctionCode(int opCode) {
      switch(opCode) {
      case 1:
         return 1051;
      case 3:
         return 1053;
      case 4:
         return 1054;
      case 6:
         return 1055;
      case 11:
         return 1042;
      case 12:
         return 1043;
      case 21:
         return 1011;
      case 22:
         return 1013;
      case 51:
      case 61:
         return 1036;
      case 52:
      case 62:
         return 1035;
      case 53:
      case 63:
         return 1032;
      case 54:
      case 64:
         return 1034;
      case 55:
      case 65:
         return 1031;
      case 56:
      case 66:
         return 1033;
      default:
         // Unmapped codes come back negated, e.g. opcode 2 gives -2.
         return -opCode;
      }
   }

   /**
    * Display text for an operator or node-kind code. The codes 51 to 56 and 61 to 66 share the
    * same comparison symbols; an unknown code gives "unknown " followed by it, e.g. "unknown 7".
    */
   public static String operatorName(int code) {
      switch(code) {
      case 1:
         return "+";
      case 2:
         return "=";
      case 3:
         return "*";
      case 11:
         return "AND";
      case 12:
         return "OR";
      case 21:
         return "UNION";
      case 22:
         return "INTERSECT";
      case 31:
         return "/";
      case 32:
         return "//";
      case 51:
      case 61:
         return "==";
      case 52:
      case 62:
         return "!=";
      case 53:
      case 63:
         return "<";
      case 54:
      case 64:
         return "<=";
      case 55:
      case 65:
         return ">";
      case 56:
      case 66:
         return ">=";
      case 76:
         return "@";
      case 101:
         return "*";
      case 201:
         return "document-node";
      case 219:
         return "empty-sequence";
      case 229:
         return "attribute";
      case 331:
         return "";
      default:
         return "unknown " + code;
      }
   }

   /**
    * Applies only codes 1, 3, 11, 12, 21, 22, 51 to 56 and 61 to 66, through ArrayUtils.apply with
    * their function code from toFunctionCode and the options' limitCase. Any other code yields
    * null, and so does an operation that throws SQLException.
    */
   public static Object applyOperator(int type, Object left, Object right, ParseOptions options) {
      switch(type) {
      case 1:
      case 3:
      case 11:
      case 12:
      case 21:
      case 22:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
         try {
            return ArrayUtils.apply(toFunctionCode(type), left, right, options.limitCase, null);
         } catch (SQLException e) {
            return null;
         }
      default:
         return null;
      }
   }

   /**
    * Builds a LocationStep from a name, trying three cases in order. A name that
    * ResultTable.childKeyIndex maps to a positive test kind gets that kind and no predicate; that
    * check comes first, so such a name wins even if it starts with '@'. A name starting with '@'
    * becomes an attribute step without the '@' and with predicate true. Any other name is a plain
    * element step.
    */
   public static LocationStep parseStep(String name) {
      int testKind = ResultTable.childKeyIndex(name);
      if (testKind > 0) {
         LocationStep step = new LocationStep(name);
         step.setTestKind(testKind);
         step.setPredicateCache(Boolean.FALSE);
         return step;
      } else if (name.length() > 0 && name.charAt(0) == 64) {
         LocationStep step = new LocationStep(name.substring(1));
         step.setPredicateCache(Boolean.TRUE);
         return step;
      } else {
         LocationStep step = new LocationStep(name);
         step.setPredicateCache(Boolean.FALSE);
         return step;
      }
   }

   /**
    * Creates a candidate step and returns whichever step is registered under its name, so a name
    * seen twice always maps to the first LocationStep made for it.
    */
   private static LocationStep resolveStep(Keyed fragment, int index, LocationStep ancestor, ObjectArrayList steps, ObjectMap stepsByName, ParseOptions options) {
      LocationStep step = createStep(fragment, index, ancestor, steps, options);
      return registerStep(steps, stepsByName, step, options);
   }

   /**
    * A step without an ancestor is a top-level step carrying the item's index; one with an
    * ancestor is numbered by the current steps.size() and chained under that ancestor with
    * options.separator.
    */
   private static LocationStep createStep(Keyed fragment, int index, LocationStep ancestor, ObjectArrayList steps, ParseOptions options) {
      LocationStep step;
      if (ancestor == null) {
         step = new LocationStep(fragment.getName(), index);
      } else {
         step = new LocationStep(steps.size(), ancestor, fragment.getName(), options.separator);
      }

      // An unnamed fragment gets a visited step from the start.
      if (fragment.getName().length() == 0) {
         step.setVisited(true);
      }

      return step;
   }

   // Returns the step already registered under the same name, or registers the given one.
   private static LocationStep registerStep(ObjectArrayList steps, ObjectMap stepsByName, LocationStep locationStep, ParseOptions options) {
      LocationStep step = (LocationStep)stepsByName.getValue(locationStep.getName());
      if (step == null) {
         step = locationStep;
         stepsByName.put(step.getName(), step);
         steps.add(step);
      }

      return step;
   }

   /**
    * Registers an attribute step under the key '@' plus its name, so an attribute and an element
    * of the same name get separate entries. The first registration of a name wins; a later one
    * with another index is dropped.
    */
   private static void registerAttribute(ObjectArrayList steps, ObjectMap stepsByName, String name, int index, ParseOptions options) {
      LocationStep child = new LocationStep(name, index);
      child.setPredicateCache(Boolean.TRUE);
      String key = new StringBuffer().append('@').append(child.getName()).toString();
      if (stepsByName.getValue(key) == null) {
         stepsByName.put(key, child);
         steps.add(child);
      }

   }

   /**
    * Recursively walks a sample tree and registers a LocationStep for each named child list of
    * kind -94, 31, 32, 33 or 35, appending new steps to steps and their names to stepsByName.
    * Recursion stops when depth reaches options.limitDo, and a type-33 child does not add a level.
    * The result is true when this level held an item other than such a list, or when the loop
    * ended at index 0.
    */
   protected static boolean collectPath(ResultTable table, ObjectArrayList steps, ObjectMap stepsByName, IntList marks, ObjectList tree, int size, ParseOptions options, LocationStep parent, int depth) {
      LocationStep current = parent;
      // With flagChar set, a type-33 tree under a step not yet absolute marks that step absolute
      // and records its position in marks, as long as marks holds fewer than options.limitA
      // entries; with limitA 2, a third such step stays unmarked.
      if (table.context.flagChar && tree.getTypeCode() == 33 && !current.isAbsolute() && marks.size() < options.limitA) {
         marks.add(steps.indexOf2(current));
         current.setAbsolute(true);
      }

      // At depth 0 a parent that is not absolute is dropped, so an unnamed child there gets no
      // step, and named children are registered without an ancestor.
      if (depth == 0 && !current.isAbsolute()) {
         current = null;
      }

      if (depth >= options.limitDo) {
         return false;
      }

      steps.size();
      // Attributes are registered only at the top level: first the declared attributes of the
      // element declaration, then the element's actual attributes, which come as an
      // AbstractValueList or as one AttributeWildcard. Both go through registerAttribute, so an
      // attribute both declared and present is registered once, with its declared index.
      if (depth == 0 && tree instanceof XmlNode) {
         XmlNode element = (XmlNode)tree;
         ElementNode2 decl = element.getElementDecl();
         if (decl instanceof ElementNode2) {
            AttributeDecl[] attrNames = decl.attributes;

            for(int i = 0; i < decl.getAttributeCount(); ++i) {
               registerAttribute(steps, stepsByName, attrNames[i].getName(), i, options);
            }
         }

         Object attributes = element.getAttributes();
         if (attributes != null) {
            if (attributes instanceof AbstractValueList) {
               AbstractValueList attrList = (AbstractValueList)attributes;

               for(int i = 0; i < attrList.size(); ++i) {
                  registerAttribute(steps, stepsByName, ((AttributeWildcard)attrList.get2(i)).getName(), i, options);
               }
            } else {
               registerAttribute(steps, stepsByName, ((AttributeWildcard)attributes).getName(), 0, options);
            }
         }
      }

      boolean hasOther = false;
      int i;
      Object item;
      // The loop ends after size items or at the Sentinels.END marker, whichever comes first.
      for(i = 0; i < size && (item = tree.getItem(i)) != Sentinels.END; ++i) {
         if (item instanceof ObjectList) {
            ObjectList child = (ObjectList)item;
            switch(child.getTypeCode()) {
            case -94:
            case 31:
            case 32:
            case 33:
            case 35:
               // An unnamed or non-Keyed child list reuses the current step, so anything found
               // inside it is chained under the parent.
               LocationStep step = current;
               if (item instanceof Keyed) {
                  Keyed node = (Keyed)item;
                  if (node.getName().length() > 0) {
                     step = resolveStep(node, i, depth == 0?null:current, steps, stepsByName, options);
                  }
               }

               // Without flagChar, named children are registered but never descended into.
               if (table.context.flagChar) {
                  int before = steps.size();
                  boolean visited = step != null && step.isVisited();
                  collectPath(table, steps, stepsByName, marks, child, size, options, step, depth + (child.getTypeCode() == 33?0:1));
                  // This break leaves only the switch, not the loop: when the step was already
                  // visited, is null, or the recursion added no steps, setVisited is skipped and
                  // the scan moves on to the next item.
                  if (visited || step == null || before >= steps.size()) {
                     break;
                  }

                  // A later sibling of the same name still recurses, but since it finds the step
                  // already visited, it leaves the flag as it is.
                  step.setVisited(true);
               }
               break;
            default:
               hasOther = true;
            }
         } else if (item != null) {
            hasOther = true;
         }
      }

      // A break on the first item also leaves i at 0, so a level whose first child was recursed
      // into reports true as well.
      return hasOther || i == 0;
   }

   /**
    * Entry walk for a sample row: below the top level the tree's own name becomes a step under
    * parent, top-level attributes are registered, then each named child list is resolved and its
    * list grandchildren are handed to collectPath one level deeper. Children are not examined from
    * depth 3 on. marks is only filled for type-33 children and through collectPath.
    */
   private static void collectPathSteps(ResultTable table, ObjectArrayList steps, ObjectMap stepsByName, IntList marks, ObjectList tree, int size, ParseOptions options, LocationStep parent, int depth) {
      LocationStep current = parent;
      // A named tree below the top level becomes a step itself; its former parent is marked
      // visited, and this level's children are then chained under the new step.
      if (tree instanceof Keyed && depth != 0 && ((Keyed)tree).getName().length() > 0) {
         if (current != null) {
            current.setVisited(true);
         }

         current = resolveStep((Keyed)tree, 0, current, steps, stepsByName, options);
      }

      // From depth 3 the tree's own step is kept but nothing inside it is walked.
      if (depth >= 3) {
         return;
      }

      // before lets the end of this call tell whether anything here, attributes included,
      // registered new steps.
      int before = steps.size();
      if (depth == 0 && tree instanceof XmlNode) {
         XmlNode element = (XmlNode)tree;
         ElementNode2 decl = element.getElementDecl();
         if (decl instanceof ElementNode2) {
            AttributeDecl[] attrNames = decl.attributes;

            for(int i = 0; i < decl.getAttributeCount(); ++i) {
               registerAttribute(steps, stepsByName, attrNames[i].getName(), i, options);
            }
         }

         Object attributes = element.getAttributes();
         if (attributes != null) {
            if (attributes instanceof AbstractValueList) {
               AbstractValueList attrList = (AbstractValueList)attributes;

               for(int i = 0; i < attrList.size(); ++i) {
                  registerAttribute(steps, stepsByName, ((AttributeWildcard)attrList.get2(i)).getName(), i, options);
               }
            } else {
               registerAttribute(steps, stepsByName, ((AttributeWildcard)attributes).getName(), 0, options);
            }
         }
      }

      boolean hasOther = false;
      Object item;
      for(int i = 0; i < size && (item = tree.getItem(i)) != Sentinels.END; ++i) {
         if (item instanceof ObjectList) {
            ObjectList child = (ObjectList)item;
            switch(child.getTypeCode()) {
            case -94:
            case 31:
            case 32:
            case 35:
               if (item instanceof Keyed) {
                  Keyed node = (Keyed)item;
                  if (node.getName().length() > 0) {
                     LocationStep step = resolveStep(node, i, current, steps, stepsByName, options);
                     int count = steps.size();
                     if (table.context.flagChar) {
                        Object grandChild;
                        // Grandchildren are read until Sentinels.END with no size bound; only list
                        // grandchildren are recursed into.
                        for(int c = 0; (grandChild = child.getItem(c)) != Sentinels.END; ++c) {
                           if (grandChild instanceof ObjectList) {
                              collectPath(table, steps, stepsByName, marks, (ObjectList)grandChild, size, options, step, depth + 1);
                           }
                        }
                     }

                     // count was taken right after this child's own step was resolved, so only
                     // steps added by the grandchild recursion mark it visited.
                     if (count < steps.size()) {
                        step.setVisited(true);
                     }
                  }
                  // Ends the switch, not the loop; a Keyed child, named or not, is not counted as
                  // other data, while a non-Keyed list of these kinds is.
                  break;
               }

               hasOther = true;
               break;
            // Type-33 children: when flagChar is set and marks has room, the child's step is
            // marked absolute on its first list grandchild and index - 1 is recorded, the position
            // of the last step in steps, which is this step when resolveStep has just added it.
            case 33:
               if (item instanceof Keyed) {
                  Keyed node = (Keyed)item;
                  if (node.getName().length() > 0) {
                     LocationStep step = resolveStep(node, i, current, steps, stepsByName, options);
                     int index = steps.size();
                     if (table.context.flagChar && marks.size() < options.limitA) {
                        Object grandChild;
                        for(int c = 0; (grandChild = child.getItem(c)) != Sentinels.END; ++c) {
                           if (grandChild instanceof ObjectList) {
                              if (!step.isAbsolute()) {
                                 marks.add(index - 1);
                                 step.setAbsolute(true);
                              }

                              collectPath(table, steps, stepsByName, marks, (ObjectList)grandChild, size, options, step, depth + 1);
                           }
                        }
                     }
                  }
                  break;
               }

               hasOther = true;
               break;
            default:
               hasOther = true;
            }
         } else if (item != null) {
            hasOther = true;
         }

         // This break does leave the loop: once hasOther is set, the scan stops after index 11, so
         // a plain value at index 3 still lets indexes 4 to 11 be read.
         if (hasOther && i > 10) {
            break;
         }
      }

      // current is this tree's own step when one was made above, otherwise the parent; it is
      // marked visited only if this call added steps.
      if (current != null && before < steps.size()) {
         current.setVisited(true);
      }

   }

   /**
    * Builds one argument row with a slot per column: slot 0 holds the row itself, the currentRow
    * and lastRow columns are evaluated when their steps carry test kinds 100002 and 100003,
    * attributes are bound through aliasIndex, and Keyed children through nameIndex. Unmatched
    * slots stay null. table.columns must have at least one entry, since slot 0 is always written.
    */
   public static Object[] bindArguments(Object row, ResultTable table) throws SQLException {
      Object[] values = new Object[table.columns.length];
      values[0] = row;
      // A negative currentRow or lastRow skips its slot; a non-negative one is evaluated only when
      // that column has the matching special test kind.
      if (table.currentRow >= 0 && table.columns[table.currentRow].getTestKind() == 100002) {
         values[table.currentRow] = evaluateExpr(row, table.columns[table.currentRow], table.context);
      }

      if (table.lastRow >= 0 && table.columns[table.lastRow].getTestKind() == 100003) {
         values[table.lastRow] = evaluateExpr(row, table.columns[table.lastRow], table.context);
      }

      // Attribute binding needs an XmlNode row and a non-empty aliasIndex; the child binding below
      // needs an ObjectList row and a non-empty nameIndex, so a row that is both can take values
      // from both.
      if (table.aliasIndex.count() > 0 && row instanceof XmlNode) {
         bindByName(values, (XmlNode)row, table.aliasIndex);
      }

      if (row instanceof ObjectList) {
         ObjectList list = (ObjectList)row;
         if (table.nameIndex.count() > 0) {
            switch(list.getTypeCode()) {
            // Type-32 lists are matched by name alone; findIndex gets each entry's own hashCode
            // together with its name, and unnamed entries look up the empty name.
            case 32: {
               Object entry;
               for(int j = 0; (entry = list.getItem(j)) != Sentinels.END; ++j) {
                  if (entry instanceof Keyed) {
                     Keyed named = (Keyed)entry;
                     String key = named.getName();
                     int idx = table.nameIndex.findIndex(named.hashCode(), key);
                     if (idx >= 0) {
                        values[idx] = entry;
                     }
                  }
               }
               break;
            }
            default: {
               Object entry;
               for(int i = 0; (entry = list.getItem(i)) != Sentinels.END; ++i) {
                  if (entry instanceof Keyed) {
                     Keyed node = (Keyed)entry;
                     String key = node.getName();
                     // unnamed children are addressed by their 1-based position
                     if (key.length() == 0) {
                        // Example: an unnamed item at index 2 is looked up as "__child__3".
                        key = new StringBuffer().append("__child__").append(i + 1).toString();
                     }

                     int idx = table.nameIndex.findIndex(node.hashCode(), key);
                     if (idx >= 0) {
                        values[idx] = entry;
                     }
                  }
               }
               break;
            }
            }
         }
      }

      return values;
   }

   /**
    * Declared default values are written before actual attributes, so a present attribute
    * overrides its default in the same slot. Names unknown to aliasIndex are ignored.
    */
   private static void bindByName(Object[] values, XmlNode location, ArraySlice aliasIndex) {
      AttributeDecl[] attrs = null;
      ElementNode2 element = location.getElementDecl();
      if (element instanceof ElementNode2) {
         attrs = element.attributes;

         // Only declarations that carry a default value are written.
         for(int i = 0; i < element.getAttributeCount(); ++i) {
            if (attrs[i].defaultValue != null) {
               int idx = aliasIndex.findIndex(attrs[i].hashCode(), attrs[i].getName());
               if (idx >= 0) {
                  values[idx] = attrs[i].defaultValue;
               }
            }
         }
      }

      Object attributes = location.getAttributes();
      if (attributes != null) {
         int j;
         // Actual attributes come either as an AbstractValueList or as one AttributeWildcard; each
         // is placed only when aliasIndex knows its name.
         if (attributes instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList)attributes;

            for(j = 0; j < list.size(); ++j) {
               AttributeWildcard attr = (AttributeWildcard)list.get2(j);
               int columnIndex = aliasIndex.findIndex(attr.hashCode(), attr.getName());
               if (columnIndex >= 0) {
                  values[columnIndex] = attr.getValue();
               }
            }
         } else {
            AttributeWildcard attr = (AttributeWildcard)attributes;
            j = aliasIndex.findIndex(attr.hashCode(), attr.getName());
            if (j >= 0) {
               values[j] = attr.getValue();
            }
         }
      }

   }

   /**
    * Same two passes as bindByName, declared defaults first and then actual attributes overriding
    * them, but column positions come from an ObjectMap of name to Number.
    */
   private static void bindByVariable(Object[] values, XmlNode location, ObjectMap name2col) {
      AttributeDecl[] attrs = null;
      ElementNode2 element = location.getElementDecl();
      if (element instanceof ElementNode2) {
         attrs = element.attributes;

         for(int i = 0; i < element.getAttributeCount(); ++i) {
            if (attrs[i].defaultValue != null) {
               Object idx = name2col.getValue(attrs[i].getName());
               // A name mapped to anything other than a Number, or to nothing, is skipped; a
               // Number's int value must be a valid index into values.
               if (idx instanceof Number) {
                  values[((Number)idx).intValue()] = attrs[i].defaultValue;
               }
            }
         }
      }

      Object attributes = location.getAttributes();
      if (attributes != null) {
         int j;
         if (attributes instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList)attributes;

            for(j = 0; j < list.size(); ++j) {
               AttributeWildcard attr = (AttributeWildcard)list.get2(j);
               Object col = name2col.getValue(attr.getName());
               if (col instanceof Number) {
                  values[((Number)col).intValue()] = attr.getValue();
               }
            }
         } else {
            AttributeWildcard attr = (AttributeWildcard)attributes;
            Object col = name2col.getValue(attr.getName());
            if (col instanceof Number) {
               values[((Number)col).intValue()] = attr.getValue();
            }
         }
      }

   }

   /**
    * Removes the row at endPos from a node set. A PathIterator removes it itself. Otherwise, with
    * a non-negative endPos and a value present, a lone XmlNode value at position 0 clears the set,
    * and a list value either loses the item (forward, so later items shift down) or has that slot
    * set to null so positions stay put for restoreNode.
    */
   public static void trimNodeSet(ObjectList nodeSet, long endPos, boolean forward) {
      if (nodeSet instanceof PathIterator) {
         // rows a path found: the document loses the row as well
         ((PathIterator)nodeSet).removeRow(endPos, forward);
         return;
      }
      if (endPos >= 0L && ValueUtils.hasValue(nodeSet)) {
         if (nodeSet.getValue() instanceof XmlNode && endPos == 0L) {
            nodeSet.clear();
         } else if (nodeSet.getValue() instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList)nodeSet.getValue();
            // An endPos at or past the list's end changes nothing; a lone XmlNode with an endPos
            // above 0 is also left alone.
            if (list.size() > endPos) {
               if (forward) {
                  list.removeAt(endPos);
               } else {
                  list.setAt(endPos, null);
               }
            }
         }

      }
   }

   /**
    * Puts back at endPos the row that trimNodeSet (not forward) took out: a table's rollback of a
    * delete.
    */
   public static void restoreNode(ObjectList nodeSet, long endPos, Object row) {
      // A list slot is set back to row; an empty node set gets row added only when endPos is 0; a
      // set holding one non-list value is left as it is.
      if (nodeSet instanceof PathIterator) {
         ((PathIterator)nodeSet).restoreRow(endPos, row);
      } else if (nodeSet.getValue() instanceof AbstractValueList) {
         ((AbstractValueList)nodeSet.getValue()).setAt(endPos, row);
      } else if (endPos == 0L && !ValueUtils.hasValue(nodeSet)) {
         nodeSet.add(row);
      }
   }

   /**
    * Writes a row array into the element at beginPos: the lone XmlNode value when beginPos is 0,
    * or the list item at beginPos when that item is an XmlNode. An empty set or any other shape is
    * left unchanged.
    */
   public static void fillNodeSet(ObjectList nodes, long beginPos, ResultTable table, Object[] row) throws SQLException {
      if (ValueUtils.hasValue(nodes)) {
         if (nodes.getValue() instanceof XmlNode && beginPos == 0L) {
            fillElement((XmlNode)nodes.getValue(), table, row);
         } else if (nodes.getValue() instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList)nodes.getValue();
            if (list.getAt(beginPos) instanceof XmlNode) {
               fillElement((XmlNode)list.getAt(beginPos), table, row);
            }
         }

      }
   }

   /**
    * fields[i] is written under table.columns[i], so fields must not be longer than table.columns.
    */
   private static void fillElement(XmlNode location, ResultTable table, Object[] fields) throws SQLException {
      // A table whose rows have no name of their own (__rows__, tableName null) takes any row.
      if (table.tableName == null || location.matchesName(table.tableName, table.context)) {
         for(int i = 0; i < fields.length; ++i) {
            // The special columns (__self__ and the like, test kinds from 100001) are no paths to
            // store at, as in ResultTable.updateRows; nor is an expanded array's column (absolute),
            // whose value is the element the row read, not the array.
            if (table.columns[i].getTestKind() < 100001 && !table.columns[i].isAbsolute())
            storeAtPath(location, table.columns[i], fields[i], table.context, 0);
         }
      }

   }

   /**
    * Writes value at path below location, one step per recursion starting from depth 0, creating
    * element nodes as needed. Each element step reuses the first child matching its name under
    * options.flagByte or makes one with newSiblingNamed; the last element step takes the value
    * through setValue. A last attribute step instead upserts that attribute with the value passed
    * through ValueConverter.
    */
   public static void storeAtPath(XmlNode location, LocationStep path, Object value, ParseOptions options, int depth) throws SQLException {
      // A nested member's column (addr/city) is stored under its parent's node (not an array's).
      if (depth == 0 && path.getParent() != null && path.getParent().getTestKind() < 100001 && !path.getParent().isAbsolute()) {
         // The redirect to the parent member's node happens only at depth 0, so the recursion
         // below never redirects again.
         location = parentNode(location, path.getParent(), options);
      }
      // 如果路径的最后一个步骤是@属性
      if (path.matchesPredicate() && path.getStepCount() - 1 == depth) {
         // 设置属性值
         location.upsertAttribute(path.getNameAt(path.getStepCount() - 1), ValueConverter.convert(value, null), path.getAxis(), options);
      } else {
         // 元素步骤
         XmlNode childNode = null;
         // Example: for a path a/@b, depth 0 finds or makes child a here and recurses, since the
         // path ends in an attribute; at depth 1 the attribute branch above sets b on a.
         String name = stringValue(path.getStepAt(depth), false);

         // 第一步：定位或创建子节点
         // 第一种情况：当前节点是空节点（<node></node>）
         if (!ValueUtils.hasValue(location)) {
            childNode = location.newSiblingNamed(name);
            location.setValue(childNode);
         }
         // 第二种情况：当前节点的值是单个 XmlNode
         else if (location.getValue() instanceof XmlNode) {
            XmlNode onlyChild = (XmlNode)location.getValue();
            // 检查现有子节点是否匹配
            if (ValueUtils.findValue(onlyChild, name, options.flagByte)) {
               // 重用现有子节点
               childNode = onlyChild;
            } else {
               // 创建新的列表
               ObjectArrayList list = new ObjectArrayList();
               // The list takes the node's kind (a JSON object's members are read back as such).
               list.setFormatMode(location.getKind());
               list.add(onlyChild);  // 将现有节点加入列表
               location.setValue(list);
               childNode = location.newSiblingNamed(name);
               list.add(childNode);  // 添加新节点
            }
         }
         // 第三种情况：当前节点的值是节点列表
         else if (location.getValue() instanceof AbstractValueList) {
            AbstractValueList children = (AbstractValueList)location.getValue();
            // 在列表中查找匹配的节点
            for(int childIndex = 0; childIndex < children.size(); ++childIndex) {
               // Non-XmlNode items in the list are skipped, and the first matching XmlNode is
               // reused, so with duplicate names only the earliest one receives the value.
               if (children.get2(childIndex) instanceof XmlNode) {
                  XmlNode child = (XmlNode)children.get2(childIndex);
                  if (ValueUtils.findValue(child, name, options.flagByte)) {
                     childNode = child;
                     break;
                  }
               }
            }
            // 如果没找到，创建新节点
            if (childNode == null) {
               childNode = location.newSiblingNamed(name);
               children.add(childNode);
            }
         }

         // 第二步：处理剩余路径或设置值
         if (path.matchesPredicate() || path.getStepCount() - 1 != depth) {
            // 还有剩余路径，递归处理
            storeAtPath(childNode, path, value, options, depth + 1);
         } else {
            // 到达路径末端，设置最终值
            childNode.setValue(value);
         }

      }
   }

   /**
    * The node of a nested member (the parent chain first), made when missing: an object of the
    * row's kind, which a member holding a scalar or null becomes.
    */
   private static XmlNode parentNode(XmlNode location, LocationStep parent, ParseOptions options) {
      // Ancestors are resolved first, outermost down, as long as they are not special columns
      // (test kind 100001 or above).
      if (parent.getParent() != null && parent.getParent().getTestKind() < 100001) {
         location = parentNode(location, parent.getParent(), options);
      }
      // The member is looked up by name with evaluateStep; anything but an XmlNode, including no
      // match, is replaced by a new node named by the step's first name and added to location. An
      // existing node of another kind loses its value, and the node returned always takes
      // location's kind.
      Object node = evaluateStep(location, parent, options);
      if (!(node instanceof XmlNode)) {
         node = new XmlNode(parent.getNameAt(0));
         location.add(node);
      } else if (((XmlNode)node).getKind() != location.getKind()) {
         ((XmlNode)node).setValue(null);
      }
      ((XmlNode)node).setKind(location.getKind());
      return (XmlNode)node;
   }

   /**
    * nodes, target and inPlace are parallel by loc, so target and inPlace must be at least as long as
    * nodes. When inPlace[loc] is true, the element is rewritten in place. Otherwise the value is
    * detached from the column path and stored under the target path, and nothing is stored when no
    * match is found.
    */
   protected static void fillSlots(XmlNode root, ResultTable paths, int[] nodes, LocationStep[] target, boolean[] inPlace) throws SQLException {
      // Nothing happens unless root matches the table's name under paths.context.
      if (root.matchesName(paths.tableName, paths.context)) {
         for(int loc = 0; loc < nodes.length; ++loc) {
            Object value;
            if (inPlace[loc]) {
               // In-place entries pass the target's last step, not a row value, to
               // storeNestedValue, which renames the matching element along the column path, or
               // updates the attribute there, with that step's text.
               storeNestedValue(root, paths.columns[nodes[loc]], target[loc].getStepAt(target[loc].getStepCount() - 1), paths.context, 0);
            } else {
               // Otherwise the matched value is detached by takeMatch and written under the target
               // path; a null result, whether from no match or from a null value, stores nothing.
               value = takeMatch(root, paths.columns[nodes[loc]], paths.context, 0);
               if (value != null) {
                  storeAtPath(root, target[loc], value, paths.context, 0);
               }
            }
         }

      }
   }

   /**
    * Follows path through existing children only and never creates any. At the final element step
    * the matching child is renamed to the value's text; at a final attribute step that attribute
    * is updated with it. An empty node or a missing child anywhere along the path ends the walk
    * without a change.
    */
   private static void storeNestedValue(XmlNode location, LocationStep path, Object value, ParseOptions context, int depth) {
      if (path.matchesPredicate() && path.getStepCount() - 1 == depth) {
         location.updateAttribute(path.getNameAt(path.getStepCount() - 1), stringValue(value, true), path.getAxis(), context);
      } else if (ValueUtils.hasValue(location)) {
         XmlNode childNode = null;
         String name = stringValue(path.getStepAt(depth), false);
         if (location.getValue() instanceof XmlNode) {
            XmlNode onlyChild = (XmlNode)location.getValue();
            if (ValueUtils.findValue(onlyChild, name, context.flagByte)) {
               childNode = onlyChild;
            }
         } else if (location.getValue() instanceof AbstractValueList) {
            AbstractValueList children = (AbstractValueList)location.getValue();

            for(int i = 0; i < children.size(); ++i) {
               if (children.get2(i) instanceof XmlNode) {
                  XmlNode child = (XmlNode)children.get2(i);
                  if (ValueUtils.findValue(child, name, context.flagByte)) {
                     childNode = child;
                     break;
                  }
               }
            }
         }

         // Each level takes the first child whose name matches under context.flagByte, like
         // storeAtPath.
         if (childNode != null) {
            if (!path.matchesPredicate() && path.getStepCount() - 1 == depth) {
               childNode.setQName(new QName2(stringValue(value, true)));
            } else {
               storeNestedValue(childNode, path, value, context, depth + 1);
            }
         }

      }
   }

   /**
    * Detaches the first match of path from root when root has the table's name; the detached value
    * is not returned.
    */
   protected static void populateNamed(XmlNode root, String table, LocationStep path, ParseOptions context) {
      if (root.matchesName(table, context)) {
         takeMatch(root, path, context, 0);
      }
   }

   /**
    * Detaches what matches the step at position depth, so repeated calls on the same path take
    * successive matches. When the last step is an attribute, that attribute is removed instead.
    */
   public static Object takeMatch(XmlNode location, LocationStep path, ParseOptions context, int depth) {
      if (!path.matchesPredicate() || path.getStepCount() - 1 != depth) {
         if (location.getValue() == null) {
            return null;
         } else {
            // Only the step at position depth is matched; later steps of the path are not followed
            // here.
            String key = stringValue(path.getStepAt(depth), false);
            // A lone matching child is removed by clearing location's value; the child's own value
            // is returned, not the child node.
            if (location.getValue() instanceof XmlNode) {
               if (ValueUtils.findValue((XmlNode)location.getValue(), key, context.flagByte)) {
                  Object value = ((XmlNode)location.getValue()).getValue();
                  location.setValue(null);
                  return value;
               }
            } else if (location.getValue() instanceof AbstractValueList) {
               AbstractValueList children = (AbstractValueList)location.getValue();

               // Non-XmlNode items are skipped; only the first matching XmlNode is removed per
               // call.
               for(int childIndex = 0; childIndex < children.size(); ++childIndex) {
                  if (children.get2(childIndex) instanceof XmlNode) {
                     XmlNode childNode = (XmlNode)children.get2(childIndex);
                     if (ValueUtils.findValue(childNode, key, context.flagByte)) {
                        children.removeIndex(childIndex);
                        return childNode.getValue();
                     }
                  }
               }
            }

            return null;
         }
      } else {
         // For a final attribute step the result of removeAttribute is returned as it is.
         return location.removeAttribute(path.getNameAt(path.getStepCount() - 1), path.getAxis(), context);
      }
   }

   /**
    * Value of the node at path key under parent, or null when no node is found; a found node
    * holding null also gives null.
    */
   private static Object lookupValue(XmlNode parent, String key, boolean caseSensitive) {
      XmlNode el = parent.getPathNode(key, caseSensitive);
      return el != null?el.getValue():null;
   }

   /**
    * Parses the value as an int only when it is a String; any other value or a missing node gives
    * defaultInt, and a non-numeric String throws NumberFormatException.
    */
   public static int getIntOr(XmlNode parent, String key, int defaultInt, ParseOptions context) {
      Object val = lookupValue(parent, key, context.flagByte);
      return val instanceof String?Integer.parseInt((String)val):defaultInt;
   }

   /**
    * Any non-String value, a missing node included, gives defaultVal.
    */
   public static String getStringOr(XmlNode parent, String key, String defaultVal, ParseOptions context) {
      Object val = lookupValue(parent, key, context.flagByte);
      return val instanceof String?(String)val:defaultVal;
   }

   /**
    * A missing node yields null whatever attrName is.
    */
   public static String getTextValue(XmlNode parent, String name, String attrName, ParseOptions context) {
      // The text is the attrName attribute of the child node found at path name, read through
      // getText.
      XmlNode el = parent.getPathNode(name, context.flagByte);
      return el != null?getText(el, attrName, context):null;
   }

   /**
    * 0 when the node or its attribute is missing; text that is not an integer throws
    * NumberFormatException.
    */
   public static int getIntValue(XmlNode parent, String name, String attrName, ParseOptions context) {
      String v = getTextValue(parent, name, attrName, context);
      return v != null?Integer.parseInt(v):0;
   }

   /**
    * As getIntValue, but a missing node or attribute gives -1 instead of 0.
    */
   public static int getIntOrMinusOne(XmlNode parent, String name, String attrName, ParseOptions context) {
      String v = getTextValue(parent, name, attrName, context);
      return v != null?Integer.parseInt(v):-1;
   }

   /**
    * True only for the exact lowercase text "true"; "TRUE", "1" or a missing value all give false.
    */
   public static boolean getBoolValue(XmlNode parent, String name, String attrName, ParseOptions context) {
      String v = getTextValue(parent, name, attrName, context);
      return "true".equals(v);
   }

   /**
    * Unlike the helpers above, which first find a child node by path, this one and the helpers
    * below read an attribute of parent itself.
    */
   public static String getText(XmlNode parent, String name, ParseOptions context) {
      return parent.getStringAttribute(name, 0, context);
   }

   /**
    * defaultInt is used only when the attribute is missing; non-numeric text throws
    * NumberFormatException.
    */
   public static int getIntDefault(XmlNode parent, String name, ParseOptions context, int defaultInt) {
      String val = getText(parent, name, context);
      return val != null?Integer.parseInt(val):defaultInt;
   }

   public static int getIntFromText(XmlNode parent, String name, ParseOptions context) {
      String val = getText(parent, name, context);
      return val != null?Integer.parseInt(val):0;
   }

   /**
    * Gives -1 for a missing attribute, where getIntFromText gives 0.
    */
   public static int getIntOrNegOne(XmlNode parent, String name, ParseOptions context) {
      String val = getText(parent, name, context);
      return val != null?Integer.parseInt(val):-1;
   }

   /**
    * Exact lowercase "true" only, as in getBoolValue.
    */
   public static boolean getBool(XmlNode parent, String name, ParseOptions context) {
      String val = getText(parent, name, context);
      return "true".equals(val);
   }

   /**
    * True for an OpExpr whose opCode is 31 (shown as "/" by operatorName), looking through any
    * number of WrappedExpr layers; any other value is false.
    */
   public static boolean isAttributeStep(Object obj) {
      if (obj instanceof WrappedExpr) {
         return isAttributeStep(((WrappedExpr)obj).getWrapped());
      } else {
         return obj instanceof OpExpr && ((OpExpr)obj).opCode == 31;
      }
   }

   /**
    * Finds the node a table reads from. A lone OpExpr without operand keeps doc itself when doc is
    * SQLXML-typed, or self-named with flagChar off. Otherwise a PathIterator runs the steps: with
    * no first row and no attributes, the iterator's single result is used (null if none, the node
    * if an XmlNode, else the iterator). A sole XmlNode row of size 2 holding __columns__ and
    * __rows__ lists is returned itself. Any other result gives the iterator, except that a first
    * row equal to doc keeps doc unless doc is a non-empty type-31 or type-32 node.
    */
   public static XmlNode resolveContext(XmlNode doc, BaseExpr[] steps, ParseOptions context, EvalConfig config, boolean caseSensitive) {
      boolean keepDoc = false;
      if (steps.length == 1 && steps[0] instanceof OpExpr && ((OpExpr)steps[0]).operand == null && (ValueUtils.codeOf(doc.getTypeCode()) == java.sql.Types.SQLXML || ResultTable.isSelfName(doc.getName()) && !context.flagChar)) {
         keepDoc = true;
      }

      XmlNode result = doc;
      if (!keepDoc) {
         PathIterator iterator = new PathIterator(doc, steps, context, config.getOptions(), caseSensitive);
         Object value = iterator.fetch(0L);
         // fetch(0L) returning Sentinels.END means the path produced no first row.
         if (value == Sentinels.END && iterator.getAttributes() == null) {
            ObjectList single = iterator.getSingle();
            if (single == null) {
               result = null;
            } else if (single instanceof XmlNode) {
               result = (XmlNode)iterator.getSingle();
            } else {
               result = iterator;
            }
         } else if (!(value instanceof XmlNode) || iterator.fetch(1L) != Sentinels.END || ((XmlNode)value).size() != 2 || !(ValueUtils.findAttribute(((XmlNode)value).getValue(), "__columns__", true) instanceof ObjectList) || !(ValueUtils.findAttribute(((XmlNode)value).getValue(), "__rows__", true) instanceof ObjectList)) {
            if (value != doc) {
               result = iterator;
            } else {
               switch(doc.getTypeCode()) {
               case 31:
               case 32:
                  // An empty type-31 or type-32 doc is kept as the result rather than the
                  // iterator.
                  if (!doc.isEmpty()) {
                     result = iterator;
                  }
                  break;
               default:
                  break;
               }
            }
         } else {
            result = (XmlNode)value;
         }
      }

      return result;
   }

   /**
    * Whether a table whose first step is step would stand beside the named document root rather
    * than in it: false when the step is the root itself (test kind 100001, as TableSession.loadTable
    * marks it) or names it, or when the root has no name.
    */
   public static boolean hasTable(XmlNode root, Object step, ParseOptions options) {
      if (step instanceof OpExpr && ((OpExpr)step).opCode == 31 && ((OpExpr)step).operand != null) {
         // the first step of an absolute path ("/db/t") is its name step under the root marker
         step = ((OpExpr)step).operand;
      }
      if (step instanceof LocationStep) {
         LocationStep s = (LocationStep)step;
         if (s.getTestKind() == 100001 || root.matchesName(s.getName(), options)) {
            return false;
         }
      }
      // For any other step, including one that is not a LocationStep, the answer rests only on
      // whether the root has a non-empty local name.
      return root.getLocalName().length() > 0;
   }

   /**
    * Detaches and returns the first child named name whose attrName1 and attrName2 attributes
    * match attrValue1 and attrValue2 through StringComparer.matches under flagByte. A lone child
    * is detached by clearing parent's value, a list item by removing it from the list; with no
    * match, null is returned and nothing changes.
    */
   public static XmlNode findMatchingChild(XmlNode parent, String name, String attrValue1, String attrName1, String attrValue2, String attrName2, ParseOptions context) {
      if (parent.getValue() instanceof XmlNode) {
         XmlNode e = (XmlNode)parent.getValue();
         if (e.matchesName(name, context) && StringComparer.matches(attrValue1, getText(e, attrName1, context), context.flagByte) && StringComparer.matches(attrValue2, getText(e, attrName2, context), context.flagByte)) {
            parent.setValue(null);
            return e;
         }
      } else if (parent.getValue() instanceof AbstractValueList) {
         AbstractValueList list = (AbstractValueList)parent.getValue();

         for(int i = 0; i < list.size(); ++i) {
            Object item = list.get2(i);
            if (item instanceof XmlNode) {
               XmlNode child = (XmlNode)item;
               if (child.matchesName(name, context) && StringComparer.matches(attrValue1, getText(child, attrName1, context), context.flagByte) && StringComparer.matches(attrValue2, getText(child, attrName2, context), context.flagByte)) {
                  list.removeIndex(i);
                  return child;
               }
            }
         }
      }

      return null;
   }

   /**
    * Strips LiteralValue wrappers, recursing through nested ones, down to a plain value. Strings,
    * Numbers, ObjectMaps, ObjectLists and any other non-literal value, null included, come back
    * unchanged.
    */
   public static Object evaluate(Object value, ParseOptions options) {
      if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof ObjectMap) && !(value instanceof ObjectList)) {
         return value instanceof LiteralValue?evaluate(((LiteralValue)value).value, options):value;
      } else {
         return value;
      }
   }

   /** PathIterator's name for evaluateExpr with a step. */
   public static Object evaluateStep(Object doc, LocationStep step, ParseOptions context) {
      return evaluateExpr(doc, step, context);
   }

   /** FunctionCall's name for evaluate: a literal's value. */
   public static Object unwrap(Object doc, ParseOptions context) {
      return evaluate(doc, context);
   }

   /**
    * Evaluates with a new ParseOptions rather than a caller's, setting flagByte only from the bit
    * of value 8 in parentDepth: 12 sets it, 4 leaves it false.
    */
   public static Object evaluateWithFlags(Object doc, BaseExpr expr, int parentDepth) {
      ParseOptions context = new ParseOptions("", 100, true);
      context.flagByte = (parentDepth & 8) != 0;
      return evaluateExpr(doc, expr, context);
   }

   /**
    * Non-step expressions evaluate themselves against doc. Steps with test kind 100001 or above go
    * to ResultTable.resolveSpecial. Attribute steps resolve through a FieldResolver doc and give
    * null for any other doc; element steps use findValue with the step as position cursor. Only
    * the step's first name is looked up.
    */
   public static Object evaluateExpr(Object doc, BaseExpr expr, ParseOptions context) {
      Object result = null;
      if (!(expr instanceof LocationStep)) {
         result = expr.evaluate(doc, context);
      } else {
         LocationStep step = (LocationStep)expr;
         if (step.getTestKind() >= 100001) {
            return ResultTable.resolveSpecial(doc, step.getTestKind(), context.flagByte);
         }

         if (step.matchesPredicate()) {
            if (doc instanceof FieldResolver) {
               result = ((FieldResolver)doc).resolve(step.getNameAt(0), step, context.flagByte);
            }
         } else {
            result = findValue(doc, step.getNameAt(0), step, context.flagByte);
         }
      }

      return result;
   }

   /**
    * Looks up key in doc under fuzzy name matching, using cursor to remember where a single hit
    * was found. A type-32 list is read as a JsonObject2 through getRaw. Other lists first try the
    * item at the cursor's saved position (type 31, key not "*"), then scan: type 33 gathers
    * matches from each nested list, type -94 or "*" gathers every match, and any other type stops
    * at the first match. Plain lists, ObjectMaps and a single Keyed are handled below; anything
    * else gives null.
    */
   public static Object findValue(Object doc, String key, Indexable cursor, boolean fuzzy) {
      Object val = null;
      if (doc instanceof ObjectList) {
         ObjectList list = (ObjectList)doc;
         Object cur;
         int i;
         switch(list.getTypeCode()) {
         case 32:
            cur = ((JsonObject2)doc).getRaw(key, fuzzy);
            if (cur != null) {
               val = cur;
            }
            break;
         default:
            i = cursor.getPosition();
            // Checking the remembered position first lets a repeated lookup of the same key skip
            // the scan when the item is still there.
            if (list.getTypeCode() == 31 && !"*".equals(key)) {
               cur = list.getItem(i);
               if (ValueUtils.objectNameMatches(cur, key, fuzzy)) {
                  cursor.setPosition(i);
                  val = cur;
                  // Leaves the switch, not just the if, so the scan below is skipped on a hit.
                  break;
               }
            }

            ObjectArrayList result = null;

            for(int index = 0; (cur = list.getItem(index)) != Sentinels.END; ++index) {
               if (list.getTypeCode() == 33) {
                  if (cur instanceof ObjectList) {
                     ObjectList inner = (ObjectList)cur;
                     switch(inner.getTypeCode()) {
                     case 31:
                     case 32:
                        Object innerItem;
                        for(int j = 0; (innerItem = inner.getItem(j)) != Sentinels.END; ++j) {
                           if (ValueUtils.objectNameMatches(innerItem, key, fuzzy)) {
                              if (result == null) {
                                 result = new ObjectArrayList();
                              }

                              result.add(innerItem);
                              // Only the first matching item of each nested 31/32 list is
                              // collected (all of them for '*'). The outer loop still visits every
                              // entry of the type-33 list, and the matches are returned together
                              // as one ListNode.
                              if (!"*".equals(key)) {
                                 break;
                              }
                           }
                        }
                        break;
                     case -94:
                        // An XML element gives every child of that name.
                        for(int j = 0; (innerItem = inner.getItem(j)) != Sentinels.END; ++j) {
                           if (ValueUtils.objectNameMatches(innerItem, key, fuzzy)) {
                              if (result == null) {
                                 result = new ObjectArrayList();
                              }
                              result.add(innerItem);
                           }
                        }
                        break;
                     default:
                        break;
                     }
                  }
               } else if (list.getTypeCode() == -94 || "*".equals(key)) {
                  // An XML element's children may repeat a name, and '*' names them all: every
                  // one is a hit.
                  if (ValueUtils.objectNameMatches(cur, key, fuzzy)) {
                     if (result == null) {
                        result = new ObjectArrayList();
                     }
                     result.add(cur);
                  }
               } else if (ValueUtils.objectNameMatches(cur, key, fuzzy)) {
                  cursor.setPosition(index);
                  val = cur;
                  break;
               }
            }

            if (result != null && result.size() == 1 && (list.getTypeCode() == -94 || "*".equals(key))) {
               // A single child of that name is the value itself.
               val = result.get2(0);
               result = null;
            }
            // A type-33 result stays wrapped even with one match, so a single hit there gives a
            // ListNode of size 1.
            if (result != null) {
               val = new ListNode(result);
            }
         }
      } else if (doc instanceof AbstractValueList) {
         // A plain list (an element's attributes, XmlNode.resolve): the first item of that name;
         // '*' names them all.
         AbstractValueList items = (AbstractValueList)doc;
         ObjectArrayList all = null;
         for(int index = 0; index < items.size(); ++index) {
            if (ValueUtils.objectNameMatches(items.get2(index), key, fuzzy)) {
               if ("*".equals(key)) {
                  if (all == null) {
                     all = new ObjectArrayList();
                  }
                  all.add(items.get2(index));
                  continue;
               }
               cursor.setPosition(index);
               val = items.get2(index);
               break;
            }
         }
         if (all != null) {
            // A single "*" match is returned bare, more than one as a ListNode; with no match val
            // stays null.
            val = all.size() == 1 ? all.get2(0) : new ListNode(all);
         }
      } else if (doc instanceof ObjectMap) {
         // Maps resolve the key through their own lookup with the same fuzzy flag; cursor is left
         // untouched.
         val = ((ObjectMap)doc).lookup(key, fuzzy);
      } else if (doc instanceof Keyed && ValueUtils.objectNameMatches(doc, key, fuzzy)) {
         // A single Keyed whose name matches is its own value, at position 0.
         cursor.setPosition(0);
         val = doc;
      }

      return val;
   }

   /**
    * Checks a condition or a list of conditions against doc. A BaseExpr holds only when it
    * evaluates to Boolean.TRUE; a result that is itself an expression counts as false. A list
    * holds when each item does, stopping at the first false. An empty list is true, while null or
    * any other value is false.
    */
   public static boolean allTrue(Object doc, Object expr, ParseOptions context) {
      if (expr instanceof BaseExpr) {
         Object result = ((BaseExpr)expr).evaluate(doc, context);
         if (result instanceof BaseExpr) {
            return false;
         } else {
            return Boolean.TRUE.equals(result);
         }
      } else if (expr instanceof AbstractValueList) {
         AbstractValueList list = (AbstractValueList)expr;

         for(int i = 0; i < list.size(); ++i) {
            Object obj = list.get2(i);
            if (!allTrue(doc, obj, context)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }
}
