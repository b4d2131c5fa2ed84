/*
 * Turns each grammar-rule reduction of an LR parser into the semantic value for that rule's
 * left-hand symbol, building a query tree from NodeSeq, BinaryOp, OpNode, Term, Conditions and
 * QName objects. The parser calls reduce with an action id, its value stack and top, the index of
 * the rightmost symbol of the rule's right-hand side, so stack.get(top-k) reaches k symbols back.
 * Each case reads only the child values it needs, builds one node, and returns a fresh ParseNode
 * tagged with the left-hand symbol id. A node built by one case becomes a child value read by a
 * later case. Action 0 also stops the parser, and an unknown action id raises a QueryException.
 */
package com.dorlafen.parser2;

import com.dorlafen.xml.QueryException;
import com.dorlafen.xml.QualifiedName;
import com.dorlafen.xml.QName;
import com.dorlafen.xml.NameHolder;
import com.dorlafen.charset.NodeSeq;
import com.dorlafen.charset.BinaryOp;
import com.dorlafen.charset.OpNode;
import com.dorlafen.xml.ObjectList;
import com.dorlafen.xml.EvalResult;
import com.dorlafen.xml.Term;
import com.dorlafen.xml.Conditions;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.parser.ParseNode;
import com.dorlafen.parser.LrParser;

/**
 * Every case builds its result from stack entries and the helper methods below. reduce never pops
 * or changes the stack itself.
 */
class ReduceActions {
    XmlStringReader context;

    /**
     * Turns a name string from the token stream into a QName. The callers shown pass a type code
     * of 0, 2 or 3 alongside the name.
     */
    private QualifiedName createOperand(String name, int type) throws QueryException {
       return new QName(name);
    }

    /**
     * Always throws a QueryException with code 2 and the shown state string, so a rule that
     * reaches it yields no value. Because the return type is Object, the call can stand in an
     * assignment, as in case 91.
     */
    private Object unsupportedVariable(NameHolder var) throws QueryException {
        throw new QueryException(2, "0A000", "Variable " + var + " doesn't be supported now");
    }
    /**
     * Always throws, like unsupportedVariable, but with its own error code, and it names the
     * function in the message.
     */
    private Object unsupportedFunction(String name,ObjectArrayList nodes) throws QueryException {
        throw new QueryException(2, "err:FTST0009", "Fucntion " + name+ " doesn't be supported now");
    }
    // Builds the semantic value of one grammar reduction; the symbol ids below come from the parse table.
    public final ParseNode reduce(int actionId,LrParser parser,ObjectStack stack,int top) throws QueryException {
        // actionId selects the grammar rule. Each stack entry is a ParseNode whose value is a
        // child's semantic value and whose extra field carries a token code that some cases read.
        // Every case returns a new ParseNode rather than changing an existing one.
        switch(actionId) {
			case 0:
{
Object funcctx_0 = null;
// Reads top-1, not top-0: the root NodeSeq sits one below the rule's last symbol, and that last
// symbol's value is not used.
NodeSeq results = (NodeSeq)((ParseNode)stack.get(top-1)).value;
                	        // Stopping the parser here ends the parse once the input has reduced
                	        // to a NodeSeq. The result is still returned, so it becomes the value
                	        // of symbol 0.
                	        parser.stop();
                return new ParseNode(0, results);
}
			case 1:
{
Object funcctx_0 = null;
// Chain rule: the NodeSeq passes through unchanged as the value of symbol 1.
NodeSeq root = (NodeSeq)((ParseNode)stack.get(top-0)).value;
                return new ParseNode(1, root);
}
			case 2:
{
Object funcctx_0 = null;
Object term = ((ParseNode)stack.get(top-0)).value;
                    // A single item starts a fresh NodeSeq, and case 3 appends each later item. A
                    // three-item list is new NodeSeq(a), then append of b, then append of c.
                    NodeSeq root=new NodeSeq(term);

                return new ParseNode(2, root);
}
			case 3:
{
Object funcctx_0 = null;
// Three-symbol rule: top-2 is the NodeSeq built so far, top-0 the new item, and the middle
// symbol's value is not read. The result keeps symbol id 2, so repeated reductions keep growing
// one sequence.
NodeSeq root=NodeSeq.append((NodeSeq)((ParseNode)stack.get(top-2)).value,((ParseNode)stack.get(top-0)).value);

                return new ParseNode(2, root);
}
			case 4:
{
Object funcctx_0 = null;
// top-2 holds the list of BinaryOp(71, name, expr) pairs built by cases 9 and 10, and top-0 holds
// the final expression. Both go to BinaryOp.create with operator code 16.
ObjectArrayList roots=(ObjectArrayList)((ParseNode)stack.get(top-2)).value;
                    Object t=((ParseNode)stack.get(top-0)).value;
                    // The ObjectArrayList is copied into an array sized to it because BinaryOp.create
                    // takes an Object[]. An empty list yields a zero-length operand array.
                    Object[] operands = new Object[roots.size()];
                    roots.copyInto(operands);
EvalResult l = BinaryOp.create(16, operands, t);

                return new ParseNode(3, l);
}
			case 5:
{
Object funcctx_0 = null;
ObjectArrayList roots=(ObjectArrayList)((ParseNode)stack.get(top-2)).value;
                    Object t=((ParseNode)stack.get(top-0)).value;
                    Object[] operands = new Object[roots.size()];
                    roots.copyInto(operands);
// Same shape as case 4. Only the operator code differs: 18 here and 19 in case 6.
EvalResult l = BinaryOp.create(18, operands, t);

                return new ParseNode(3, l);
}
			case 6:
{
Object funcctx_0 = null;
ObjectArrayList roots=(ObjectArrayList)((ParseNode)stack.get(top-2)).value;
                    Object t=((ParseNode)stack.get(top-0)).value;
                    Object[] operands = new Object[roots.size()];
                    roots.copyInto(operands);
// A cast failure on roots means top-2 did not hold the ObjectArrayList that cases 9 and 10
// produce.
EvalResult l = BinaryOp.create(19, operands, t);

                return new ParseNode(3, l);
}
			case 7:
{
Object funcctx_0 = null;
// Six-symbol rule: values are read at top-5, top-2 and top-0, and the symbols between them are not
// read. The OpNode keeps its three operands in that order, with the starting NodeSeq first.
NodeSeq start=(NodeSeq)((ParseNode)stack.get(top-5)).value;
                    Object n0=((ParseNode)stack.get(top-2)).value;
                    Object n1=((ParseNode)stack.get(top-0)).value;
                    OpNode op = new OpNode(15, new Object[] {start, n0, n1});
                    return new ParseNode(3, op);
}
			case 8:
{
Object funcctx_0 = null;
// Chain rule: the operand passes through as symbol 3 unchanged.
Object l=((ParseNode)stack.get(top-0)).value;

                return new ParseNode(3, l);
}
			case 9:
{
Object funcctx_0 = null;
// Starts the pair list: top-2 holds a NameHolder and top-0 its bound expression. Each pair becomes
// BinaryOp(71, name, expr).
NameHolder op=(NameHolder)((ParseNode)stack.get(top-2)).value;
                     Object l=((ParseNode)stack.get(top-0)).value;
                     ObjectArrayList root = new ObjectArrayList();
                     root.add(new BinaryOp(71, op, l));
                     return new ParseNode(4, root);
}
			case 10:
{
Object funcctx_0 = null;
// The list built by case 9 is mutated in place and returned, so each further item extends the same
// ObjectArrayList. The order of items follows the input order.
ObjectArrayList roots=(ObjectArrayList)((ParseNode)stack.get(top-4)).value;
                       // Five-symbol rule: top-4 is the list so far, top-2 the next NameHolder and
                       // top-0 its expression. top-3 and top-1 are not read.
                       NameHolder op=(NameHolder)((ParseNode)stack.get(top-2)).value;
                        Object l=((ParseNode)stack.get(top-0)).value;
                        roots.add(new BinaryOp(71, op, l));
                      return new ParseNode(4, roots);
}
			case 11:
{
Object funcctx_0 = null;
// Chain rule for symbol 5: a lone operand passes up unchanged, so only rules that actually contain
// the operator build a node.
Object m = ((ParseNode)stack.get(top-0)).value;

                return new ParseNode(5, m);
}
			case 12:
{
Object funcctx_0 = null;
// The binary rules here and in the levels below share one pattern: top-2 is the left operand,
// top-0 the right, and the code passed to BinaryOp.create selects the operator, 12 here.
EvalResult l = BinaryOp.create(12, ((ParseNode)stack.get(top-2)).value, ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(5, l);
}
			case 13:
{
Object funcctx_0 = null;
Object m = ((ParseNode)stack.get(top-0)).value;

                return new ParseNode(6, m);
}
			case 14:
{
Object funcctx_0 = null;
// Same pattern with code 11. Case 13 passes a lone operand up as symbol 6 with no wrapping.
EvalResult l = BinaryOp.create(11, ((ParseNode)stack.get(top-2)).value, ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(6, l);
}
			case 15:
{
Object funcctx_0 = null;
Object m = ((ParseNode)stack.get(top-0)).value;

                return new ParseNode(7, m);
}
			case 16:
{
Object funcctx_0 = null;
Object left = ((ParseNode)stack.get(top-2)).value;
                    // The middle value is itself a ParseNode, produced by one of cases 47 to 61,
                    // which store the whole operator token. Its extra field supplies the operator
                    // code: a token with extra e yields new BinaryOp(e, left, right).
                    ParseNode node = (ParseNode)((ParseNode)stack.get(top-1)).value;
                    Object right = ((ParseNode)stack.get(top-0)).value;
BinaryOp m = new BinaryOp(node.extra, left,right);

                return new ParseNode(7, m);
}
			case 17:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                   ParseNode node=(ParseNode)((ParseNode)stack.get(top-1)).value;
                   Object right = ((ParseNode)stack.get(top-0)).value;
// Builds the node the same way as case 16 for another rule of symbol 7. The operator code again
// comes from the wrapped token's extra field.
BinaryOp m = new BinaryOp(node.extra, left,right);

                return new ParseNode(7, m);
}
			case 18:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                   // The cast needs the middle value to be a ParseNode. Any other value there
                   // fails with ClassCastException before the node is built.
                   ParseNode node=(ParseNode)((ParseNode)stack.get(top-1)).value;
                   Object right = ((ParseNode)stack.get(top-0)).value;
BinaryOp m = new BinaryOp(node.extra, left,right);

                return new ParseNode(7, m);
}
			case 19:
{
Object funcctx_0 = null;
Object r=((ParseNode)stack.get(top-0)).value;

                return new ParseNode(8, r);
}
			case 20:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                   Object t=((ParseNode)stack.get(top-1)).value;
                   Object r=((ParseNode)stack.get(top-0)).value;
                   // Only the outer two values enter the node, under code 41. The result is stored
                   // as symbol 8.
                   BinaryOp l = new BinaryOp(41, left, r);
                   return new ParseNode(8, l);
}
			case 21:
{
Object funcctx_0 = null;
Object m = ((ParseNode)stack.get(top-0)).value;

                return new ParseNode(9, m);
}
			case 22:
{
Object funcctx_0 = null;
// Uses the BinaryOp.create factory, which returns an EvalResult, whereas case 23 constructs a
// BinaryOp directly with code 2. Both results are stored as symbol 9.
EvalResult l = BinaryOp.create(1, ((ParseNode)stack.get(top-2)).value, ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(9, l);
}
			case 23:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                    Object n=((ParseNode)stack.get(top-0)).value;
                    BinaryOp op = new BinaryOp(2, left, n);
                    return new ParseNode(9, op);
}
			case 24:
{
Object funcctx_0 = null;
Object m = ((ParseNode)stack.get(top-0)).value;

                return new ParseNode(13, m);
}
			case 25:
{
Object funcctx_0 = null;
// Symbol 13 has four operator rules. This one goes through the factory with code 3, and cases 26
// to 28 construct BinaryOp directly with codes 4, 5 and 6.
EvalResult m = BinaryOp.create(3, ((ParseNode)stack.get(top-2)).value, ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(13, m);
}
			case 26:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                         Object n=((ParseNode)stack.get(top-0)).value;
                         BinaryOp op = new BinaryOp(4, left, n);
                         return new ParseNode(13, op);
}
			case 27:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                         Object n=((ParseNode)stack.get(top-0)).value;
                         BinaryOp op = new BinaryOp(5, left, n);
                         return new ParseNode(13, op);
}
			case 28:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                         Object n=((ParseNode)stack.get(top-0)).value;
                         BinaryOp op = new BinaryOp(6, left, n);
                         return new ParseNode(13, op);
}
			case 29:
{
Object funcctx_0 = null;
Object m = ((ParseNode)stack.get(top-0)).value;

                return new ParseNode(14, m);
}
			case 30:
{
Object funcctx_0 = null;
// Cases 30 and 31 build the same node with code 21 for two different rules of symbol 14.
EvalResult l = BinaryOp.create(21, ((ParseNode)stack.get(top-2)).value, ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(14, l);
}
			case 31:
{
Object funcctx_0 = null;
EvalResult l = BinaryOp.create(21, ((ParseNode)stack.get(top-2)).value, ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(14, l);
}
			case 32:
{
Object funcctx_0 = null;
Object m = ((ParseNode)stack.get(top-0)).value;

                return new ParseNode(15, m);
}
			case 33:
{
Object funcctx_0 = null;
// Code 22 goes through the factory, while case 34 constructs BinaryOp directly with code 23, both
// as symbol 15.
EvalResult l = BinaryOp.create(22, ((ParseNode)stack.get(top-2)).value, ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(15, l);
}
			case 34:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                     Object n=((ParseNode)stack.get(top-0)).value;
                     BinaryOp op = new BinaryOp(23, left, n);
                    return new ParseNode(15, op);
}
			case 35:
{
Object funcctx_0 = null;
Object op = ((ParseNode)stack.get(top-0)).value;

                return new ParseNode(16, op);
}
			case 36:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                    Object n=((ParseNode)stack.get(top-0)).value;
                    // Code 42 combines the two operands of symbol 16. A lone operand passes
                    // through in case 35.
                    BinaryOp op = new BinaryOp(42, left, n);
                    return new ParseNode(16, op);
}
			case 37:
{
Object funcctx_0 = null;
Object op = ((ParseNode)stack.get(top-0)).value;

                return new ParseNode(17, op);
}
			case 38:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                      Object n=((ParseNode)stack.get(top-0)).value;
                      // Code 43 for symbol 17, with case 37 as the pass-through.
                      BinaryOp op = new BinaryOp(43, left, n);
                      return new ParseNode(17, op);
}
			case 39:
{
Object funcctx_0 = null;
Object m = ((ParseNode)stack.get(top-0)).value;

                return new ParseNode(18, m);
}
			case 40:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                     Object  node=((ParseNode)stack.get(top-0)).value;
// Code 44, stored as symbol 18.
BinaryOp l = new BinaryOp(44, left,node);

                return new ParseNode(18, l);
}
			case 41:
{
Object funcctx_0 = null;
Object resultNode=((ParseNode)stack.get(top-0)).value;

                return new ParseNode(20, resultNode);
}
			case 42:
{
Object funcctx_0 = null;
Object left=((ParseNode)stack.get(top-2)).value;
                     Object  node=((ParseNode)stack.get(top-0)).value;
// Uses code 44 like case 40, but yields symbol 20 rather than 18.
BinaryOp l = new BinaryOp(44, left,node);

                return new ParseNode(20, l);
}
			case 43:
{
Object funcctx_0 = null;
Object resultNode=((ParseNode)stack.get(top-0)).value;

                return new ParseNode(21, resultNode);
}
			case 44:
{
Object funcctx_0 = null;
// Term.wrap(2, value) tags the operand. Cases 43 and 45 pass their value through untagged for the
// same symbol 21.
Object resultNode=Term.wrap(2,((ParseNode)stack.get(top-0)).value);

                return new ParseNode(21, resultNode);
}
			case 45:
{
Object funcctx_0 = null;
Object r=((ParseNode)stack.get(top-0)).value;

                return new ParseNode(21, r);
}
			case 46:
{
Object funcctx_0 = null;
Object r=((ParseNode)stack.get(top-0)).value;
                   return new ParseNode(22, r);
}
			case 47:
{
Object funcctx_0 = null;
// Cases 47 to 61 keep the whole token ParseNode as the value, not just its value field. This lets
// its extra code survive until cases 16 to 18 read it back through node.extra.
ParseNode resultNode=(ParseNode)stack.get(top-0);
                  return new ParseNode(11, resultNode);
}
			case 48:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(11, resultNode);
}
			case 49:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(11, resultNode);
}
			case 50:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(11, resultNode);
}
			case 51:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(11, resultNode);
}
			case 52:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(11, resultNode);
}
			case 53:
{
Object funcctx_0 = null;
// Cases 53 to 58 wrap the token the same way, but produce symbol 10.
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(10, resultNode);
}
			case 54:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(10, resultNode);
}
			case 55:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(10, resultNode);
}
			case 56:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(10, resultNode);
}
			case 57:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(10, resultNode);
}
			case 58:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(10, resultNode);
}
			case 59:
{
Object funcctx_0 = null;
// Cases 59 to 61 wrap the token the same way, producing symbol 12.
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(12, resultNode);
}
			case 60:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(12, resultNode);
}
			case 61:
{
Object funcctx_0 = null;
ParseNode resultNode=(ParseNode)stack.get(top-0);

                return new ParseNode(12, resultNode);
}
			case 62:
{
Object funcctx_0 = null;
// With no child to read, case 62 wraps null under code 31. Case 63 wraps the child under the same
// code, and case 64 uses code 32.
Object node = Term.wrap(31, null);

                return new ParseNode(23, node);
}
			case 63:
{
Object funcctx_0 = null;
Object node = Term.wrap(31, ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(23, node);
}
			case 64:
{
Object funcctx_0 = null;
Object node = Term.wrap(32, ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(23, node);
}
			case 65:
{
Object funcctx_0 = null;
Object stepNode=((ParseNode)stack.get(top-0)).value;
                      return new ParseNode(23, stepNode);
}
			case 66:
{
Object funcctx_0 = null;
Object r=((ParseNode)stack.get(top-0)).value;
                             return new ParseNode(24, r);
}
			case 67:
{
Object funcctx_0 = null;
// ObjectList.combine joins the value so far (top-2) with the next step (top-0). It uses the same
// codes, 31 here and 32 in case 68, that cases 63 and 64 use as Term tags.
Object r=ObjectList.combine(((ParseNode)stack.get(top-2)).value, 31,
        ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(24, r);
}
			case 68:
{
Object funcctx_0 = null;
Object r=ObjectList.combine(((ParseNode)stack.get(top-2)).value, 32,
        ((ParseNode)stack.get(top-0)).value);

                return new ParseNode(24, r);
}
			case 69:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(25, o);
}
			case 70:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(25, o);
}
			case 71:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(26, o);
}
			case 72:
{
Object funcctx_0 = null;
// Four-symbol rule: top-3 is the base value and top-1 must be a NodeSeq of conditions. top-2 and
// top-0 are not read, and a non-NodeSeq at top-1 fails the cast.
Conditions o = Conditions.of(((ParseNode)stack.get(top-3)).value,(NodeSeq)((ParseNode)stack.get(top-1)).value);

               return new ParseNode(26, o);
}
			case 73:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(27, o);
}
			case 74:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(27, o);
}
			case 75:
{
Object funcctx_0 = null;
// top-1 is a token whose extra code becomes the Term tag, and top-0 supplies the wrapped value.
// The token's own value is not used.
ParseNode axisNode=(ParseNode)stack.get(top-1);
                     Object obj = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(28, Term.wrap(axisNode.extra, obj));
}
			case 76:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(28, o);
}
			case 77:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(29, o);
}
			case 78:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               // Wraps the child under code 76, while case 77 passes it through untagged as symbol
               // 29.
               return new ParseNode(29, Term.wrap(76, o));
}
			case 79:
{
Object funcctx_0 = null;
ParseNode axisNode=(ParseNode)stack.get(top-1);
                     Object obj = ((ParseNode)stack.get(top-0)).value;

               // Same construction as case 75, but produces symbol 30.
               return new ParseNode(30, Term.wrap(axisNode.extra, obj));
}
			case 80:
{
Object funcctx_0 = null;
// Reads no child and wraps null under code 96.
Object o = Term.wrap(96, null);

               return new ParseNode(30, o);
}
			case 81:
{
Object funcctx_0 = null;
Object r=((ParseNode)stack.get(top-0)).value;
                    return new ParseNode(31, r);
}
			case 82:
{
Object funcctx_0 = null;
Object r=((ParseNode)stack.get(top-0)).value;
                  return new ParseNode(31, r);
}
			case 83:
{
Object funcctx_0 = null;
// A bare local name string becomes a QName here, while case 84 passes through a value that is
// already a name.
String local=(String)((ParseNode)stack.get(top-0)).value;
QualifiedName qname = new QName(local);
                  return new ParseNode(33, qname);
}
			case 84:
{
Object funcctx_0 = null;
Object qname=((ParseNode)stack.get(top-0)).value;
                  return new ParseNode(33, qname);
}
			case 85:
{
Object funcctx_0 = null;
// Code 101 carries no payload. Cases 86 and 87 wrap the token's string under codes 102 and 103.
Object o = Term.wrap(101, null);

               return new ParseNode(34, o);
}
			case 86:
{
Object funcctx_0 = null;
Object o = Term.wrap(102, (String)((ParseNode)stack.get(top-0)).value);

               return new ParseNode(34, o);
}
			case 87:
{
Object funcctx_0 = null;
Object o = Term.wrap(103, (String)((ParseNode)stack.get(top-0)).value);

               return new ParseNode(34, o);
}
			case 88:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(35, o);
}
			case 89:
{
Object funcctx_0 = null;
// Same construction as case 72, with the base at top-3 and the NodeSeq at top-1, but produces
// symbol 35.
Conditions o = Conditions.of(((ParseNode)stack.get(top-3)).value,(NodeSeq)((ParseNode)stack.get(top-1)).value);

               return new ParseNode(35, o);
}
			case 90:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(36, o);
}
			case 91:
{
Object funcctx_0 = null;
// unsupportedVariable always throws, so this rule aborts the parse with a QueryException and the
// return below is never reached.
Object o = unsupportedVariable((NameHolder)((ParseNode)stack.get(top-0)).value);

               return new ParseNode(36, o);
}
			case 92:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(36, o);
}
			case 93:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

              // The value read above is replaced, so the result is Term.wrap(97, null) whatever
              // the child holds.
              o = Term.wrap(97, null);
               return new ParseNode(36, o);
}
			case 94:
{
Object funcctx_0 = null;
// The function name is read at top-3 and the argument list at top-1. unsupportedFunction always
// throws, so no node is produced.
Object o = unsupportedFunction((String)((ParseNode)stack.get(top-3)).value,(ObjectArrayList)((ParseNode)stack.get(top-1)).value);

               return new ParseNode(36, o);
}
			case 95:
               // Builds symbol 39 without reading the stack, giving it a null value. Case 96 gives
               // a NodeSeq for the same symbol, so readers of symbol 39 may see either.
               return new ParseNode(39, null);
			case 96:
{
Object funcctx_0 = null;
NodeSeq o = (NodeSeq)((ParseNode)stack.get(top-0)).value;

               return new ParseNode(39, o);
}
			case 97:
{
Object funcctx_0 = null;
ParseNode m = (ParseNode)stack.get(top-0);

                // A literal token: its extra code becomes the Term tag and its value the payload.
                return new ParseNode(37, Term.wrap(m.extra, m.value));
}
			case 98:
{
Object funcctx_0 = null;
// The payload must be a Number, or the cast fails. Case 99 uses code 323 the same way, and case
// 100 wraps a String under 325.
Object m = Term.wrap(324, (Number)((ParseNode)stack.get(top-0)).value);

                return new ParseNode(37, m);
}
			case 99:
{
Object funcctx_0 = null;
Object m = Term.wrap(323, (Number)((ParseNode)stack.get(top-0)).value);

                return new ParseNode(37, m);
}
			case 100:
{
Object funcctx_0 = null;
Object m = Term.wrap(325, (String)((ParseNode)stack.get(top-0)).value);

                return new ParseNode(37, m);
}
			case 101:
{
Object funcctx_0 = null;
// Code 331 with no payload. Case 102 instead passes up the NodeSeq found at top-1.
Object o = Term.wrap(331, null);

               return new ParseNode(38, o);
}
			case 102:
{
Object funcctx_0 = null;
NodeSeq o = (NodeSeq)((ParseNode)stack.get(top-1)).value;

               return new ParseNode(38, o);
}
			case 103:
{
Object funcctx_0 = null;
// A plain string passes through as symbol 19. Case 104 reads the string at top-1 instead and wraps
// it under code 111.
String r=(String)((ParseNode)stack.get(top-0)).value;
                   return new ParseNode(19, r);
}
			case 104:
{
Object funcctx_0 = null;
Object num=Term.wrap(111, (String)((ParseNode)stack.get(top-1)).value);
                   return new ParseNode(19, num);
}
			case 105:
{
Object funcctx_0 = null;
// Code 219 with no payload, stored as symbol 40.
Object o = Term.wrap(219, null);
               return new ParseNode(40, o);
}
			case 106:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;

               return new ParseNode(40, o);
}
			case 107:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-1)).value;
                  // The tag comes from the token at top-0 and the payload from top-1, so the last
                  // symbol determines how the value before it is tagged.
                  o = Term.wrap(((ParseNode)stack.get(top-0)).extra, o);
               return new ParseNode(40, o);
}
			case 108:
{
Object funcctx_0 = null;
Object o = ((ParseNode)stack.get(top-0)).value;
               return new ParseNode(41, o);
}
			case 109:
{
Object funcctx_0 = null;
// Code 269 with no payload, while case 110 turns the name string into a QName with type 2.
Object o = Term.wrap(269, null);
               return new ParseNode(41, o);
}
			case 110:
{
Object funcctx_0 = null;
QualifiedName node=createOperand((String)((ParseNode)stack.get(top-0)).value, 2);
               return new ParseNode(41, node);
}
			case 111:
{
Object funcctx_0 = null;
// The payload is read at top-1, one symbol before the rule's end, and wrapped under code 225.
Object o = Term.wrap(225, ((ParseNode)stack.get(top-1)).value);

               return new ParseNode(32, o);
}
			case 112:
{
Object funcctx_0 = null;
Object o = Term.wrap(201, ((ParseNode)stack.get(top-1)).value);

               return new ParseNode(32, o);
}
			case 113:
{
Object funcctx_0 = null;
// Code 201 with a null payload, whereas case 112 wraps the value at top-1 under the same code.
Object o = Term.wrap(201, null);

               return new ParseNode(32, o);
}
			case 114:
{
Object funcctx_0 = null;
Object r=((ParseNode)stack.get(top-0)).value;

                  return new ParseNode(32, r);
}
			case 115:
{
Object funcctx_0 = null;
Object o =  Term.wrap(229, null);
                 return new ParseNode(32, o);
}
			case 116:
{
Object funcctx_0 = null;
// The name at top-1 becomes a QName with type 0 and is wrapped under code 202.
Object o = Term.wrap(202,
        createOperand((String)((ParseNode)stack.get(top-1)).value, 0));

               return new ParseNode(32, o);
}
			case 117:
{
Object funcctx_0 = null;
Object o =  Term.wrap(229, null);
                 return new ParseNode(32, o);
}
			case 118:
{
Object funcctx_0 = null;
String localportName=(String)((ParseNode)stack.get(top-3)).value;
  String methodName=(String)((ParseNode)stack.get(top-1)).value;
  // Two names read two symbols apart combine into one node with code 202. The first gets type 0
  // and the second type 3, the same pairing that case 131 uses under code 234.
  EvalResult o = BinaryOp.create(202,
          createOperand(localportName,0),
          createOperand(methodName,3));

               return new ParseNode(32, o);
}
			case 119:
{
Object funcctx_0 = null;
// The name at top-1 gets type 3 and is wrapped under code 229, the code that cases 115 and 117 use
// without a payload.
Object r = Term.wrap(229, createOperand((String)((ParseNode)stack.get(top-1)).value, 3));
               return new ParseNode(32, r);
}
			case 120:
{
Object funcctx_0 = null;
Object r=((ParseNode)stack.get(top-0)).value;

                return new ParseNode(32, r);
}
			case 121:
{
Object funcctx_0 = null;
Object o = Term.wrap(231,
        createOperand((String)((ParseNode)stack.get(top-1)).value, 0));

               return new ParseNode(32, o);
}
			case 122:
{
Object funcctx_0 = null;
// Code 379 with no payload. Cases 123 and 124 wrap the string at top-1 under code 228.
Object o =  Term.wrap(379, null);
                 return new ParseNode(32, o);
}
			case 123:
{
Object funcctx_0 = null;
Object o = Term.wrap(228,
        (String)((ParseNode)stack.get(top-1)).value);

               return new ParseNode(32, o);
}
			case 124:
{
Object funcctx_0 = null;
Object o = Term.wrap(228,
        (String)((ParseNode)stack.get(top-1)).value);

               return new ParseNode(32, o);
}
			case 125:
{
Object funcctx_0 = null;
Object o =  Term.wrap(227, null);
                 return new ParseNode(32, o);
}
			case 126:
{
Object funcctx_0 = null;
Object o =  Term.wrap(226, null);
                 return new ParseNode(32, o);
}
			case 127:
{
Object funcctx_0 = null;
Object o =  Term.wrap(224, null);
                 return new ParseNode(32, o);
}
			case 128:
{
Object funcctx_0 = null;
// Code 233 with no payload, as in case 130. Case 129 wraps a type-0 name under code 234.
Object o = Term.wrap(233, null);
               return new ParseNode(42, o);
}
			case 129:
{
Object funcctx_0 = null;
Object o = Term.wrap(234, createOperand((String)((ParseNode)stack.get(top-1)).value, 0));

               return new ParseNode(42, o);
}
			case 130:
{
Object funcctx_0 = null;
Object o = Term.wrap(233, null);
               return new ParseNode(42, o);
}
			case 131:
{
Object funcctx_0 = null;
String node=(String)((ParseNode)stack.get(top-3)).value;
         String funcName=(String)((ParseNode)stack.get(top-1)).value;
         // Names read at top-3 and top-1 become type-0 and type-3 QNames and are combined under
         // code 234.
         EvalResult o = BinaryOp.create(234, createOperand(node, 0), createOperand(funcName, 3));

               return new ParseNode(42, o);
}
			case 132:
{
Object funcctx_0 = null;
Object o = Term.wrap(233, createOperand((String)((ParseNode)stack.get(top-1)).value, 3));

               return new ParseNode(42, o);
}
			case 133:
{
Object funcctx_0 = null;
String node=(String)((ParseNode)stack.get(top-4)).value;
         String funcName=(String)((ParseNode)stack.get(top-2)).value;
         QualifiedName na1 = createOperand(node, 2);
         QualifiedName na2 = createOperand(funcName, 3);
         // Unlike case 131, this builds an OpNode with a third operand, Boolean.TRUE. The names
         // are read at top-4 and top-2, and the first gets type 2 rather than 0.
         OpNode o = new OpNode(234, new Object[] {na1, na2, Boolean.TRUE});

               return new ParseNode(42, o);
}
			case 134:
{
Object funcctx_0 = null;
// The name is read at top-2, made a type-3 QName, and paired with Boolean.TRUE under code 233.
EvalResult o = BinaryOp.create(233, createOperand((String)((ParseNode)stack.get(top-2)).value, 3), Boolean.TRUE);

               return new ParseNode(42, o);
}
			case 135:
{
Object funcctx_0 = null;
// The name at top-1 becomes a type-0 QName wrapped under code 235, the only rule producing symbol
// 43.
Object o = Term.wrap(235, createOperand((String)((ParseNode)stack.get(top-1)).value, 0));

                return new ParseNode(43, o);
}
			default:
                // Reached only when actionId has no case in this switch.
                throw new QueryException("Invalid action number found in internal parse table");
        }
    }
}
