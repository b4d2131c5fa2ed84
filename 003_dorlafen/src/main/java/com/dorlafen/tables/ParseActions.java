/*
 * Turns each parser reduction into a result token: dispatch picks one of fifteen grouped methods
 * from the action number divided by 30, and the chosen case reads the right-hand symbols' values
 * from the parse stack at offsets counted back from count and returns a Token whose kind is the
 * left-hand symbol and whose value is the built result. Expression productions build trees of
 * BinaryExpr, NaryExpr, OpExpr, FunctionCall, LocationStep and LiteralValue nodes, while list
 * productions grow one ObjectArrayList in place as items reduce. Setting productions return a null
 * value and instead write into the shared builder's static context or options at the moment the
 * parser reduces them. Unknown action numbers and a few forms, such as variable and function
 * references reaching actions 280 and 283, stop parsing with an XmlException.
 */
package com.dorlafen.tables;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ParseStack;
import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xml.DeclarationChain;
import com.dorlafen.query.InsertSpec;
import com.dorlafen.xml.NamedReference;
import com.dorlafen.xml.NamespacePair;
import com.dorlafen.xml.Placeholder;
import com.dorlafen.query.RowLimiter;
import com.dorlafen.xml.SchemaEntry;
import com.dorlafen.query.TableRef;
import com.dorlafen.xml.XmlException;
import com.dorlafen.query.build.QueryBuilder;
import com.dorlafen.query.expr.BinaryExpr;
import com.dorlafen.xpath.CompositeNode;
import com.dorlafen.xpath.ExprList;
import com.dorlafen.xpath.FunctionCall;
import com.dorlafen.xpath.LiteralValue;
import com.dorlafen.xpath.LocationStep;
import com.dorlafen.query.expr.NaryExpr;
import com.dorlafen.xpath.OpExpr;
import com.dorlafen.runtime.ParseContext;
import com.dorlafen.parse.Token;

/**
 * Semantic actions run by the parser on each reduction. Every action number
 * belongs to one grammar production and yields the token for its left-hand side.
 */
class ParseActions
{
  ResultData tables;
  /**
   * Shared sink for settings: setting actions call staticContext() and options() on it, actions 40
   * and 404 read declarations(), and actions 415 to 418 hand its static context to each
   * RowLimiter. Each of these dereferences the field directly, so it has to be assigned before the
   * parser runs any of those actions.
   */
  QueryBuilder builder;

  // The level is not applied yet; the step is used as given.
  private LocationStep withLevel(LocationStep step, int level)
    throws XmlException
  {
    return step;
  }

  /**
   * Ends the reduction of action 280 by throwing an XmlException with code 787202 and state 0A000,
   * whose message embeds name through its string form; it never returns, and the LocationStep
   * return type only lets the call sit where the action expects a value.
   */
  private LocationStep unsupportedVariable(Placeholder name)
    throws XmlException
  {
    throw new XmlException(787202, "0A000", new StringBuffer().append("Variable ").append(name).append(" doesn't be supported now").toString());
  }

  /**
   * Counterpart for action 283: throws the same code and state, with the function step named in
   * the message; the arguments expression is accepted but not placed in the message.
   */
  private BaseExpr unsupportedFunction(LocationStep name, BaseExpr arguments)
    throws XmlException
  {
    throw new XmlException(787202, "0A000", new StringBuffer().append("Fucntion ").append(name).append(" doesn't be supported now").toString());
  }

  // Actions are split into groups of 30 so that no single method grows too large.
  public final Token dispatch(int action, ParseContext context, ParseStack stack, int count) throws XmlException {
    // The group is the integer quotient: action 100 gives 100 / 30 = 3 and lands in reduceTry,
    // while action 29 gives 0 and falls to the default reduceLiterals. Numbers of 450 or more, and
    // negatives (Java truncates -5 / 30 to 0), also reach reduceLiterals, whose own switch rejects
    // them with an XmlException, so a case placed in the wrong group method is never reached.
    switch (action / 30) {
    case 1:
      return reduceNames(action, context, stack, count);
    case 2:
      return reduceLoops(action, context, stack, count);
    case 3:
      return reduceTry(action, context, stack, count);
    case 4:
      return reduceCharacters(action, context, stack, count);
    case 5:
      return reduceConditions(action, context, stack, count);
    case 6:
      return reduceConstructors(action, context, stack, count);
    case 7:
      return reduceCases(action, context, stack, count);
    case 8:
      return reduceOperators(action, context, stack, count);
    case 9:
      return reduceInteger(action, context, stack, count);
    case 10:
      return reduceVoid(action, context, stack, count);
    case 11:
      return reduceSteps(action, context, stack, count);
    case 12:
      return reduceElse(action, context, stack, count);
    case 13:
      return reduceLong(action, context, stack, count);
    case 14:
      return reduceBindings(action, context, stack, count);
    default:
      return reduceLiterals(action, context, stack, count);
    }
  }

  /**
   * Covers actions 0 to 29 and is also the fallback for out-of-range numbers from dispatch. Like
   * every group method, it treats elementAt(count - 0) as the rightmost right-hand symbol, with
   * each larger offset one symbol further left, and casts each value to the type that production
   * leaves there; a mismatched type would surface as a ClassCastException rather than an
   * XmlException.
   */
  private Token reduceLiterals(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 0:
    {
      Object lval = null;
      // The result is the value one symbol left of the rightmost, and doneParsing() is signalled
      // on the context before the token is returned; the rightmost symbol's value is not read.
      Object start = ((Token)stack.elementAt(count - 1)).value;
      context.doneParsing();
      return new Token(0, start);
    }
    case 1:
      return new Token(1, null);
    case 2:
      return new Token(1, null);
    case 3:
      return new Token(2, null);
    case 4:
      return new Token(2, null);
    case 5:
    {
      Object lval = null;
      BaseExpr version_no = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(4, lval);
    }
    case 6:
      return new Token(3, null);
    case 7:
    {
      Object lval = null;
      LocationStep dir_element_constructor = (LocationStep)((Token)stack.elementAt(count - 3)).value;
      String leading_cdata = (String)((Token)stack.elementAt(count - 1)).value;
      return new Token(5, lval);
    }
    case 8:
      return new Token(6, null);
    case 9:
      return new Token(6, null);
    case 10:
      return new Token(6, null);
    case 11:
      return new Token(6, null);
    case 12:
      return new Token(8, null);
    case 13:
      return new Token(8, null);
    case 14:
      return new Token(9, null);
    case 15:
      return new Token(9, null);
    case 16:
      return new Token(9, null);
    case 17:
      return new Token(9, null);
    case 18:
    {
      Object lval = null;
      DeclarationChain header = (DeclarationChain)((Token)stack.elementAt(count - 0)).value;
      // Passes the DeclarationChain from the rightmost symbol through unchanged as the value of
      // kind 9, whereas the sibling alternatives 14 to 17 leave kind 9 with a null value, so
      // readers of kind 9 must accept null.
      return new Token(9, header);
    }
    case 19:
      return new Token(15, null);
    case 20:
      return new Token(15, null);
    case 21:
      return new Token(16, null);
    case 22:
      return new Token(16, null);
    case 23:
      return new Token(16, null);
    case 24:
      return new Token(16, null);
    case 25:
    {
      Object lval = null;
      // Setting actions such as this one carry no semantic value: the left-hand token is kind 11
      // with null, and the effect is the call on the builder's static context. Actions 25 and 26
      // are the two alternatives of one setting and differ only in the constant passed.
      this.builder.staticContext().setBoundarySpace(405);
      return new Token(11, lval);
    }
    case 26:
    {
      Object lval = null;
      // This stores the other boundary-space value, as actions 29 and 30 do for construction mode.
      this.builder.staticContext().setBoundarySpace(406);
      return new Token(11, lval);
    }
    case 27:
    {
      Object lval = null;
      String name = (String)((Token)stack.elementAt(count - 0)).value;
      // The collation name is the string value of the rightmost symbol, stored as is; action 28
      // does the same for the base URI.
      this.builder.staticContext().setDefaultCollation(name);
      return new Token(11, lval);
    }
    case 28:
    {
      Object lval = null;
      String label = (String)((Token)stack.elementAt(count - 0)).value;
      this.builder.staticContext().setBaseUri(label);
      return new Token(11, lval);
    }
    case 29:
    {
      Object lval = null;
      // Construction mode has its two alternatives split across group methods: 29 sits here with
      // 405 and 30 opens reduceNames with 406, because the 30-wide banding breaks at 30.
      this.builder.staticContext().setConstructionMode(405);
      return new Token(11, lval);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 30 to 59: the rest of the settings, namespace defaults, attribute and name
   * lists, and the two-slot end arrays of kind 29.
   */
  private Token reduceNames(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 30:
    {
      Object lval = null;
      this.builder.staticContext().setConstructionMode(406);
      return new Token(11, lval);
    }
    case 31:
    {
      Object lval = null;
      // Ordering mode takes 403 here and 404 in action 32; empty order likewise takes 407 or 408
      // in actions 33 and 34. Each pair calls the same setter, so whichever alternative matched
      // decides the constant passed.
      this.builder.staticContext().setOrderingMode(403);
      return new Token(11, lval);
    }
    case 32:
    {
      Object lval = null;
      this.builder.staticContext().setOrderingMode(404);
      return new Token(11, lval);
    }
    case 33:
    {
      Object lval = null;
      this.builder.staticContext().setEmptyOrder(407);
      return new Token(11, lval);
    }
    case 34:
    {
      Object lval = null;
      this.builder.staticContext().setEmptyOrder(408);
      return new Token(11, lval);
    }
    case 35:
    {
      Object lval = null;
      Token t = (Token)stack.elementAt(count - 0);
      // Unlike the settings above, the stored value is the kind of the matched terminal token
      // itself, not its value, so the setting follows whichever terminal the lexer produced;
      // action 36 does the same for the inherit setting.
      this.builder.staticContext().setCopyNamespacesPreserve(t.kind);
      return new Token(11, lval);
    }
    case 36:
    {
      Object lval = null;
      Token t = (Token)stack.elementAt(count - 0);
      this.builder.staticContext().setCopyNamespacesInherit(t.kind);
      return new Token(11, lval);
    }
    case 37:
      return new Token(11, null);
    case 38:
      return new Token(13, null);
    case 39:
      return new Token(13, null);
    case 40:
    {
      Object lval = null;
      // Hands up whatever builder.declarations() returns at the moment of this reduction as the
      // value of kind 14, so it reflects only what earlier reductions have put in the builder.
      DeclarationChain decl = this.builder.declarations();
      return new Token(14, decl);
    }
    case 41:
    {
      Object lval = null;
      LocationStep dir_element_constructor = (LocationStep)((Token)stack.elementAt(count - 2)).value;
      String leading_cdata = (String)((Token)stack.elementAt(count - 0)).value;
      return new Token(12, lval);
    }
    case 42:
    {
      Object lval = null;
      String endTag = (String)((Token)stack.elementAt(count - 0)).value;
      // Default element and function namespaces (this and action 43) are the rightmost symbol's
      // string, and both reduce to kind 10 rather than the kind 11 used by the other settings.
      this.builder.staticContext().setDefaultElementNamespace(endTag);
      return new Token(10, lval);
    }
    case 43:
    {
      Object lval = null;
      String label = (String)((Token)stack.elementAt(count - 0)).value;
      this.builder.staticContext().setDefaultFunctionNamespace(label);
      return new Token(10, lval);
    }
    case 44:
      return new Token(20, null);
    case 45:
      return new Token(21, null);
    case 46:
      return new Token(21, null);
    case 47:
      return new Token(157, null);
    case 48:
      return new Token(157, null);
    case 49:
    {
      Object lval = null;
      String attr_name = (String)((Token)stack.elementAt(count - 1)).value;
      ObjectArrayList attr_value = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      return new Token(22, lval);
    }
    case 50:
    {
      Object lval = null;
      LocationStep dir_element_constructor = (LocationStep)((Token)stack.elementAt(count - 3)).value;
      String attr_name = (String)((Token)stack.elementAt(count - 1)).value;
      ObjectArrayList attr_value = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      return new Token(22, lval);
    }
    case 51:
    {
      Object lval = null;
      String prefix = (String)((Token)stack.elementAt(count - 1)).value;
      ObjectArrayList attr_value = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      return new Token(22, lval);
    }
    case 52:
      return new Token(26, null);
    case 53:
    {
      Object lval = null;
      ObjectArrayList attr_value = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      // Kind 26 is either null (action 52) or the attribute-value list passed through here
      // unchanged.
      return new Token(26, attr_value);
    }
    case 54:
    {
      Object lval = null;
      String prefix = (String)((Token)stack.elementAt(count - 0)).value;
      // Starts a name list with one element; action 55 then appends to that same object. For input
      // a, b, c the parser reduces 54 on a giving [a], then 55 twice giving [a, b] and [a, b, c],
      // all one ObjectArrayList.
      ObjectArrayList list = new ObjectArrayList();
      list.add(prefix);
      return new Token(27, list);
    }
    case 55:
    {
      Object lval = null;
      ObjectArrayList my_lval = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      String prefix = (String)((Token)stack.elementAt(count - 0)).value;
      // The list at count - 2 is mutated in place and reused as the new value, so it must be
      // non-null, which holds when it came from action 54 or an earlier 55; the separator at count
      // - 1 is not read.
      ObjectArrayList list = my_lval;
      list.add(prefix);
      return new Token(27, list);
    }
    case 56:
    {
      Object lval = null;
      String name = (String)((Token)stack.elementAt(count - 1)).value;
      ObjectArrayList vars = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      // Registers the declaration on the static context with a null first argument, the name from
      // the second-rightmost symbol and the variable list from the rightmost; the left-hand value
      // is null.
      this.builder.staticContext().addDeclaration(null, name, vars);
      return new Token(23, lval);
    }
    case 57:
    {
      Object lval = null;
      LocationStep qname = (LocationStep)((Token)stack.elementAt(count - 3)).value;
      String name = (String)((Token)stack.elementAt(count - 1)).value;
      ObjectArrayList vars = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      return new Token(23, lval);
    }
    case 58:
    {
      Object lval = null;
      Token dir_token = (Token)stack.elementAt(count - 3);
      Placeholder element = (Placeholder)((Token)stack.elementAt(count - 2)).value;
      Object dir_attr_list = ((Token)stack.elementAt(count - 1)).value;
      Object[] dir_element_content = (Object[])((Token)stack.elementAt(count - 0)).value;
      return new Token(17, lval);
    }
    case 59:
    {
      Object lval = null;
      BaseExpr end_tag_token = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Kind 29 is a two-slot array: slot 0 is null or Boolean.TRUE, slot 1 is null or an end
      // expression. This action gives {null, expr}, action 60 gives {TRUE, null} and action 61
      // gives {TRUE, expr}, so readers test each slot separately.
      Object[] dir_element_end = { null, end_tag_token };
      return new Token(29, dir_element_end);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 60 to 89: the remaining end-array shapes, bitmask building and several
   * single-value pass-throughs.
   */
  private Token reduceLoops(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 60:
    {
      Object lval = null;
      Object[] dir_element_end = { Boolean.TRUE, null };
      return new Token(29, dir_element_end);
    }
    case 61:
    {
      Object lval = null;
      BaseExpr end_tag_token = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      Object[] dir_element_end = { Boolean.TRUE, end_tag_token };
      return new Token(29, dir_element_end);
    }
    case 62:
      return new Token(18, null);
    case 63:
      return new Token(18, null);
    case 64:
    {
      Object lval = null;
      Integer my_token = (Integer)((Token)stack.elementAt(count - 5)).value;
      return new Token(19, lval);
    }
    case 65:
    {
      Object lval = null;
      Integer my_token = (Integer)((Token)stack.elementAt(count - 7)).value;
      return new Token(19, lval);
    }
    case 66:
    {
      Object lval = null;
      return new Token(35, null);
    }
    case 67:
    {
      Object lval = null;
      Integer my_token = (Integer)((Token)stack.elementAt(count - 1)).value;
      // Kind 35 is null when the optional part is absent (action 66), or the Integer found one
      // symbol left of the rightmost.
      return new Token(35, my_token);
    }
    case 68:
    {
      Object lval = null;
      Token t1 = (Token)stack.elementAt(count - 0);
      // Starts a bitmask from the kind of the single matched token; action 69 ORs the next token's
      // kind into it. With kinds 4 then 8 the value becomes 4 | 8 = 12. A kind that repeats, or
      // whose bits are already set, leaves the value unchanged, so order and duplicates are not
      // recorded.
      Integer my_token = new Integer(t1.kind);
      return new Token(36, my_token);
    }
    case 69:
    {
      Object lval = null;
      Integer my_token = (Integer)((Token)stack.elementAt(count - 1)).value;
      Token t2 = (Token)stack.elementAt(count - 0);
      // intValue() is called on the left Integer, so it must be non-null; it is when the left part
      // came from action 68 or an earlier 69.
      Integer combined = new Integer(my_token.intValue() | t2.kind);
      return new Token(36, combined);
    }
    case 70:
      return new Token(38, null);
    case 71:
      return new Token(38, null);
    case 72:
      return new Token(39, null);
    case 73:
      return new Token(39, null);
    case 74:
    {
      Object lval = null;
      BaseExpr qname = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Kind 37 is the qname expression passed through here, or null via action 75.
      return new Token(37, qname);
    }
    case 75:
      return new Token(37, null);
    case 76:
    {
      Object lval = null;
      BaseExpr qname = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      return new Token(37, lval);
    }
    case 77:
      return new Token(158, null);
    case 78:
    {
      Object lval = null;
      BaseExpr base_unit = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      return new Token(158, lval);
    }
    case 79:
      return new Token(159, null);
    case 80:
      return new Token(159, null);
    case 81:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 3)).value;
      return new Token(160, lval);
    }
    case 82:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 1)).value;
      return new Token(160, lval);
    }
    case 83:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 3)).value;
      return new Token(160, lval);
    }
    case 84:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 1)).value;
      return new Token(160, lval);
    }
    case 85:
    {
      Object lval = null;
      Placeholder var_name = (Placeholder)((Token)stack.elementAt(count - 1)).value;
      return new Token(42, lval);
    }
    case 86:
    {
      Object lval = null;
      BaseExpr var_ref = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      // Passes the expression one symbol left of the rightmost as kind 40; the rightmost symbol is
      // not read.
      return new Token(40, var_ref);
    }
    case 87:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // The rightmost expression becomes the value of kind 7 unchanged, as action 88 does for kind
      // 43, which action 89 leaves null.
      return new Token(7, expr);
    }
    case 88:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(43, inner1);
    }
    case 89:
      return new Token(43, null);
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 90 to 119: expression lists, the main expression alternatives of kind 32, and
   * qname lists of kinds 45 and 46.
   */
  private Token reduceTry(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 90:
      return new Token(30, null);
    case 91:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr paramList = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      return new Token(30, lval);
    }
    case 92:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Kind 31 is an ExprList: one expression starts it here, and action 93 combines the left
      // value at count - 2 with the next expression through ExprList.concat, skipping the
      // separator at count - 1.
      ExprList list = new ExprList(inner1);
      return new Token(31, list);
    }
    case 93:
    {
      Object lval = null;
      ExprList list = ExprList.concat((BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(31, list);
    }
    case 94:
    {
      Object lval = null;
      Object token = ((Token)stack.elementAt(count - 3)).value;
      ObjectArrayList parameters = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      return new Token(32, lval);
    }
    case 95:
    {
      Object lval = null;
      ObjectArrayList parameters = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      BaseExpr body = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(32, lval);
    }
    case 96:
    {
      Object lval = null;
      ObjectArrayList parameters = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      BaseExpr body = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(32, lval);
    }
    case 97:
    {
      Object lval = null;
      BaseExpr body = (BaseExpr)((Token)stack.elementAt(count - 5)).value;
      return new Token(32, lval);
    }
    case 98:
      return new Token(32, null);
    case 99:
    {
      Object lval = null;
      BaseExpr outer = (BaseExpr)((Token)stack.elementAt(count - 5)).value;
      BaseExpr left = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(32, lval);
    }
    case 100:
    {
      Object lval = null;
      Token token1 = (Token)stack.elementAt(count - 3);
      BaseExpr outer = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      Token token2 = (Token)stack.elementAt(count - 1);
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // The operator code is the sum of the kinds of the two terminal tokens at count - 3 and
      // count - 1, so pairs of terminals select codes arithmetically: kinds 10 and 3 give code 13.
      // Operands are the expressions at count - 2 and count - 0.
      BaseExpr result = BinaryExpr.create(token1.kind + token2.kind, outer, right);
      return new Token(32, result);
    }
    case 101:
    {
      Object lval = null;
      Token token1 = (Token)stack.elementAt(count - 1);
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Unary form: the kind of the terminal just left of the operand becomes the OpExpr code.
      BaseExpr result = OpExpr.create(token1.kind, right);
      return new Token(32, result);
    }
    case 102:
    {
      Object lval = null;
      // Fixed code 342 joins the expressions at count - 2 and count - 0; action 103 instead takes
      // its code from the kind of the leftmost of its four symbols, with the symbol at count - 1
      // unread.
      BaseExpr result = BinaryExpr.create(342, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(32, result);
    }
    case 103:
    {
      Object lval = null;
      Token token1 = (Token)stack.elementAt(count - 3);
      BaseExpr outer = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BaseExpr result = BinaryExpr.create(token1.kind, outer, right);
      return new Token(32, result);
    }
    case 104:
    {
      Object lval = null;
      ObjectArrayList[] lists = (ObjectArrayList[])((Token)stack.elementAt(count - 4)).value;
      BaseExpr left = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(32, lval);
    }
    case 105:
    {
      Object lval = null;
      BaseExpr outer = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      ObjectArrayList switchCases = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      return new Token(32, lval);
    }
    case 106:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(32, expr);
    }
    case 107:
      return new Token(32, null);
    case 108:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 2)).value;
      BaseExpr valueExpr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(32, lval);
    }
    case 109:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(32, lval);
    }
    case 110:
      return new Token(32, null);
    case 111:
    {
      Object lval = null;
      ObjectArrayList inner1 = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      // Three alternatives (111 to 113) pass the rightmost list through as kind 44, so the value
      // is the same list object the inner production built.
      return new Token(44, inner1);
    }
    case 112:
    {
      Object lval = null;
      ObjectArrayList inner1 = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      return new Token(44, inner1);
    }
    case 113:
    {
      Object lval = null;
      ObjectArrayList inner1 = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      return new Token(44, inner1);
    }
    case 114:
      return new Token(46, null);
    case 115:
    {
      Object lval = null;
      ObjectArrayList previous = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      Object qname = ((Token)stack.elementAt(count - 0)).value;
      ObjectArrayList list;
      // Kind 46 starts as null (action 114), so the first append creates a list: null then q1
      // gives [q1], and a following 115 with q2 mutates that same list to [q1, q2].
      if (previous == null) {
        list = new ObjectArrayList();
      } else {
        list = previous;
      }
      list.add(qname);
      return new Token(46, list);
    }
    case 116:
    {
      Object lval = null;
      // Kind 45 can be an untyped value from the rightmost symbol (116), null (117, 118) or a list
      // (120), so readers of kind 45 must check its runtime type.
      Object variable = ((Token)stack.elementAt(count - 0)).value;
      return new Token(45, variable);
    }
    case 117:
      return new Token(45, null);
    case 118:
      return new Token(45, null);
    case 119:
    {
      Object lval = null;
      Object variable = ((Token)stack.elementAt(count - 1)).value;
      return new Token(45, lval);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 120 to 149: kind 45 and 47 lists, optional flags and variables, and further
   * single-symbol alternatives.
   */
  private Token reduceCharacters(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 120:
    {
      Object lval = null;
      ObjectArrayList list = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      return new Token(45, list);
    }
    case 121:
    {
      Object lval = null;
      // Kind 47 distinguishes an empty list (this action) from null (action 122); code testing
      // kind 47 for null sees only the second.
      ObjectArrayList list = new ObjectArrayList();
      return new Token(47, list);
    }
    case 122:
      return new Token(47, null);
    case 123:
    {
      Object lval = null;
      Placeholder is_facet = (Placeholder)((Token)stack.elementAt(count - 6)).value;
      Boolean token = (Boolean)((Token)stack.elementAt(count - 4)).value;
      Placeholder primitive_type = (Placeholder)((Token)stack.elementAt(count - 3)).value;
      return new Token(51, lval);
    }
    case 124:
      return new Token(54, null);
    case 125:
    {
      Object lval = null;
      // Kind 54 is a two-state flag: Boolean.TRUE here, null from action 124, never Boolean.FALSE.
      Boolean flag = Boolean.TRUE;
      return new Token(54, flag);
    }
    case 126:
      return new Token(24, null);
    case 127:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 0)).value;
      return new Token(24, variable);
    }
    case 128:
      return new Token(53, null);
    case 129:
    {
      Object lval = null;
      Object value = ((Token)stack.elementAt(count - 0)).value;
      return new Token(53, value);
    }
    case 130:
    {
      Object lval = null;
      // Wraps the Placeholder from the rightmost symbol in an OpExpr with code 1170 as the value
      // of kind 52.
      BaseExpr result = OpExpr.create(1170, (Placeholder)((Token)stack.elementAt(count - 0)).value);
      return new Token(52, result);
    }
    case 131:
      return new Token(48, null);
    case 132:
      return new Token(48, null);
    case 133:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 3)).value;
      return new Token(55, lval);
    }
    case 134:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 2)).value;
      return new Token(55, lval);
    }
    case 135:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 5)).value;
      Object token = ((Token)stack.elementAt(count - 4)).value;
      BaseExpr primitive_type = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      return new Token(49, lval);
    }
    case 136:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 5)).value;
      Object token = ((Token)stack.elementAt(count - 4)).value;
      BaseExpr primitive_type = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      return new Token(49, lval);
    }
    case 137:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(56, lval);
    }
    case 138:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(57, lval);
    }
    case 139:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(57, lval);
    }
    case 140:
      return new Token(58, null);
    case 141:
      return new Token(58, null);
    case 142:
      return new Token(59, null);
    case 143:
      return new Token(60, null);
    case 144:
    {
      Object lval = null;
      Placeholder inner1 = (Placeholder)((Token)stack.elementAt(count - 0)).value;
      return new Token(60, lval);
    }
    case 145:
      return new Token(61, null);
    case 146:
    {
      Object lval = null;
      Placeholder inner1 = (Placeholder)((Token)stack.elementAt(count - 0)).value;
      return new Token(61, lval);
    }
    case 147:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 0)).value;
      return new Token(50, lval);
    }
    case 148:
      return new Token(62, null);
    case 149:
      return new Token(62, null);
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 150 to 179: binding lists of kind 69, event lists of kind 74, the three-slot
   * array of kind 73 and step lists of kind 75.
   */
  private Token reduceConditions(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 150:
    {
      Object lval = null;
      Placeholder inner1 = (Placeholder)((Token)stack.elementAt(count - 0)).value;
      return new Token(63, lval);
    }
    case 151:
    {
      Object lval = null;
      Placeholder inner1 = (Placeholder)((Token)stack.elementAt(count - 2)).value;
      return new Token(63, lval);
    }
    case 152:
      return new Token(64, null);
    case 153:
      return new Token(64, null);
    case 154:
      return new Token(65, null);
    case 155:
      return new Token(66, null);
    case 156:
      return new Token(66, null);
    case 157:
      return new Token(66, null);
    case 158:
      return new Token(67, null);
    case 159:
      return new Token(67, null);
    case 160:
      return new Token(67, null);
    case 161:
      return new Token(68, null);
    case 162:
    {
      Object lval = null;
      String inner1 = (String)((Token)stack.elementAt(count - 0)).value;
      return new Token(68, lval);
    }
    case 163:
    {
      Object lval = null;
      Placeholder inner1 = (Placeholder)((Token)stack.elementAt(count - 3)).value;
      Object version_no = ((Token)stack.elementAt(count - 2)).value;
      BaseExpr primitive_type = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      ObjectArrayList list = new ObjectArrayList();
      Object expr;
      // Each entry's shape depends on the optional symbol at count - 2: when it reduced to null
      // the entry is BinaryExpr 71 of variable and type, otherwise NaryExpr 72 with that value as
      // a third operand. Both are built with constructors rather than the create factories.
      if (version_no == null) {
        expr = new BinaryExpr(71, inner1, primitive_type);
      } else {
        expr = new NaryExpr(72, new Object[] { inner1, primitive_type, version_no });
      }
      list.add(expr);
      return new Token(69, list);
    }
    case 164:
    {
      Object lval = null;
      ObjectArrayList previous = (ObjectArrayList)((Token)stack.elementAt(count - 5)).value;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 3)).value;
      Object version_no = ((Token)stack.elementAt(count - 2)).value;
      BaseExpr primitive_type = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Same entry logic as action 163, appended to the list five symbols left of the rightmost;
      // that list is used without a null check, so it must come from 163 or an earlier 164.
      ObjectArrayList list = previous;
      Object expr;
      if (version_no == null) {
        expr = new BinaryExpr(71, variable, primitive_type);
      } else {
        expr = new NaryExpr(72, new Object[] { variable, primitive_type, version_no });
      }
      list.add(expr);
      return new Token(69, list);
    }
    case 165:
      return new Token(34, null);
    case 166:
      return new Token(70, null);
    case 167:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 0)).value;
      return new Token(70, lval);
    }
    case 168:
      return new Token(72, null);
    case 169:
      return new Token(72, null);
    case 170:
      return new Token(71, null);
    case 171:
    {
      Object lval = null;
      Placeholder variable = (Placeholder)((Token)stack.elementAt(count - 4)).value;
      return new Token(71, lval);
    }
    case 172:
    {
      Object lval = null;
      Object event = ((Token)stack.elementAt(count - 0)).value;
      ObjectArrayList list = new ObjectArrayList();
      list.add(event);
      return new Token(74, list);
    }
    case 173:
    {
      Object lval = null;
      ObjectArrayList previous = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      Object event = ((Token)stack.elementAt(count - 0)).value;
      // Event lists grow in place; the previous list at count - 1 must be non-null, as action 172
      // always makes it.
      ObjectArrayList list = previous;
      list.add(event);
      return new Token(74, list);
    }
    case 174:
    {
      Object lval = null;
      ObjectArrayList list = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      Placeholder[] annotation = (Placeholder[])((Token)stack.elementAt(count - 1)).value;
      BaseExpr body = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Packs kind 73 as a three-slot array {entries as an array or null, annotation array, body};
      // a null list stays null rather than becoming an empty array, so readers test slot 0 before
      // using it.
      Object[] parts = { list == null ? null : list.toArray(), annotation, body };
      return new Token(73, parts);
    }
    case 175:
    {
      Object lval = null;
      LocationStep inner1 = (LocationStep)((Token)stack.elementAt(count - 0)).value;
      ObjectArrayList list = new ObjectArrayList();
      list.add(inner1);
      return new Token(75, list);
    }
    case 176:
      return new Token(75, null);
    case 177:
    {
      ObjectArrayList result = null;
      ObjectArrayList list = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      LocationStep inner1 = (LocationStep)((Token)stack.elementAt(count - 0)).value;
      // Appends only when the left list is non-null; if it came from action 176 or 178 (null), the
      // result stays null and the step read here is not kept. With 175 first, steps s1 then s2
      // give [s1, s2] in one list object.
      if (list != null) {
        result = list;
        result.add(inner1);
      }
      return new Token(75, result);
    }
    case 178:
      return new Token(75, null);
    case 179:
      return new Token(76, null);
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 180 to 209: type arrays and the first rungs of the binary-operator ladder,
   * where each level either passes its single operand up or joins two operands under a fixed or
   * token-derived code.
   */
  private Token reduceConstructors(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 180:
    {
      Object lval = null;
      Placeholder type1 = (Placeholder)((Token)stack.elementAt(count - 1)).value;
      // Builds 1, 2 or 3 element arrays (actions 180 to 182) from every other symbol: for 182 the
      // types sit at count - 5, count - 3 and count - 1, and the symbols at even offsets,
      // including the rightmost, are not read.
      Placeholder[] arr = { type1 };
      return new Token(76, arr);
    }
    case 181:
    {
      Object lval = null;
      Placeholder type1 = (Placeholder)((Token)stack.elementAt(count - 3)).value;
      Placeholder type2 = (Placeholder)((Token)stack.elementAt(count - 1)).value;
      Placeholder[] arr = { type1, type2 };
      return new Token(76, arr);
    }
    case 182:
    {
      Object lval = null;
      Placeholder type1 = (Placeholder)((Token)stack.elementAt(count - 5)).value;
      Placeholder type2 = (Placeholder)((Token)stack.elementAt(count - 3)).value;
      Placeholder type3 = (Placeholder)((Token)stack.elementAt(count - 1)).value;
      Placeholder[] arr = { type1, type2, type3 };
      return new Token(76, arr);
    }
    case 183:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Ladder pattern repeated up to kind 93: the single-operand alternative returns the operand
      // unchanged under the higher kind, and the two-operand one joins count - 2 and count - 0.
      // Here code 12 joins them for kind 33, and code 11 does so for kind 77 in action 186.
      return new Token(33, inner1);
    }
    case 184:
    {
      Object lval = null;
      BaseExpr result = BinaryExpr.create(12, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(33, result);
    }
    case 185:
    {
      Object lval = null;
      BaseExpr left = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(77, left);
    }
    case 186:
    {
      Object lval = null;
      BaseExpr result = BinaryExpr.create(11, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(77, result);
    }
    case 187:
    {
      Object lval = null;
      BaseExpr left = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(78, left);
    }
    case 188:
    {
      Object lval = null;
      BaseExpr left = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      // The middle symbol's value must itself be a Token, the shape actions 225 to 239 produce by
      // wrapping the matched terminal; its kind becomes the operator code, so actions 188 to 190
      // share one body and differ only by production.
      Token op = (Token)((Token)stack.elementAt(count - 1)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(op.kind, left, right);
      return new Token(78, result);
    }
    case 189:
    {
      Object lval = null;
      BaseExpr left = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      Token op = (Token)((Token)stack.elementAt(count - 1)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(op.kind, left, right);
      return new Token(78, result);
    }
    case 190:
    {
      Object lval = null;
      BaseExpr left = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      Token op = (Token)((Token)stack.elementAt(count - 1)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(op.kind, left, right);
      return new Token(78, result);
    }
    case 191:
    {
      Object lval = null;
      BaseExpr left = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(79, left);
    }
    case 192:
    {
      Object lval = null;
      BaseExpr left = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(1041, left, right);
      return new Token(79, result);
    }
    case 193:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 4)).value;
      BaseExpr left = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Three operands, from count - 4, count - 2 and count - 0, go into NaryExpr 1043 in
      // left-to-right order.
      NaryExpr result = new NaryExpr(1043, new Object[] { inner1, left, right });
      return new Token(79, result);
    }
    case 194:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(80, inner1);
    }
    case 195:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      Object ignored = ((Token)stack.elementAt(count - 1)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Code 41 is fixed by the production and does not come from the middle symbol.
      BinaryExpr result = new BinaryExpr(41, inner1, right);
      return new Token(80, result);
    }
    case 196:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(84, inner1);
    }
    case 197:
    {
      Object lval = null;
      // Kind 84 joins with code 1 through the create factory, while action 198 uses code 2 through
      // the constructor; actions 200 to 203 do the same for kind 85 with codes 3 to 6.
      BaseExpr result = BinaryExpr.create(1, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(84, result);
    }
    case 198:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(2, inner1, right);
      return new Token(84, result);
    }
    case 199:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(85, inner1);
    }
    case 200:
    {
      Object lval = null;
      BaseExpr result = BinaryExpr.create(3, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(85, result);
    }
    case 201:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(4, inner1, right);
      return new Token(85, result);
    }
    case 202:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(5, inner1, right);
      return new Token(85, result);
    }
    case 203:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(6, inner1, right);
      return new Token(85, result);
    }
    case 204:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(86, inner1);
    }
    case 205:
    {
      Object lval = null;
      // Actions 205 and 206 are different productions that build the same code 21, so the tree
      // does not record which one matched.
      BaseExpr result = BinaryExpr.create(21, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(86, result);
    }
    case 206:
    {
      Object lval = null;
      BaseExpr result = BinaryExpr.create(21, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(86, result);
    }
    case 207:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(87, inner1);
    }
    case 208:
    {
      Object lval = null;
      BaseExpr result = BinaryExpr.create(22, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(87, result);
    }
    case 209:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(23, inner1, right);
      return new Token(87, result);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 210 to 239: the upper ladder levels 88 to 93, the required-expression check,
   * and the operator-token wrappers of kinds 81 to 83.
   */
  private Token reduceCases(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 210:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(88, inner1);
    }
    case 211:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(42, inner1, right);
      return new Token(88, result);
    }
    case 212:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(89, inner1);
    }
    case 213:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(43, inner1, right);
      return new Token(89, result);
    }
    case 214:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(90, inner1);
    }
    case 215:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Code 44 is used at both kind 90 (here) and kind 91 (action 217), so both levels yield the
      // same operator code.
      BinaryExpr result = new BinaryExpr(44, inner1, right);
      return new Token(90, result);
    }
    case 216:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(91, inner1);
    }
    case 217:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr right = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BinaryExpr result = new BinaryExpr(44, inner1, right);
      return new Token(91, result);
    }
    case 218:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(92, inner1);
    }
    case 219:
    {
      Object lval = null;
      // Unary code 2 applies to the rightmost operand; the other alternatives of kind 92 (218 and
      // 220) pass their operand through.
      BaseExpr result = OpExpr.create(2, (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(92, result);
    }
    case 220:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(92, inner1);
    }
    case 221:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(93, inner1);
    }
    case 222:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(93, inner1);
    }
    case 223:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      // The expression two symbols left of the rightmost is required: a null value raises
      // err:XQST0079 with code 787202, so parsing stops here instead of passing null up as kind
      // 93.
      if (inner1 == null) {
        throw new XmlException(787202, "err:XQST0079", "Extension expression need an expression to substitute unknown Pragma");
      }
      return new Token(93, inner1);
    }
    case 224:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 3)).value;
      BaseExpr inner2 = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      BaseExpr expr;
      // Prefers the first expression at count - 3 and falls back to the one at count - 1 only when
      // the first is null; with e1 null and e2 = x the value is x, and with both present e1 wins.
      if (inner1 == null) {
        expr = inner2;
      } else {
        expr = inner1;
      }
      return new Token(93, expr);
    }
    case 225:
    {
      Object lval = null;
      // Actions 225 to 239 store the terminal Token itself as the value, not its value field, so
      // the token's kind survives for the ladder actions 188 to 190, which read it back as
      // op.kind.
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(82, token);
    }
    case 226:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(82, token);
    }
    case 227:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(82, token);
    }
    case 228:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(82, token);
    }
    case 229:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(82, token);
    }
    case 230:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(82, token);
    }
    case 231:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(81, token);
    }
    case 232:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(81, token);
    }
    case 233:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(81, token);
    }
    case 234:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(81, token);
    }
    case 235:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(81, token);
    }
    case 236:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(81, token);
    }
    case 237:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(83, token);
    }
    case 238:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(83, token);
    }
    case 239:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      return new Token(83, token);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 240 to 269: lists built from separator markers, unary prefixes and the first
   * primary forms.
   */
  private Token reduceOperators(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 240:
      return new Token(94, null);
    case 241:
      return new Token(94, null);
    case 242:
      return new Token(94, null);
    case 243:
      return new Token(94, null);
    case 244:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(96, null);
    }
    case 245:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      BaseExpr predicates = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(96, inner1);
    }
    case 246:
    {
      Object lval = null;
      LocationStep step = (LocationStep)((Token)stack.elementAt(count - 1)).value;
      // Both alternatives wrap the step in FunctionCall 310; 246 reads it one symbol left of the
      // rightmost and 247 two symbols left.
      FunctionCall call = new FunctionCall(310, step);
      return new Token(97, call);
    }
    case 247:
    {
      Object lval = null;
      LocationStep step = (LocationStep)((Token)stack.elementAt(count - 2)).value;
      FunctionCall call = new FunctionCall(310, step);
      return new Token(97, call);
    }
    case 248:
      return new Token(98, null);
    case 249:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(98, expr);
    }
    case 250:
    {
      Object lval = null;
      ObjectArrayList exprs = new ObjectArrayList();
      // These lists mix Integer markers 31 and 32 with expressions for OpExpr.fromList. Action 254
      // starts [e1]; 255 appends 31 then e2 giving [e1, 31, e2]; 256 appends 32 instead. A leading
      // marker is then inserted by 251 or 252, so [e1, 31, e2] becomes [31, e1, 31, e2], 253 keeps
      // the list as is, and this action alone yields [31].
      exprs.add(new Integer(31));
      BaseExpr result = OpExpr.fromList(exprs);
      return new Token(95, result);
    }
    case 251:
    {
      Object lval = null;
      ObjectArrayList exprs = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      // insert(0, ...) mutates the list from the rightmost symbol in place before handing it to
      // fromList.
      exprs.insert(0, new Integer(31));
      BaseExpr result = OpExpr.fromList(exprs);
      return new Token(95, result);
    }
    case 252:
    {
      Object lval = null;
      ObjectArrayList exprs = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      exprs.insert(0, new Integer(32));
      BaseExpr result = OpExpr.fromList(exprs);
      return new Token(95, result);
    }
    case 253:
    {
      Object lval = null;
      BaseExpr result = OpExpr.fromList((ObjectArrayList)((Token)stack.elementAt(count - 0)).value);
      return new Token(95, result);
    }
    case 254:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      ObjectArrayList exprs = new ObjectArrayList();
      exprs.add(expr);
      return new Token(99, exprs);
    }
    case 255:
    {
      Object lval = null;
      ObjectArrayList exprs = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      BaseExpr exprs2 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      exprs.add(new Integer(31));
      exprs.add(exprs2);
      return new Token(99, exprs);
    }
    case 256:
    {
      Object lval = null;
      ObjectArrayList exprs = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      BaseExpr exprs2 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      exprs.add(new Integer(32));
      exprs.add(exprs2);
      return new Token(99, exprs);
    }
    case 257:
    {
      Object lval = null;
      BaseExpr exprs = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(100, exprs);
    }
    case 258:
    {
      Object lval = null;
      BaseExpr exprs = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(100, exprs);
    }
    case 259:
    {
      Object lval = null;
      BaseExpr exprs = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(102, exprs);
    }
    case 260:
    {
      Object lval = null;
      // Merges the expressions at count - 3 and count - 1 into one CompositeNode; action 277 does
      // the same for kind 101.
      CompositeNode node = CompositeNode.merge((BaseExpr)((Token)stack.elementAt(count - 3)).value, (BaseExpr)((Token)stack.elementAt(count - 1)).value);
      return new Token(102, node);
    }
    case 261:
    {
      Object lval = null;
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(105, exprs1);
    }
    case 262:
    {
      Object lval = null;
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(105, exprs1);
    }
    case 263:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 1);
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Unary prefix: the kind of the terminal at count - 1 is the OpExpr code, as in action 267
      // for kind 103.
      BaseExpr result = OpExpr.create(token.kind, exprs1);
      return new Token(104, result);
    }
    case 264:
    {
      Object lval = null;
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(104, exprs1);
    }
    case 265:
    {
      Object lval = null;
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(107, exprs1);
    }
    case 266:
    {
      Object lval = null;
      BaseExpr result = OpExpr.create(76, (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(107, result);
    }
    case 267:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 1);
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BaseExpr result = OpExpr.create(token.kind, exprs1);
      return new Token(103, result);
    }
    case 268:
    {
      Object lval = null;
      // OpExpr code 96 with a null operand; the production has no operand to read.
      BaseExpr result = OpExpr.create(96, null);
      return new Token(103, result);
    }
    case 269:
    {
      Object lval = null;
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(106, exprs1);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 270 to 299: name tests, primary expressions and raw literal values.
   */
  private Token reduceInteger(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 270:
    {
      Object lval = null;
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(106, exprs1);
    }
    case 271:
    {
      Object lval = null;
      LocationStep step = (LocationStep)((Token)stack.elementAt(count - 0)).value;
      return new Token(109, step);
    }
    case 272:
    {
      Object lval = null;
      BaseExpr qname = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(109, qname);
    }
    case 273:
    {
      Object lval = null;
      // Builds a new LocationStep from the literal "*" without reading the stack.
      LocationStep step = new LocationStep("*");
      return new Token(113, step);
    }
    case 274:
    {
      Object lval = null;
      // Codes 102 and 103 (action 275) wrap the rightmost LocationStep in an OpExpr.
      BaseExpr result = OpExpr.create(102, (LocationStep)((Token)stack.elementAt(count - 0)).value);
      return new Token(113, result);
    }
    case 275:
    {
      Object lval = null;
      BaseExpr result = OpExpr.create(103, (LocationStep)((Token)stack.elementAt(count - 0)).value);
      return new Token(113, result);
    }
    case 276:
    {
      Object lval = null;
      BaseExpr qname = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(101, qname);
    }
    case 277:
    {
      Object lval = null;
      CompositeNode node = CompositeNode.merge((BaseExpr)((Token)stack.elementAt(count - 3)).value, (BaseExpr)((Token)stack.elementAt(count - 1)).value);
      return new Token(101, node);
    }
    case 278:
    {
      Object lval = null;
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 3)).value;
      BaseExpr byExpr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      // FunctionCall 83 takes the expression at count - 3 and the one at count - 1 as its two
      // arguments.
      FunctionCall call = new FunctionCall(83, exprs1, byExpr);
      return new Token(101, call);
    }
    case 279:
    {
      Object lval = null;
      Object literal = ((Token)stack.elementAt(count - 0)).value;
      // Kind 115 carries raw Java values (actions 288 to 291 give Objects, Numbers or Strings),
      // not expression nodes; this action wraps the rightmost value in a LiteralValue so it can
      // stand as one.
      LiteralValue value = new LiteralValue(literal);
      return new Token(114, value);
    }
    case 280:
    {
      Object lval = null;
      // unsupportedVariable only throws, so this action never returns a token; every reduction
      // reaching it aborts the parse with code 787202.
      LocationStep step = unsupportedVariable((Placeholder)((Token)stack.elementAt(count - 0)).value);
      return new Token(114, step);
    }
    case 281:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(114, expr);
    }
    case 282:
    {
      Object lval = null;
      Object qname = ((Token)stack.elementAt(count - 0)).value;
      BaseExpr result = OpExpr.create(97, null);
      return new Token(114, result);
    }
    case 283:
    {
      Object lval = null;
      // Likewise aborts through unsupportedFunction, passing the name at count - 3 and the
      // arguments at count - 1.
      BaseExpr result = unsupportedFunction((LocationStep)((Token)stack.elementAt(count - 3)).value, (BaseExpr)((Token)stack.elementAt(count - 1)).value);
      return new Token(114, result);
    }
    case 284:
    {
      Object lval = null;
      // Codes 403 and 404 (action 285) wrap the expression one symbol left of the rightmost in an
      // OpExpr.
      BaseExpr result = OpExpr.create(403, (BaseExpr)((Token)stack.elementAt(count - 1)).value);
      return new Token(114, result);
    }
    case 285:
    {
      Object lval = null;
      BaseExpr result = OpExpr.create(404, (BaseExpr)((Token)stack.elementAt(count - 1)).value);
      return new Token(114, result);
    }
    case 286:
    {
      Object lval = null;
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(114, exprs1);
    }
    case 287:
    {
      Object lval = null;
      BaseExpr exprs1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(114, exprs1);
    }
    case 288:
    {
      Object lval = null;
      Object literal = ((Token)stack.elementAt(count - 0)).value;
      return new Token(115, literal);
    }
    case 289:
    {
      Object lval = null;
      Number number = (Number)((Token)stack.elementAt(count - 0)).value;
      return new Token(115, number);
    }
    case 290:
    {
      Object lval = null;
      Number number = (Number)((Token)stack.elementAt(count - 0)).value;
      return new Token(115, number);
    }
    case 291:
    {
      Object lval = null;
      String text = (String)((Token)stack.elementAt(count - 0)).value;
      return new Token(115, text);
    }
    case 292:
    {
      Object lval = null;
      // Kind 116 is OpExpr 331 with no operand when the production has no inner expression, or the
      // expression at count - 1 passed through by action 293.
      BaseExpr result = OpExpr.create(331, null);
      return new Token(116, result);
    }
    case 293:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      return new Token(116, expr);
    }
    case 294:
    {
      Object lval = null;
      BaseExpr variable = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(117, variable);
    }
    case 295:
    {
      Object lval = null;
      BaseExpr variable = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(117, variable);
    }
    case 296:
      return new Token(121, null);
    case 297:
    {
      Object lval = null;
      LocationStep step = (LocationStep)((Token)stack.elementAt(count - 1)).value;
      return new Token(121, lval);
    }
    case 298:
    {
      Object lval = null;
      String qname = (String)((Token)stack.elementAt(count - 0)).value;
      return new Token(121, lval);
    }
    case 299:
    {
      Object lval = null;
      LocationStep step = (LocationStep)((Token)stack.elementAt(count - 2)).value;
      String qname = (String)((Token)stack.elementAt(count - 1)).value;
      return new Token(121, lval);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 300 to 329: string-part lists, text parts of kind 129 and axis steps with
   * optional trailing parts.
   */
  private Token reduceVoid(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 300:
      return new Token(125, null);
    case 301:
      return new Token(125, null);
    case 302:
      return new Token(123, null);
    case 303:
      return new Token(123, null);
    case 304:
    {
      BaseExpr exprs = null;
      ObjectArrayList qnames = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      if (qnames == null) {
        exprs = OpExpr.create(364, null);
      } else {
        if (qnames.size() > 1) {}
        for (int i = 0; i < qnames.size(); i++) {}
      }
      return new Token(126, exprs);
    }
    case 305:
    {
      Object lval = null;
      ObjectArrayList qnames = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      return new Token(126, lval);
    }
    case 306:
      return new Token(130, null);
    case 307:
    {
      Object lval = null;
      ObjectArrayList previous = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      // Kinds 130 and 131 grow from a possibly null list: a null predecessor is replaced by a new
      // list. Action 307 appends the two-character text of two double quotes, 310 the text of two
      // single quotes, and 308 and 311 the rightmost value, so null, then "ab", then action 307
      // gives ["ab", "\"\""] in one list.
      ObjectArrayList qnames;
      if (previous == null) {
        qnames = new ObjectArrayList();
      } else {
        qnames = previous;
      }
      qnames.add("\"\"");
      return new Token(130, qnames);
    }
    case 308:
    {
      Object lval = null;
      ObjectArrayList previous = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      Object qname = ((Token)stack.elementAt(count - 0)).value;
      ObjectArrayList qnames;
      if (previous == null) {
        qnames = new ObjectArrayList();
      } else {
        qnames = previous;
      }
      qnames.add(qname);
      return new Token(130, qnames);
    }
    case 309:
      return new Token(131, null);
    case 310:
    {
      Object lval = null;
      ObjectArrayList previous = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      ObjectArrayList qnames;
      if (previous == null) {
        qnames = new ObjectArrayList();
      } else {
        qnames = previous;
      }
      qnames.add("''");
      return new Token(131, qnames);
    }
    case 311:
    {
      Object lval = null;
      ObjectArrayList previous = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      Object qname = ((Token)stack.elementAt(count - 0)).value;
      ObjectArrayList qnames;
      if (previous == null) {
        qnames = new ObjectArrayList();
      } else {
        qnames = previous;
      }
      qnames.add(qname);
      return new Token(131, qnames);
    }
    case 312:
    {
      Object lval = null;
      Object qname = ((Token)stack.elementAt(count - 0)).value;
      return new Token(127, qname);
    }
    case 313:
    {
      Object lval = null;
      Object qname = ((Token)stack.elementAt(count - 0)).value;
      return new Token(127, qname);
    }
    case 314:
    {
      Object lval = null;
      Object qname = ((Token)stack.elementAt(count - 0)).value;
      return new Token(128, qname);
    }
    case 315:
    {
      Object lval = null;
      Object qname = ((Token)stack.elementAt(count - 0)).value;
      return new Token(128, qname);
    }
    case 316:
      return new Token(124, null);
    case 317:
    {
      Object lval = null;
      String qname = (String)((Token)stack.elementAt(count - 0)).value;
      // Wraps the string in a LiteralValue and then in OpExpr 369; actions 316, 318 and 319 leave
      // kind 124 null.
      BaseExpr result = OpExpr.create(369, new LiteralValue(qname));
      return new Token(124, result);
    }
    case 318:
      return new Token(124, null);
    case 319:
      return new Token(124, null);
    case 320:
    {
      Object lval = null;
      String qname = (String)((Token)stack.elementAt(count - 0)).value;
      return new Token(129, qname);
    }
    case 321:
    {
      Object lval = null;
      String qname = (String)((Token)stack.elementAt(count - 0)).value;
      return new Token(129, qname);
    }
    case 322:
    {
      Object lval = null;
      // Kind 129 mixes types: strings from 320 and 321, the one-character strings "{" and "}" from
      // 322 and 323, and expressions from 324, so readers must test the runtime type.
      return new Token(129, "{");
    }
    case 323:
    {
      Object lval = null;
      return new Token(129, "}");
    }
    case 324:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(129, expr);
    }
    case 325:
    {
      Object lval = null;
      // OpExpr 374 around the expression one symbol left of the rightmost.
      BaseExpr result = OpExpr.create(374, (BaseExpr)((Token)stack.elementAt(count - 1)).value);
      return new Token(122, result);
    }
    case 326:
    {
      Object lval = null;
      LocationStep axis = (LocationStep)((Token)stack.elementAt(count - 1)).value;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Step with optional part, used by actions 326 to 335: a null trailing part gives unary
      // OpExpr(code, step), otherwise BinaryExpr(code, step, part). With part p this gives
      // BinaryExpr 375 of step and p; without it, OpExpr 375 of step. Only 326 and 328 pass the
      // step through withLevel with level 0 first.
      LocationStep step = withLevel(axis, 0);
      BaseExpr result;
      if (inner1 == null) {
        result = OpExpr.create(375, step);
      } else {
        result = BinaryExpr.create(375, step, inner1);
      }
      return new Token(122, result);
    }
    case 327:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr inner2 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BaseExpr result;
      if (inner2 == null) {
        // Same code as 326, but the head is the expression at count - 2 and the optional part sits
        // at count - 0, with count - 1 unread.
        result = OpExpr.create(375, inner1);
      } else {
        result = BinaryExpr.create(375, inner1, inner2);
      }
      return new Token(122, result);
    }
    case 328:
    {
      Object lval = null;
      LocationStep axis = (LocationStep)((Token)stack.elementAt(count - 1)).value;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      LocationStep step = withLevel(axis, 0);
      BaseExpr result;
      if (inner1 == null) {
        result = OpExpr.create(376, step);
      } else {
        result = BinaryExpr.create(376, step, inner1);
      }
      return new Token(122, result);
    }
    case 329:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr inner2 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BaseExpr result;
      if (inner2 == null) {
        result = OpExpr.create(376, inner1);
      } else {
        result = BinaryExpr.create(376, inner1, inner2);
      }
      return new Token(122, result);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 330 to 359: the rest of the axis-step forms and function-call nodes built with
   * fixed codes and zero or one argument.
   */
  private Token reduceSteps(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 330:
    {
      Object lval = null;
      LocationStep step = (LocationStep)((Token)stack.elementAt(count - 1)).value;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BaseExpr result;
      // Code 380 without withLevel; 334 and 335 do the same with code 379, which action 365 also
      // uses with no operand at all.
      if (inner1 == null) {
        result = OpExpr.create(380, step);
      } else {
        result = BinaryExpr.create(380, step, inner1);
      }
      return new Token(122, result);
    }
    case 331:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr inner2 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BaseExpr result;
      if (inner2 == null) {
        result = OpExpr.create(380, inner1);
      } else {
        result = BinaryExpr.create(380, inner1, inner2);
      }
      return new Token(122, result);
    }
    case 332:
    {
      Object lval = null;
      // Codes 377 and 378 (action 333) wrap the expression one symbol left of the rightmost, with
      // no optional part.
      BaseExpr result = OpExpr.create(377, (BaseExpr)((Token)stack.elementAt(count - 1)).value);
      return new Token(122, result);
    }
    case 333:
    {
      Object lval = null;
      BaseExpr result = OpExpr.create(378, (BaseExpr)((Token)stack.elementAt(count - 1)).value);
      return new Token(122, result);
    }
    case 334:
    {
      Object lval = null;
      LocationStep step = (LocationStep)((Token)stack.elementAt(count - 1)).value;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BaseExpr result;
      if (inner1 == null) {
        result = OpExpr.create(379, step);
      } else {
        result = BinaryExpr.create(379, step, inner1);
      }
      return new Token(122, result);
    }
    case 335:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr inner2 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      BaseExpr result;
      if (inner2 == null) {
        result = OpExpr.create(379, inner1);
      } else {
        result = BinaryExpr.create(379, inner1, inner2);
      }
      return new Token(122, result);
    }
    case 336:
      return new Token(132, null);
    case 337:
      return new Token(118, null);
    case 338:
      return new Token(118, null);
    case 339:
      return new Token(119, null);
    case 340:
      return new Token(120, null);
    case 341:
      return new Token(120, null);
    case 342:
    {
      Object lval = null;
      LocationStep step = (LocationStep)((Token)stack.elementAt(count - 0)).value;
      return new Token(25, step);
    }
    case 343:
    {
      Object lval = null;
      // Kind 25 is either the LocationStep itself (342) or OpExpr 111 around the step at count -
      // 1.
      BaseExpr result = OpExpr.create(111, (LocationStep)((Token)stack.elementAt(count - 1)).value);
      return new Token(25, result);
    }
    case 344:
      return new Token(28, null);
    case 345:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(28, inner1);
    }
    case 346:
    {
      Object lval = null;
      // Kind 41 is FunctionCall 219 with no arguments, the rightmost expression unchanged (347),
      // or a postfix OpExpr (348).
      FunctionCall call = new FunctionCall(219);
      return new Token(41, call);
    }
    case 347:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(41, expr);
    }
    case 348:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      // Postfix form: the rightmost terminal's kind is the code and the operand sits one symbol to
      // its left; actions 391, 392 and 410 follow the same rule.
      BaseExpr result = OpExpr.create(((Token)stack.elementAt(count - 0)).kind, inner1);
      return new Token(41, result);
    }
    case 349:
    {
      Object lval = null;
      BaseExpr inner1 = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(133, inner1);
    }
    case 350:
    {
      Object lval = null;
      FunctionCall call = new FunctionCall(269);
      return new Token(133, call);
    }
    case 351:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(133, expr);
    }
    case 352:
    {
      Object lval = null;
      // Level 2 is passed to withLevel here; other callers pass 0, 1 or 3.
      LocationStep step = withLevel((LocationStep)((Token)stack.elementAt(count - 0)).value, 2);
      return new Token(133, step);
    }
    case 353:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      return new Token(133, expr);
    }
    case 354:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      // FunctionCall codes are fixed per production: 225 with one argument here, 201 with an
      // argument (355) or none (356), 229 with none (358).
      FunctionCall call = new FunctionCall(225, expr);
      return new Token(108, call);
    }
    case 355:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      FunctionCall call = new FunctionCall(201, expr);
      return new Token(108, call);
    }
    case 356:
    {
      Object lval = null;
      FunctionCall call = new FunctionCall(201);
      return new Token(108, call);
    }
    case 357:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(108, expr);
    }
    case 358:
    {
      Object lval = null;
      FunctionCall call = new FunctionCall(229);
      return new Token(108, call);
    }
    case 359:
    {
      Object lval = null;
      LocationStep step = withLevel((LocationStep)((Token)stack.elementAt(count - 1)).value, 0);
      FunctionCall call = new FunctionCall(202, step);
      return new Token(108, call);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 360 to 389: the remaining function-call forms with levelled steps, parallel
   * name and value lists, and the target-source form of action 389.
   */
  private Token reduceElse(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 360:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      // Code 229 appears with zero (358), one (360) and two (362) arguments, the two-argument form
      // adding a step at level 3.
      FunctionCall call = new FunctionCall(229, expr);
      return new Token(108, call);
    }
    case 361:
    {
      Object lval = null;
      LocationStep step1 = (LocationStep)((Token)stack.elementAt(count - 3)).value;
      LocationStep step2 = (LocationStep)((Token)stack.elementAt(count - 1)).value;
      // Two steps, at count - 3 and count - 1, get levels 0 and 3 before BinaryExpr.create with
      // 202, the same number action 359 uses as a FunctionCall code.
      BaseExpr result = BinaryExpr.create(202, withLevel(step1, 0), withLevel(step2, 3));
      return new Token(108, result);
    }
    case 362:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 3)).value;
      LocationStep step = withLevel((LocationStep)((Token)stack.elementAt(count - 1)).value, 3);
      FunctionCall call = new FunctionCall(229, expr, step);
      return new Token(108, call);
    }
    case 363:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(108, expr);
    }
    case 364:
    {
      Object lval = null;
      BaseExpr result = OpExpr.create(231, withLevel((LocationStep)((Token)stack.elementAt(count - 1)).value, 0));
      return new Token(108, result);
    }
    case 365:
    {
      Object lval = null;
      BaseExpr result = OpExpr.create(379, null);
      return new Token(108, result);
    }
    case 366:
    {
      Object lval = null;
      LocationStep step = (LocationStep)((Token)stack.elementAt(count - 1)).value;
      FunctionCall call = new FunctionCall(228, step);
      return new Token(108, call);
    }
    case 367:
    {
      Object lval = null;
      String qname = (String)((Token)stack.elementAt(count - 1)).value;
      FunctionCall call = new FunctionCall(228, new LiteralValue(qname));
      return new Token(108, call);
    }
    case 368:
    {
      Object lval = null;
      FunctionCall call = new FunctionCall(227);
      return new Token(108, call);
    }
    case 369:
    {
      Object lval = null;
      FunctionCall call = new FunctionCall(226);
      return new Token(108, call);
    }
    case 370:
    {
      Object lval = null;
      FunctionCall call = new FunctionCall(276);
      return new Token(108, call);
    }
    case 371:
    {
      Object lval = null;
      FunctionCall call = new FunctionCall(224);
      return new Token(108, call);
    }
    case 372:
    {
      Object lval = null;
      FunctionCall call = new FunctionCall(233);
      return new Token(134, call);
    }
    case 373:
    {
      Object lval = null;
      LocationStep step = withLevel((LocationStep)((Token)stack.elementAt(count - 1)).value, 0);
      FunctionCall call = new FunctionCall(234, step);
      return new Token(134, call);
    }
    case 374:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      FunctionCall call = new FunctionCall(233, expr);
      return new Token(134, call);
    }
    case 375:
    {
      Object lval = null;
      LocationStep step1 = (LocationStep)((Token)stack.elementAt(count - 3)).value;
      LocationStep step2 = (LocationStep)((Token)stack.elementAt(count - 1)).value;
      LocationStep first = withLevel(step1, 0);
      LocationStep second = withLevel(step2, 3);
      // Codes 233 and 234 each take zero to two arguments across actions 372 to 378. Where a
      // second argument exists it is a step at level 3; a leading step is at level 0, except in
      // 377 where it is level 2. Actions 377 and 378 read one position further left (count - 4,
      // count - 2) than 375 and 376, so their productions end with one more symbol.
      FunctionCall call = new FunctionCall(234, first, second);
      return new Token(134, call);
    }
    case 376:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 3)).value;
      LocationStep step = withLevel((LocationStep)((Token)stack.elementAt(count - 1)).value, 3);
      FunctionCall call = new FunctionCall(233, expr, step);
      return new Token(134, call);
    }
    case 377:
    {
      Object lval = null;
      LocationStep step1 = (LocationStep)((Token)stack.elementAt(count - 4)).value;
      LocationStep step2 = (LocationStep)((Token)stack.elementAt(count - 2)).value;
      LocationStep first = withLevel(step1, 2);
      LocationStep second = withLevel(step2, 3);
      FunctionCall call = new FunctionCall(234, first, second);
      return new Token(134, call);
    }
    case 378:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 4)).value;
      LocationStep step = withLevel((LocationStep)((Token)stack.elementAt(count - 2)).value, 3);
      FunctionCall call = new FunctionCall(233, expr, step);
      return new Token(134, call);
    }
    case 379:
    {
      Object lval = null;
      LocationStep step = withLevel((LocationStep)((Token)stack.elementAt(count - 1)).value, 0);
      FunctionCall call = new FunctionCall(235, step);
      return new Token(135, call);
    }
    case 380:
      return new Token(110, null);
    case 381:
      return new Token(110, null);
    case 382:
      return new Token(111, null);
    case 383:
      return new Token(112, null);
    case 384:
      return new Token(112, null);
    case 385:
    {
      Object lval = null;
      Placeholder name = (Placeholder)((Token)stack.elementAt(count - 2)).value;
      BaseExpr value = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Builds two parallel lists, names in lists[0] and values in lists[1], so index i in one
      // matches index i in the other: n1 with v1 gives [[n1], [v1]], and action 386 with n2, v2
      // gives [[n1, n2], [v1, v2]].
      ObjectArrayList[] lists = { new ObjectArrayList(), new ObjectArrayList() };
      lists[0].add(name);
      lists[1].add(value);
      return new Token(136, lists);
    }
    case 386:
    {
      Object lval = null;
      ObjectArrayList[] previous = (ObjectArrayList[])((Token)stack.elementAt(count - 4)).value;
      Placeholder name = (Placeholder)((Token)stack.elementAt(count - 2)).value;
      BaseExpr value = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // The array at count - 4 is reused and both lists are appended in the same step, keeping the
      // two lengths equal; the array must be non-null.
      ObjectArrayList[] lists = previous;
      lists[0].add(name);
      lists[1].add(value);
      return new Token(136, lists);
    }
    case 387:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(139, expr);
    }
    case 388:
    {
      Object lval = null;
      // OpExpr 1102 around the expression at count - 1.
      BaseExpr result = OpExpr.create(1102, (BaseExpr)((Token)stack.elementAt(count - 1)).value);
      return new Token(139, result);
    }
    case 389:
    {
      Object lval = null;
      BaseExpr target = (BaseExpr)((Token)stack.elementAt(count - 3)).value;
      BaseExpr source = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      // The operator code is 1120 plus the kind of the rightmost terminal: a kind of 3 gives 1123.
      // Target and source come from count - 3 and count - 1.
      BaseExpr result = BinaryExpr.create(1120 + ((Token)stack.elementAt(count - 0)).kind, target, source);
      return new Token(139, result);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 390 to 419: postfix forms, a short binary ladder with codes 1166 to 1169,
   * declaration-carrying expressions and RowLimiter construction.
   */
  private Token reduceLong(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 390:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 3)).value;
      RowLimiter rowLimiter = (RowLimiter)((Token)stack.elementAt(count - 1)).value;
      Token noWaitToken = (Token)stack.elementAt(count - 0);
      return new Token(139, lval);
    }
    case 391:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      BaseExpr result = OpExpr.create(((Token)stack.elementAt(count - 0)).kind, expr);
      return new Token(139, result);
    }
    case 392:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      BaseExpr result = OpExpr.create(((Token)stack.elementAt(count - 0)).kind, expr);
      return new Token(139, result);
    }
    case 393:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(140, expr);
    }
    case 394:
    {
      Object lval = null;
      // Ladder of kinds 140 to 143: codes 1166, 1167 and 1168 join two operands, and 1169 in
      // action 400 is a prefix on one.
      BaseExpr result = BinaryExpr.create(1166, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(140, result);
    }
    case 395:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(141, expr);
    }
    case 396:
    {
      Object lval = null;
      BaseExpr result = BinaryExpr.create(1167, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(141, result);
    }
    case 397:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(142, expr);
    }
    case 398:
    {
      Object lval = null;
      BaseExpr result = BinaryExpr.create(1168, (BaseExpr)((Token)stack.elementAt(count - 2)).value,
          (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(142, result);
    }
    case 399:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(143, expr);
    }
    case 400:
    {
      Object lval = null;
      BaseExpr result = OpExpr.create(1169, (BaseExpr)((Token)stack.elementAt(count - 0)).value);
      return new Token(143, result);
    }
    case 401:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(144, expr);
    }
    case 402:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      return new Token(144, lval);
    }
    case 403:
    {
      Object lval = null;
      // BinaryExpr 1045 of the expressions at count - 3 and count - 1; the symbols at count - 2
      // and count - 0 are not read.
      BaseExpr result = BinaryExpr.create(1045, (BaseExpr)((Token)stack.elementAt(count - 3)).value,
          (BaseExpr)((Token)stack.elementAt(count - 1)).value);
      return new Token(144, result);
    }
    case 404:
    {
      Object lval = null;
      BaseExpr target = (BaseExpr)((Token)stack.elementAt(count - 4)).value;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      // The middle operand is whatever builder.declarations() returns during this reduction, so
      // the NaryExpr 1047 sees only declarations that earlier reductions placed in the builder.
      DeclarationChain decl = this.builder.declarations();
      NaryExpr result = new NaryExpr(1047, new Object[] { target, decl, expr });
      return new Token(144, result);
    }
    case 405:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(145, expr);
    }
    case 406:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 3)).value;
      RowLimiter limiter = (RowLimiter)((Token)stack.elementAt(count - 1)).value;
      return new Token(145, lval);
    }
    case 407:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      return new Token(145, expr);
    }
    case 408:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(145, expr);
    }
    case 409:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(146, expr);
    }
    case 410:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      BaseExpr result = OpExpr.create(((Token)stack.elementAt(count - 0)).kind, expr);
      return new Token(146, result);
    }
    case 411:
    {
      Object lval = null;
      Object literal = ((Token)stack.elementAt(count - 0)).value;
      LiteralValue value = new LiteralValue(literal);
      return new Token(149, value);
    }
    case 412:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      return new Token(149, expr);
    }
    case 413:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      // Same rule as action 223 for kind 147: a null expression raises err:XQST0079; action 414
      // likewise prefers the first expression and falls back to the second.
      if (expr == null) {
        throw new XmlException(787202, "err:XQST0079", "Extension expression need an expression to substitute unknown Pragma");
      }
      return new Token(147, expr);
    }
    case 414:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 3)).value;
      BaseExpr source = (BaseExpr)((Token)stack.elementAt(count - 1)).value;
      BaseExpr result;
      if (expr == null) {
        result = source;
      } else {
        result = expr;
      }
      return new Token(147, result);
    }
    case 415:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      // Each RowLimiter gets a fixed code (220 to 223 across actions 415 to 418), its expression,
      // a second expression only in 418, and the builder's static context as fetched at reduction
      // time.
      RowLimiter limiter = new RowLimiter(220, expr, null, this.builder.staticContext());
      return new Token(148, limiter);
    }
    case 416:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      RowLimiter limiter = new RowLimiter(221, expr, null, this.builder.staticContext());
      return new Token(148, limiter);
    }
    case 417:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      RowLimiter limiter = new RowLimiter(222, expr, null, this.builder.staticContext());
      return new Token(148, limiter);
    }
    case 418:
    {
      Object lval = null;
      BaseExpr expr = (BaseExpr)((Token)stack.elementAt(count - 2)).value;
      BaseExpr source = (BaseExpr)((Token)stack.elementAt(count - 0)).value;
      RowLimiter limiter = new RowLimiter(223, expr, source, this.builder.staticContext());
      return new Token(148, limiter);
    }
    case 419:
      return new Token(137, null);
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }

  /**
   * Covers actions 420 to 449: option settings on builder.options(), InsertSpec and TableRef
   * building, namespace pairs and schema entry lists.
   */
  private Token reduceBindings(int action, ParseContext context, ParseStack stack, int count) throws XmlException
  {
    switch (action) {
    case 420:
      return new Token(137, null);
    case 421:
    {
      Object lval = null;
      String name = (String)((Token)stack.elementAt(count - 0)).value;
      // Options actions return null values; this one adds the name, while 422 and 424 to 426 store
      // the kind of the rightmost terminal token rather than its value.
      this.builder.options().addName(name);
      return new Token(138, lval);
    }
    case 422:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      this.builder.options().setOption(token.kind);
      return new Token(138, lval);
    }
    case 423:
    {
      Object lval = null;
      InsertSpec spec = (InsertSpec)((Token)stack.elementAt(count - 0)).value;
      this.builder.options().setInsertSpec(spec);
      return new Token(138, lval);
    }
    case 424:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      this.builder.options().setAccessMode(token.kind);
      return new Token(138, lval);
    }
    case 425:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      this.builder.options().setLevel(token.kind);
      return new Token(138, lval);
    }
    case 426:
    {
      Object lval = null;
      Token token = (Token)stack.elementAt(count - 0);
      this.builder.options().setFlags(token.kind);
      return new Token(138, lval);
    }
    case 427:
    {
      Object lval = null;
      NamespacePair pair = (NamespacePair)((Token)stack.elementAt(count - 0)).value;
      this.builder.options().setNamespaces(pair);
      return new Token(138, lval);
    }
    case 428:
    {
      Object lval = null;
      LocationStep access_spec = (LocationStep)((Token)stack.elementAt(count - 1)).value;
      String schema_url = (String)((Token)stack.elementAt(count - 0)).value;
      // The access step goes through withLevel with level 1 and is paired with the string at count
      // - 0 in a NamedReference added to the options.
      LocationStep step = withLevel(access_spec, 1);
      this.builder.options().addReference(new NamedReference(step, schema_url));
      return new Token(138, lval);
    }
    case 429:
    {
      Object lval = null;
      TableRef ref = (TableRef)((Token)stack.elementAt(count - 0)).value;
      // InsertSpec has four shapes: tableRef set (429), nothing set (430), or tableRefs set to the
      // list at count - 1 (431) or to a new empty list (432). Readers can tell 430 from 432 only
      // by tableRefs being null versus empty.
      InsertSpec spec = new InsertSpec();
      spec.tableRef = ref;
      return new Token(150, spec);
    }
    case 430:
    {
      Object lval = null;
      InsertSpec spec = new InsertSpec();
      return new Token(150, spec);
    }
    case 431:
    {
      Object lval = null;
      ObjectArrayList refs = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      InsertSpec spec = new InsertSpec();
      spec.tableRefs = refs;
      return new Token(150, spec);
    }
    case 432:
    {
      Object lval = null;
      InsertSpec spec = new InsertSpec();
      spec.tableRefs = new ObjectArrayList();
      return new Token(150, spec);
    }
    case 433:
    {
      Object lval = null;
      TableRef ref = (TableRef)((Token)stack.elementAt(count - 0)).value;
      ObjectArrayList list = new ObjectArrayList();
      list.add(ref);
      return new Token(151, list);
    }
    case 434:
    {
      Object lval = null;
      ObjectArrayList list = new ObjectArrayList();
      // Starts a table-reference list whose first element is null; action 435 then appends to it
      // in place, so reducing 434 and then two 435s yields [null, r1, r2].
      list.add(null);
      return new Token(151, list);
    }
    case 435:
    {
      Object lval = null;
      ObjectArrayList previous = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      TableRef ref = (TableRef)((Token)stack.elementAt(count - 0)).value;
      ObjectArrayList list = previous;
      list.add(ref);
      return new Token(151, list);
    }
    case 436:
    {
      Object lval = null;
      String name = (String)((Token)stack.elementAt(count - 0)).value;
      // TableRef arguments are positional: 436 puts its one string in the first slot with the
      // second null, 437 puts the string at count - 2 first and the rightmost string second, and
      // 438 and 439 add the RowLimiter at count - 1 as the third.
      TableRef ref = new TableRef(name, null, null);
      return new Token(152, ref);
    }
    case 437:
    {
      Object lval = null;
      String alias = (String)((Token)stack.elementAt(count - 2)).value;
      String name = (String)((Token)stack.elementAt(count - 0)).value;
      TableRef ref = new TableRef(alias, name, null);
      return new Token(152, ref);
    }
    case 438:
    {
      Object lval = null;
      String alias = (String)((Token)stack.elementAt(count - 2)).value;
      RowLimiter limiter = (RowLimiter)((Token)stack.elementAt(count - 1)).value;
      TableRef ref = new TableRef(alias, null, limiter);
      return new Token(152, ref);
    }
    case 439:
    {
      Object lval = null;
      String alias = (String)((Token)stack.elementAt(count - 4)).value;
      String name = (String)((Token)stack.elementAt(count - 2)).value;
      RowLimiter limiter = (RowLimiter)((Token)stack.elementAt(count - 1)).value;
      TableRef ref = new TableRef(alias, name, limiter);
      return new Token(152, ref);
    }
    case 440:
    {
      Object lval = null;
      ObjectArrayList include_prefixes = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      ObjectArrayList exclude_prefixes = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      NamespacePair pair = new NamespacePair(include_prefixes, exclude_prefixes);
      return new Token(156, pair);
    }
    case 441:
    {
      Object lval = null;
      ObjectArrayList include_prefixes = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      // NamespacePair receives its two lists positionally: 440 fills both from count - 1 and count
      // - 0, 441 places its only list in the second slot, and 442 leaves both null.
      NamespacePair pair = new NamespacePair(null, include_prefixes);
      return new Token(156, pair);
    }
    case 442:
    {
      Object lval = null;
      NamespacePair pair = new NamespacePair(null, null);
      return new Token(156, pair);
    }
    case 443:
    {
      Object lval = null;
      String schema_url = (String)((Token)stack.elementAt(count - 0)).value;
      return new Token(153, lval);
    }
    case 444:
    {
      Object lval = null;
      ObjectArrayList list = (ObjectArrayList)((Token)stack.elementAt(count - 1)).value;
      return new Token(153, list);
    }
    case 445:
    {
      Object lval = null;
      String schema_url = (String)((Token)stack.elementAt(count - 0)).value;
      // Kind 155 is a list of strings started here and extended in place by 446, skipping the
      // separator at count - 1.
      ObjectArrayList item = new ObjectArrayList();
      item.add(schema_url);
      return new Token(155, item);
    }
    case 446:
    {
      Object lval = null;
      ObjectArrayList previous = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      String schema_url = (String)((Token)stack.elementAt(count - 0)).value;
      ObjectArrayList list = previous;
      list.add(schema_url);
      return new Token(155, list);
    }
    case 447:
      return new Token(154, null);
    case 448:
    {
      Object lval = null;
      ObjectArrayList list = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      ObjectArrayList item = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      // Kind 154 starts null (447), so the first entry creates the list. Each entry is a
      // SchemaEntry tagged 79 here or 82 in action 449, wrapping the string list from the
      // rightmost symbol, so two entries give [SchemaEntry(79, l1), SchemaEntry(82, l2)] in
      // reduction order.
      if (list == null) {
        list = new ObjectArrayList();
      }
      ObjectArrayList result = list;
      result.add(new SchemaEntry(79, item));
      return new Token(154, result);
    }
    case 449:
    {
      Object lval = null;
      ObjectArrayList list = (ObjectArrayList)((Token)stack.elementAt(count - 2)).value;
      ObjectArrayList item = (ObjectArrayList)((Token)stack.elementAt(count - 0)).value;
      if (list == null) {
        list = new ObjectArrayList();
      }
      ObjectArrayList result = list;
      result.add(new SchemaEntry(82, item));
      return new Token(154, result);
    }
    default:
      throw new XmlException("Invalid action number found in internal parse table");
    }
  }
}
