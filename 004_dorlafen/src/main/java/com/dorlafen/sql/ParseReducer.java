/*
 * Turns each reduction of a SQL grammar into the value of the reduced symbol. reduce picks a
 * handler by blocks of thirty production numbers. Each handler reads right-hand-side values from
 * the ParseStack at top - k, where top - 0 is the last symbol, and returns a new ParseAction whose
 * first argument is shared by alternatives of one construct, such as 3 for each statement form
 * 6–44. Case 394 raises parser.stackIndex when a sub-query opens. Case 395 lowers it again and
 * stores the finished SubQuery and ResultHolder in the outer level of originStack and batchStack,
 * whose lists statement rules such as 3, 65 and 74 then attach.
 */
package com.dorlafen.sql;

import com.dorlafen.expr.Constant;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.expr.FunctionNode;
import com.dorlafen.expr.Literal;
import com.dorlafen.expr.OperatorExpr;
import com.dorlafen.expr.TypeChecker;
import com.dorlafen.global.AlterSpec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ParseStack;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;
import com.dorlafen.parser.ParseAction;
import com.dorlafen.parser.ParserContext;
import com.dorlafen.util.text.EscapeUtils;

import java.sql.SQLException;

/**
 * Semantic actions run when the SQL grammar reduces a production.
 * {@link #reduce} routes each production number to the handler for its
 * block of thirty productions.
 */
class ParseReducer {

    /** Parser whose state (SQL text, sub-query stacks, mode) the actions read and update. */
    ParserImpl parser;

    /**
     * Produces the aliased Constant for a select item. A Constant whose getSource() is null is
     * reused, so the caller's object is changed in place. A null input becomes a new Constant over
     * the text "null" with source "null" and value null. Anything else becomes a new Constant over
     * its toString() text that keeps the original object as source. Example: Integer 7 with alias
     * "n" gives Constant("7") with source 7 and alias "n".
     */
    private static final Constant wrapValue(Object source, String alias) {
        Constant result = null;
        if (source instanceof Constant
            && ((Constant) source).getSource() == null) {
            result = (Constant) source;
        } else {
            if (source == null) {
                result = new Constant("null");
                result.setSource("null");
                result.setValue(null);
            } else {
                result = new Constant(source.toString());
                result.setSource(source);
            }
        }
        // Reached on all three branches, so the reused Constant also takes the alias that cases
        // 164 and 165 pass in.
        result.setAlias(alias);
        return result;
    }

    /**
     * Runs the condition through ExprFactory.createNamed with the parser mode and offset, then
     * accepts it only if TypeChecker reports one of the two codes below; the caller keeps the
     * named form, not the raw input. Any other code raises SQLException with vendor code 270336
     * and a message quoting the original expression. Cases 202, 230 and 242 use it, while their
     * empty alternatives 201, 229 and 241 return null without a check.
     */
    private static final Object checkBooleanExpr(Object expr, int mode, String offset) throws SQLException {
        Object named = ExprFactory.createNamed(expr, mode, offset);
        int type = TypeChecker.typeOf(named);
        switch (type) {
        case -7:
        // The same code makes cases 133 and 134 reject a column type, yet here it lets the
        // expression through.
        case -80298029:
            break;
        default:
            throw SQLState.SQLException("Syntax Error: Can't confirm "
                + "whether " + expr + " is a boolean expression."
                , 270336);
        }
        return named;
    }

    /**
     * Only AbstractPivot and QualifiedName targets take the alias. Any other object is left
     * unchanged and no error is raised, so an alias given for such a target is dropped here.
     */
    private static final void applyAlias(Object target, String alias) throws SQLException {
        if (target instanceof AbstractPivot) {
            ((AbstractPivot) target).setAlias(alias);
        } else if (target instanceof QualifiedName) {
            ((QualifiedName) target).setAlias(alias);
        }
    }

    /**
     * Both operands pass through unwrapSingle first, so a one-element array such as the one case
     * 266 builds reaches ExprFactory.createOperator as its single element, while longer arrays
     * stay arrays. The parser's current mode and offset go along with the operator code. Most
     * fixed-code operator rules in 276–289, 338 and 422–434 come through here; 283 builds its
     * FunctionNode directly instead.
     */
    private Object buildBinaryExpr(int code, Object left, Object right) throws SQLException {
        return ExprFactory.createOperator(code,
            unwrapSingle(left),
            unwrapSingle(right),
            parser.getMode(), parser.getOffset());
    }

    /**
     * Returns the only element of an Object[] of length one and any other value unchanged.
     * Examples: {x} gives x and {null} gives null; {x, y} and an empty array stay arrays; a String
     * comes back as is. The IN rules rely on this to tell one operand from a row of several.
     */
    private static final Object unwrapSingle(Object arg) {
        if (arg instanceof Object[]) {
            Object[] args = (Object[]) arg;
            if (args.length == 1) {
                arg = args[0];
            }
        }
        return arg;
    }

    /** Routes a production reduction to the appropriate sub-method. */
    public final ParseAction reduce(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        // Integer division maps each block of thirty production numbers to one handler: 0–29 go to
        // reduceBasic, 30–59 to reduceStatementCore, and so on up to 450–479 for
        // reduceFunctionCalls. Example: 295 / 30 = 9, so production 295 lands in
        // reduceComparisons. Division truncates toward zero, so -1 to -29 also give block 0.
        switch (grammarIdx / 30) {
            case 1:
                return reduceStatementCore(grammarIdx, ctx, stack, top);
            case 2:
                return reduceClauses(grammarIdx, ctx, stack, top);
            case 3:
                return reduceSequenceOptions(grammarIdx, ctx, stack, top);
            case 4:
                return reduceColumnDefs(grammarIdx, ctx, stack, top);
            case 5:
                return reduceTerms(grammarIdx, ctx, stack, top);
            case 6:
                return reduceTableRefs(grammarIdx, ctx, stack, top);
            case 7:
                return reduceLiterals(grammarIdx, ctx, stack, top);
            case 8:
                return reduceOperators(grammarIdx, ctx, stack, top);
            case 9:
                return reduceComparisons(grammarIdx, ctx, stack, top);
            case 10:
                return reduceFunctionArgs(grammarIdx, ctx, stack, top);
            case 11:
                return reduceLikeEscape(grammarIdx, ctx, stack, top);
            case 12:
                return reduceIndexAndView(grammarIdx, ctx, stack, top);
            case 13:
                return reduceInsertAndUpdate(grammarIdx, ctx, stack, top);
            case 14:
                return reduceSearchExprs(grammarIdx, ctx, stack, top);
            case 15:
                return reduceFunctionCalls(grammarIdx, ctx, stack, top);
            // Numbers from 480 up, and negatives from -30 down, match no case and join block 0
            // here. reduceBasic's default then throws the invalid-action exception, as each
            // handler's own default does for unused numbers inside its block, such as 465–479.
            case 0:
            default:
                return reduceBasic(grammarIdx, ctx, stack, top);
        }
    }

    /**
     * Productions 0–29: the catalog that collects statements (0–3), an optional value that is null
     * when absent (4–5), and the first statement forms, each returning its node under 3. Most
     * forms only pass the node on with a cast. Cases 6, 7, 10 and 11 first give it the list
     * reduced before it through setItems, and the two-symbol forms build BinaryExpr or ObjectValue
     * nodes that differ only in their kind number.
     */
    private ParseAction reduceBasic(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 0: {
                Object resultValue = null;
                // The catalog sits one below the top; the last symbol is not read. ctx.reset()
                // runs before the catalog is returned, so the parser context is cleared by the
                // time the finished catalog leaves this rule.
                ParsedCatalog catalog = (ParsedCatalog) ((ParseAction) stack.at(top - 1)).value;
                ctx.reset();
                return new ParseAction(0, catalog);
            }
            case 1: {
                Object resultValue = null;
                DdlStatement statement = (DdlStatement) ((ParseAction) stack.at(top - 0)).value;
                // The first statement starts the catalog, named from parser.defaultCatalog. Case 2
                // appends each later statement to the same object, so statements stay in source
                // order. Example: three statements give one case-1 reduction and two case-2
                // reductions, ending with one catalog whose list holds all three in order.
                ParsedCatalog catalog = new ParsedCatalog();
                catalog.name = parser.defaultCatalog;
                catalog.statements.add(statement);
                return new ParseAction(1, catalog);
            }
            case 2: {
                Object resultValue = null;
                ParsedCatalog catalog = (ParsedCatalog) ((ParseAction) stack.at(top - 1)).value;
                DdlStatement statement = (DdlStatement) ((ParseAction) stack.at(top - 0)).value;
                catalog.statements.add(statement);
                return new ParseAction(1, catalog);
            }
            case 3: {
                Object resultValue = null;
                // Reads three symbols: an owner value, the statement, and a last symbol whose
                // value becomes schemaName and whose startPos and endPos select the statement's
                // text for objectName.
                Object owner = ((ParseAction) stack.at(top - 2)).value;
                DdlStatement statement = (DdlStatement) ((ParseAction) stack.at(top - 1)).value;
                ParseAction action = (ParseAction) stack.at(top - 0);
                statement.owner = owner;
                statement.schemaName = (String) action.value;
                // The text is taken only when endPos is positive and differs from startPos, and
                // the start steps back one character unless startPos is 0. Example: startPos 12
                // and endPos 40 give sqlText.substring(11, 40); startPos 0 and endPos 40 give
                // substring(0, 40). When the test fails, the whole SQL text with ";" appended is
                // used instead.
                if (action.endPos > 0L && action.startPos != action.endPos) {
                    statement.objectName = parser.sqlText.substring((int) (action.startPos > 0L
                        ? action.startPos - 1L : action.startPos), (int) action.endPos);
                } else {
                    statement.objectName = parser.sqlText + ";";
                }
                // Sub-query lists are attached only when originStack holds exactly stackIndex + 1
                // levels, the same test cases 65 and 74 use. Example: if no level existed before
                // one top-level sub-query, case 395 pads one level and leaves stackIndex at 0, so
                // 1 == 0 + 1 and that level's lists go to SubQuery.of and ResultHolder.of. With no
                // level yet the test fails and children and parameters are not set here.
                if (parser.originStack.size() == parser.stackIndex + 1) {
                    statement.children = SubQuery.of((ObjectArrayList) parser.originStack.get(parser.stackIndex));
                    statement.parameters = ResultHolder.of((ObjectArrayList) parser.batchStack.get(parser.stackIndex));
                }
                return new ParseAction(2, statement);
            }
            // Empty alternative of the optional leading value. Case 5 gives the same symbol 137
            // the reduced value, so an absent value reads as null.
            case 4:
                return new ParseAction(137, null);
            case 5: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(137, value);
            }
            // The list reduced before the statement is given to it through setItems, and the
            // statement itself becomes the result. Cases 7, 10, 11 and 39 follow the same pattern
            // for insert, update, ValueNode and CreateViewStatement nodes.
            case 6: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                SelectStatement stat = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                stat.setItems(list);
                return new ParseAction(3, stat);
            }
            case 7: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                InsertStatementNode stat = (InsertStatementNode) ((ParseAction) stack.at(top - 0)).value;
                stat.setItems(list);
                return new ParseAction(3, stat);
            }
            case 8: {
                Object resultValue = null;
                // Pass-through forms such as this one only cast the node before returning it under
                // 3. The cast makes a value of any other class fail with ClassCastException rather
                // than enter the statement symbol with the wrong type.
                CreateTableCommand def = (CreateTableCommand) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, def);
            }
            case 9: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                // Builds a BinaryExpr with kind 27 from the flag at top - 1, which may be null,
                // and the name at top - 0. Cases 17, 18, 19, 20, 22, 23, 27 and 40 repeat this
                // shape with kinds 23, 20, 22, 18, 21, 19, 26 and 25, so the kind is the only
                // thing that tells these statements apart.
                BinaryExpr left = new BinaryExpr(27, not, target);
                return new ParseAction(3, left);
            }
            case 10: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                UpdateStatement stat = (UpdateStatement) ((ParseAction) stack.at(top - 0)).value;
                stat.setItems(list);
                return new ParseAction(3, stat);
            }
            case 11: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                ValueNode clause = (ValueNode) ((ParseAction) stack.at(top - 0)).value;
                clause.setItems(list);
                return new ParseAction(3, clause);
            }
            case 12: {
                Object resultValue = null;
                IndexStatement index = (IndexStatement) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, index);
            }
            case 13: {
                Object resultValue = null;
                JoinExpr expr = (JoinExpr) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, expr);
            }
            case 14: {
                Object resultValue = null;
                ReindexStatement clause = (ReindexStatement) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, clause);
            }
            case 15: {
                Object resultValue = null;
                BooleanValueType stat = (BooleanValueType) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, stat);
            }
            case 16: {
                Object resultValue = null;
                SqlHolder stat = (SqlHolder) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, stat);
            }
            case 17: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                BinaryExpr left = new BinaryExpr(23, not, target);
                return new ParseAction(3, left);
            }
            case 18: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                BinaryExpr left = new BinaryExpr(20, not, target);
                return new ParseAction(3, left);
            }
            case 19: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                BinaryExpr left = new BinaryExpr(22, not, target);
                return new ParseAction(3, left);
            }
            case 20: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                BinaryExpr left = new BinaryExpr(18, not, target);
                return new ParseAction(3, left);
            }
            case 21: {
                Object resultValue = null;
                AlterTableStatement constr = (AlterTableStatement) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, constr);
            }
            case 22: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                BinaryExpr left = new BinaryExpr(21, not, target);
                return new ParseAction(3, left);
            }
            case 23: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                BinaryExpr left = new BinaryExpr(19, not, target);
                return new ParseAction(3, left);
            }
            case 24: {
                Object resultValue = null;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                // Unlike the BinaryExpr forms, cases 24 and 25 read no flag: the name alone goes
                // into an ObjectValue of kind 16 or 17.
                ObjectValue un = new ObjectValue(16, target);
                return new ParseAction(3, un);
            }
            case 25: {
                Object resultValue = null;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                ObjectValue un = new ObjectValue(17, target);
                return new ParseAction(3, un);
            }
            case 26: {
                Object resultValue = null;
                SequenceDefinition stat = (SequenceDefinition) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, stat);
            }
            case 27: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                BinaryExpr left = new BinaryExpr(26, not, target);
                return new ParseAction(3, left);
            }
            case 28: {
                Object resultValue = null;
                AlterSequence stat = (AlterSequence) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, stat);
            }
            case 29: {
                Object resultValue = null;
                DropStatement stat = (DropStatement) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, stat);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 30–59: the rest of the statement forms (30–44), then the pieces of update-style
     * statements. These are value assignments, ranges, and the column keys that cases 58–60 build
     * and case 57 rewrites when they carry a path or subscript operator.
     */
    private ParseAction reduceStatementCore(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 30: {
                Object resultValue = null;
                TokenNode def = (TokenNode) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, def);
            }
            case 31: {
                Object resultValue = null;
                NullType spec = (NullType) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, spec);
            }
            case 32: {
                Object resultValue = null;
                NamedValue expr = (NamedValue) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, expr);
            }
            case 33: {
                Object resultValue = null;
                String type = (String) ((ParseAction) stack.at(top - 0)).value;
                // Cases 33 and 34 wrap the same kind of String in a NamedValue and differ only in
                // the kind, 154 or 155.
                NamedValue tv = new NamedValue(154, type);
                return new ParseAction(3, tv);
            }
            case 34: {
                Object resultValue = null;
                String type = (String) ((ParseAction) stack.at(top - 0)).value;
                NamedValue tv = new NamedValue(155, type);
                return new ParseAction(3, tv);
            }
            case 35: {
                Object resultValue = null;
                ExprList list = (ExprList) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, list);
            }
            case 36: {
                Object resultValue = null;
                ParameterDescriptor call = (ParameterDescriptor) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, call);
            }
            case 37: {
                Object resultValue = null;
                VariableAssignment def = (VariableAssignment) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, def);
            }
            case 38: {
                Object resultValue = null;
                DdlStatement expr = (DdlStatement) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(3, expr);
            }
            case 39: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                CreateViewStatement delete = (CreateViewStatement) ((ParseAction) stack.at(top - 0)).value;
                delete.setItems(list);
                return new ParseAction(3, delete);
            }
            case 40: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                BinaryExpr left = new BinaryExpr(25, not, target);
                return new ParseAction(3, left);
            }
            case 41: {
                Object resultValue = null;
                // Four-symbol form: flag at top - 3, first name at top - 2, second name at top -
                // 0; the symbol at top - 1 is not read. Cases 42, 43 and 44 differ only in the
                // SourceDescriptor kind: 9, 12 and 11, against 10 here.
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 3)).value;
                QualifiedName condition = (QualifiedName) ((ParseAction) stack.at(top - 2)).value;
                QualifiedName other = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                SourceDescriptor expr = new SourceDescriptor(10, not, condition, other);
                return new ParseAction(3, expr);
            }
            case 42: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 3)).value;
                QualifiedName condition = (QualifiedName) ((ParseAction) stack.at(top - 2)).value;
                QualifiedName other = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                SourceDescriptor expr = new SourceDescriptor(9, not, condition, other);
                return new ParseAction(3, expr);
            }
            case 43: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 3)).value;
                QualifiedName condition = (QualifiedName) ((ParseAction) stack.at(top - 2)).value;
                QualifiedName other = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                SourceDescriptor expr = new SourceDescriptor(12, not, condition, other);
                return new ParseAction(3, expr);
            }
            case 44: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 3)).value;
                QualifiedName condition = (QualifiedName) ((ParseAction) stack.at(top - 2)).value;
                QualifiedName other = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                SourceDescriptor expr = new SourceDescriptor(11, not, condition, other);
                return new ParseAction(3, expr);
            }
            case 45: {
                Object resultValue = null;
                // A fresh empty ExprList is made on each reduction, so no two statements share one
                // list object.
                ExprList list = new ExprList();
                return new ParseAction(9, list);
            }
            case 46: {
                Object resultValue = null;
                QualifiedName name = (QualifiedName) ((ParseAction) stack.at(top - 1)).value;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                // Pairs the name at top - 1 with the value at top - 0; the value is kept as
                // reduced, with no type check.
                ValueNode clause = new ValueNode(name, value);
                return new ParseAction(7, clause);
            }
            case 47: {
                Object resultValue = null;
                ObjectArrayList tables = (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value;
                ObjectArrayList columns = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                Object where = ((ParseAction) stack.at(top - 0)).value;
                // Tables come from top - 3, column assignments from top - 1 and the condition from
                // top - 0; the symbol at top - 2 is not read. The condition is passed on as is,
                // including null.
                UpdateStatement stat = new UpdateStatement(tables, columns, where);
                return new ParseAction(8, stat);
            }
            case 48: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 0)).value;
                VariableAssignment def = new VariableAssignment(list);
                return new ParseAction(27, def);
            }
            case 49: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                DataType column = (DataType) ((ParseAction) stack.at(top - 0)).value;
                // Combines the name list with a DataType. Case 50 builds the same node with an
                // unescaped string instead.
                ConstantValue expr = new ConstantValue(list, column);
                return new ParseAction(28, expr);
            }
            case 50: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                String value = (String) ((ParseAction) stack.at(top - 0)).value;
                // The string is unescaped before it is stored. The third argument of
                // EscapeUtils.unescape is true only when bit 8 of the parser mode is set: mode 9
                // (8 + 1) gives true, and mode 6 (4 + 2) gives false.
                ConstantValue expr = new ConstantValue(list, EscapeUtils.unescape(value, false,
                    (parser.getMode() & 8) != 0));
                return new ParseAction(28, expr);
            }
            case 51: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 4)).value;
                ObjectArrayList[] lists = (ObjectArrayList[]) ((ParseAction) stack.at(top - 1)).value;
                // Both range forms read the two-list array at top - 1, with the name three or four
                // places below it, so case 51 has one symbol more between them than case 52.
                // lists[0] and lists[1] go to the RangeExpr in that order; an array shorter than
                // two would throw ArrayIndexOutOfBoundsException.
                RangeExpr expr = new RangeExpr(name, lists[0], lists[1]);
                return new ParseAction(28, expr);
            }
            case 52: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 3)).value;
                ObjectArrayList[] lists = (ObjectArrayList[]) ((ParseAction) stack.at(top - 1)).value;
                RangeExpr expr = new RangeExpr(name, lists[0], lists[1]);
                return new ParseAction(28, expr);
            }
            case 53: {
                Object resultValue = null;
                Object[] element = (Object[]) ((ParseAction) stack.at(top - 0)).value;
                // Starts a list of Object[] entries. Case 54 appends to the same list and skips
                // the symbol at top - 1, so entries keep source order.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(element);
                return new ParseAction(55, list);
            }
            case 54: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object[] element = (Object[]) ((ParseAction) stack.at(top - 0)).value;
                list.add(element);
                return new ParseAction(55, list);
            }
            case 55: {
                Object resultValue = null;
                Object[] element = (Object[]) ((ParseAction) stack.at(top - 0)).value;
                // Splits a two-slot element: slot 0 goes into a new one-item list and slot 1 is
                // kept beside it, giving {list, value}. Example: {k, v} becomes {[k], v}. Case 56
                // builds the same pair shape from a ready list at top - 3 and a value at top - 0,
                // so both alternatives give consumers a list of keys plus one value.
                ObjectArrayList list = new ObjectArrayList(1);
                list.add(element[0]);
                Object[] pair = {list, element[1]};
                return new ParseAction(58, pair);
            }
            case 56: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                Object[] pair = {list, value};
                return new ParseAction(58, pair);
            }
            case 57: {
                Object resultValue = null;
                // Key and value of one assignment. When the key is an OperatorExpr of the kind
                // cases 59 and 60 build, the operator is moved into the value and the key shrinks
                // back to the column.
                Object key = ((ParseAction) stack.at(top - 2)).value;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                if (key instanceof OperatorExpr) {
                    OperatorExpr expr = (OperatorExpr) key;
                    // Codes 1101 and 1105 become FunctionNode 244 holding the column Constant, the
                    // path operand and the assigned value; 1101 wraps the operand text in braces,
                    // so right "a,b" becomes "{a,b}". Code 1201 becomes FunctionNode 246 holding
                    // the whole original key expression and the value. Each branch casts expr.left
                    // to Constant, the shape cases 59 and 60 build. Other codes leave key and
                    // value unchanged.
                    switch (expr.operator) {
                        case 1101:
                            value = new FunctionNode(244,
                                    new Object[]{expr.left, "{" + expr.right + "}", value});
                            key = ((Constant) expr.left).getInner();
                            break;
                        case 1105:
                            value = new FunctionNode(244, new Object[]{expr.left, expr.right, value});
                            key = ((Constant) expr.left).getInner();
                            break;
                        case 1201:
                            // Built before key is reassigned, so the FunctionNode receives the
                            // full subscript expression; swapping the two statements would give it
                            // only the column.
                            value = new FunctionNode(246, new Object[]{key, value});
                            key = ((Constant) expr.left).getInner();
                            break;
                        default:
                            break;
                    }
                }
                Object[] pair = {key, value};
                return new ParseAction(57, pair);
            }
            case 58: {
                Object resultValue = null;
                ColumnSource name = (ColumnSource) ((ParseAction) stack.at(top - 0)).value;
                // A plain column needs no rewrite. The ColumnSource is passed on under 59, the
                // same symbol the subscript and path forms produce.
                return new ParseAction(59, name);
            }
            case 59: {
                Object resultValue = null;
                Object name = ((ParseAction) stack.at(top - 3)).value;
                Number index = (Number) ((ParseAction) stack.at(top - 1)).value;
                Object key;
                Object[] array;
                // Chains subscripts on one column. If the name is already a 1201 expression,
                // ArrayUtils.append extends its index array and its Constant key is reused.
                // Otherwise the ColumnSource is wrapped in a new Constant and starts a one-index
                // array. Example: column c with indexes 1 then 2 yields OperatorExpr(1201,
                // Constant(c), {1}) and then OperatorExpr(1201, Constant(c), {1, 2}), a flat array
                // rather than nested expressions.
                if (name instanceof OperatorExpr && ((OperatorExpr) name).operator == 1201) {
                    OperatorExpr opExpr = (OperatorExpr) name;
                    key = opExpr.left;
                    array = ArrayUtils.append((Object[]) opExpr.right, index);
                } else {
                    key = new Constant((ColumnSource) name);
                    array = new Object[]{index};
                }
                OperatorExpr expr = new OperatorExpr(1201, key, array);
                return new ParseAction(59, expr);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 60–89: the path operator check for column keys, alias and element lists,
     * assembly of SELECT statements and their set-operation trees, insert targets and sources, and
     * CREATE and ALTER SEQUENCE with their option lists.
     */
    private ParseAction reduceClauses(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 60: {
                Object resultValue = null;
                ColumnSource name = (ColumnSource) ((ParseAction) stack.at(top - 2)).value;
                ParseAction action = (ParseAction) stack.at(top - 1);
                String data = (String) ((ParseAction) stack.at(top - 0)).value;
                OperatorExpr expr;
                // Only operator codes 1101 and 1105 are accepted; any other operator token raises
                // SQLException 270336 whose message names #>. Both accepted codes produce the same
                // shape, an OperatorExpr of the code, the column as a Constant and the String
                // operand, which case 57 later unpacks.
                if (action.code == 1101) {
                    expr = new OperatorExpr(action.code, new Constant(name), data);
                } else {
                    if (action.code != 1105) {
                        throw SQLState.SQLException("Syntax Error: Only #> can be used for set value for column in SQL.",
                                270336);
                    }
                    expr = new OperatorExpr(action.code, new Constant(name), data);
                }
                return new ParseAction(59, expr);
            }
            case 61: {
                Object resultValue = null;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                // Alias strings collect into one list, and case 62 appends each later alias while
                // skipping the symbol at top - 1. Cases 63 and 64 do the same for Object[] entries
                // under 54.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(alias);
                return new ParseAction(56, list);
            }
            case 62: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                list.add(alias);
                return new ParseAction(56, list);
            }
            case 63: {
                Object resultValue = null;
                Object[] element = (Object[]) ((ParseAction) stack.at(top - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(element);
                return new ParseAction(54, list);
            }
            case 64: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object[] element = (Object[]) ((ParseAction) stack.at(top - 0)).value;
                list.add(element);
                return new ParseAction(54, list);
            }
            case 65: {
                Object resultValue = null;
                // Finishes a SELECT: the list at top - 2 is stored in select.offset and the tail
                // array in select.values, overwriting what the node held.
                SelectStatement select = (SelectStatement) ((ParseAction) stack.at(top - 3)).value;
                ObjectArrayList selectList = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object[] tails = (Object[]) ((ParseAction) stack.at(top - 1)).value;
                Boolean lockMode = (Boolean) ((ParseAction) stack.at(top - 0)).value;
                select.offset = selectList;
                select.values = tails;
                // Any non-null lock value takes this branch, Boolean.FALSE included. It is refused
                // with SQLException 270336 when the statement has a joinClause or more than one
                // entry in buffer; otherwise type is set to 70. Example: buffer size 1 with no
                // join passes, and size 2 fails.
                if (lockMode != null) {
                    if (select.joinClause != null || select.buffer.size() > 1) {
                        throw SQLState.SQLException("Syntax Error: FOR UPDATE can only be used for one table.",
                                270336);
                    }
                    select.type = 70;
                }
                // Uses the same level test as case 3. Here, though, the existing children and
                // parameters go to SubQuery.merge and ResultHolder.merge together with the level's
                // lists, instead of being replaced through SubQuery.of and ResultHolder.of.
                if (parser.originStack.size() == parser.stackIndex + 1) {
                    select.children = SubQuery.merge(select.children,
                        (ObjectArrayList) parser.originStack.get(parser.stackIndex));
                    select.parameters = ResultHolder.merge(select.parameters,
                        (ObjectArrayList) parser.batchStack.get(parser.stackIndex));
                }
                return new ParseAction(12, select);
            }
            case 66: {
                Object resultValue = null;
                SelectStatement stat = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(13, stat);
            }
            case 67: {
                Object resultValue = null;
                UnionNode tree = (UnionNode) ((ParseAction) stack.at(top - 0)).value;
                // A set-operation tree on its own becomes a statement by being wrapped in a new
                // SelectStatement, so consumers under 13 see one type for both forms.
                SelectStatement select = new SelectStatement(tree);
                return new ParseAction(13, select);
            }
            case 68: {
                Object resultValue = null;
                SelectStatement left = (SelectStatement) ((ParseAction) stack.at(top - 2)).value;
                ParseAction parseAction = (ParseAction) stack.at(top - 1);
                SelectStatement right = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                // The operator is the middle token's code, not its value. Case 68 starts a tree
                // from two selects, and case 69 appends a further select to an existing tree in
                // place through append, so a left-to-right chain keeps growing one object. Cases
                // 70 and 72 wrap the earlier tree in a new UnionNode instead, and 71 grafts a
                // whole second tree onto the first with appendTree.
                UnionNode tree = new UnionNode(left, parseAction.code, right);
                return new ParseAction(14, tree);
            }
            case 69: {
                Object resultValue = null;
                UnionNode tree = (UnionNode) ((ParseAction) stack.at(top - 2)).value;
                ParseAction parseAction = (ParseAction) stack.at(top - 1);
                SelectStatement select = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                tree.append(parseAction.code, select);
                return new ParseAction(14, tree);
            }
            // The tree is at top - 3 and the operator token at top - 1; the symbol at top - 2
            // between them is not read.
            case 70: {
                Object resultValue = null;
                UnionNode left = (UnionNode) ((ParseAction) stack.at(top - 3)).value;
                ParseAction parseAction = (ParseAction) stack.at(top - 1);
                SelectStatement right = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                UnionNode tree = new UnionNode(left, parseAction.code, right);
                return new ParseAction(14, tree);
            }
            case 71: {
                Object resultValue = null;
                UnionNode left = (UnionNode) ((ParseAction) stack.at(top - 4)).value;
                ParseAction parseAction = (ParseAction) stack.at(top - 3);
                UnionNode right = (UnionNode) ((ParseAction) stack.at(top - 1)).value;
                left.appendTree(parseAction.code, right);
                return new ParseAction(14, left);
            }
            // Tree at top - 5, operator at top - 3 and second tree at top - 1; the symbols at the
            // other positions are not read.
            case 72: {
                Object resultValue = null;
                UnionNode left = (UnionNode) ((ParseAction) stack.at(top - 5)).value;
                ParseAction parseAction = (ParseAction) stack.at(top - 3);
                UnionNode right = (UnionNode) ((ParseAction) stack.at(top - 1)).value;
                UnionNode tree = new UnionNode(left, parseAction.code, right);
                return new ParseAction(14, tree);
            }
            case 73: {
                Object resultValue = null;
                SelectStatement select = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(11, select);
            }
            case 74: {
                Object resultValue = null;
                // Binds the statement at top - 7 to the six values above it except top - 6, which
                // is skipped, and keeps the statement bind returns. Sub-query lists are then
                // attached through SubQuery.of and ResultHolder.of, replacing rather than merging,
                // under the same level test as case 3.
                SelectStatement select = ((SelectStatement) ((ParseAction) stack.at(top - 7)).value)
                        .bind((ObjectArrayList) ((ParseAction) stack.at(top - 5)).value,
                        ((ParseAction) stack.at(top - 4)).value,
                        (Object[]) ((ParseAction) stack.at(top - 3)).value,
                        (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value,
                        (Boolean) ((ParseAction) stack.at(top - 1)).value,
                        ((ParseAction) stack.at(top - 0)).value);
                if (parser.originStack.size() == parser.stackIndex + 1) {
                    select.children = SubQuery.of((ObjectArrayList) parser.originStack.get(parser.stackIndex));
                    select.parameters = ResultHolder.of((ObjectArrayList) parser.batchStack.get(parser.stackIndex));
                }
                return new ParseAction(11, select);
            }
            case 75: {
                Object resultValue = null;
                ParseAction begin = (ParseAction) stack.at(top - 4);
                Object name = ((ParseAction) stack.at(top - 3)).value;
                Object limit = ((ParseAction) stack.at(top - 2)).value;
                ObjectArrayList params = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                Object deep = ((ParseAction) stack.at(top - 0)).value;
                // Builds a new SelectStatement from the four symbols at top - 3 through top - 0,
                // passed in stack order.
                SelectStatement stat = new SelectStatement(name, limit, params, deep);
                return new ParseAction(10, stat);
            }
            case 76: {
                Object resultValue = null;
                QualifiedName name = (QualifiedName) ((ParseAction) stack.at(top - 1)).value;
                Object fields = ((ParseAction) stack.at(top - 0)).value;
                // An insert without a column list passes null for it; case 77 passes the list from
                // top - 2 instead. The source at top - 0 is kept as Object because the values
                // under 44 built by cases 78–80 are lists, SelectStatements or Literals.
                InsertStatementNode insert = new InsertStatementNode(name, null, fields);
                return new ParseAction(6, insert);
            }
            case 77: {
                Object resultValue = null;
                QualifiedName name = (QualifiedName) ((ParseAction) stack.at(top - 4)).value;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object valueList = ((ParseAction) stack.at(top - 0)).value;
                InsertStatementNode insert = new InsertStatementNode(name, list, valueList);
                return new ParseAction(6, insert);
            }
            case 78: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(44, list);
            }
            case 79: {
                Object resultValue = null;
                SelectStatement statement = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(44, statement);
            }
            case 80: {
                Object resultValue = null;
                Literal l = (Literal) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(44, l);
            }
            case 81: {
                Object resultValue = null;
                Boolean ifNotExists = (Boolean) ((ParseAction) stack.at(top - 2)).value;
                QualifiedName sequence = (QualifiedName) ((ParseAction) stack.at(top - 1)).value;
                AlterSpec spec = (AlterSpec) ((ParseAction) stack.at(top - 0)).value;
                // Option 135, which the message calls RESTART, is refused in CREATE; case 82
                // refuses option 133, called START, in ALTER. A null spec, which case 83 produces
                // when no options are given, skips the check.
                if (spec != null && spec.hasOption(135)) {
                    throw SQLState.SQLException("Syntax Error: RESTART properity can't be used in CREATE SEQUENCE.",
                            270336);
                }
                SequenceDefinition stat = new SequenceDefinition(ifNotExists, sequence, spec);
                return new ParseAction(20, stat);
            }
            case 82: {
                Object resultValue = null;
                QualifiedName sequence = (QualifiedName) ((ParseAction) stack.at(top - 1)).value;
                AlterSpec spec = (AlterSpec) ((ParseAction) stack.at(top - 0)).value;
                if (spec != null && spec.hasOption(133)) {
                    throw SQLState.SQLException("Syntax Error: START properity can't be used in ALTER SEQUENCE.",
                            270336);
                }
                AlterSequence stat = new AlterSequence(sequence, spec);
                return new ParseAction(21, stat);
            }
            case 83:
                return new ParseAction(130, null);
            case 84: {
                Object resultValue = null;
                AlterSpec spec = (AlterSpec) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(130, spec);
            }
            case 85: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                // Each option reaches this rule as a ParseAction stored in the symbol's value, and
                // its key and value go to SequenceOptions.putOption. The first option creates the
                // AlterSpec, and case 86 adds each later one to that same object.
                AlterSpec spec = new AlterSpec();
                SequenceOptions.putOption(spec, action.key, action.value);
                return new ParseAction(131, spec);
            }
            case 86: {
                Object resultValue = null;
                AlterSpec spec = (AlterSpec) ((ParseAction) stack.at(top - 1)).value;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                SequenceOptions.putOption(spec, action.key, action.value);
                return new ParseAction(131, spec);
            }
            case 87: {
                Object resultValue = null;
                // Cases 87–94 each lift one kind of option, unchanged, into the generic option
                // symbol 129, so cases 85 and 86 can handle every kind the same way.
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(129, action);
            }
            case 88: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(129, action);
            }
            case 89: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(129, action);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 90–119: the last option pass-throughs, the typed sequence options that write a
     * number or null into the keyword's own ParseAction (95–106), and the transaction options with
     * the statements built from them (107–119).
     */
    private ParseAction reduceSequenceOptions(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 90: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(129, action);
            }
            case 91: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(129, action);
            }
            case 92: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(129, action);
            }
            case 93: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(129, action);
            }
            case 94: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(129, action);
            }
            case 95: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 1);
                // The type name after the keyword is looked up with DataType.lookupInfo. It is
                // accepted only if the info exists, slot 0 equals 1 and slot 1 is one of the four
                // listed codes; slot 1 is then stored as the keyword action's value. Example: info
                // {1, 4} stores 4, while info {2, 4} or a null lookup raises the SMALLINT,
                // TINYINT, INT and BIGINT error.
                int[] types = DataType.lookupInfo((String) ((ParseAction) stack.at(top - 0)).value);
                if (types != null && types[0] == 1
                        && (types[1] == 5 || types[1] == -6 || types[1] == 4 || types[1] == -5)) {
                    action.value = new Integer(types[1]);
                    return new ParseAction(121, action);
                }
                throw SQLState.SQLException("Syntax Error: CREATE SEQUENCE supports only SMALLINT, TINYINT, INT, and BIGINT",
                        270336);
            }
            case 96: {
                Object resultValue = null;
                // The keyword's ParseAction at top - 1 is reused as the option record. Its value
                // is overwritten with the number at top - 0 and the object itself is returned, so
                // the key it already carries is what cases 85 and 86 pass to putOption. Cases 97
                // and 98 do the same under 127 and 123.
                ParseAction action = (ParseAction) stack.at(top - 1);
                action.value = (Number) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(122, action);
            }
            case 97: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 1);
                action.value = (Number) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(127, action);
            }
            case 98: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 1);
                action.value = (Number) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(123, action);
            }
            case 99: {
                Object resultValue = null;
                // Single-keyword alternative: the value is cleared to null. Case 100 stores a
                // number in the same symbol 124, so the option is recorded either way and null
                // marks the form without a number. Pairs 101/102 and 103/104 and case 105 repeat
                // this for 125, 126 and 128.
                ParseAction action = (ParseAction) stack.at(top - 0);
                action.value = null;
                return new ParseAction(124, action);
            }
            case 100: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 1);
                action.value = (Number) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(124, action);
            }
            case 101: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 0);
                action.value = null;
                return new ParseAction(125, action);
            }
            case 102: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 1);
                action.value = (Number) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(125, action);
            }
            case 103: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 0);
                action.value = null;
                return new ParseAction(126, action);
            }
            case 104: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 1);
                action.value = (Number) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(126, action);
            }
            case 105: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 0);
                action.value = null;
                return new ParseAction(128, action);
            }
            case 106: {
                Object resultValue = null;
                // Unlike case 105, the token is returned with whatever value it already had;
                // nothing is overwritten.
                ParseAction action = (ParseAction) stack.at(top - 0);
                return new ParseAction(128, action);
            }
            case 107: {
                Object resultValue = null;
                // Each reduction makes a new NullType with no input.
                NullType def = new NullType();
                return new ParseAction(24, def);
            }
            case 108: {
                Object resultValue = null;
                // Cases 108 and 109 build NamedValue 152 without and with a String; the absent
                // form stores null.
                NamedValue tv = new NamedValue(152, null);
                return new ParseAction(25, tv);
            }
            case 109: {
                Object resultValue = null;
                String type = (String) ((ParseAction) stack.at(top - 0)).value;
                NamedValue tv = new NamedValue(152, type);
                return new ParseAction(25, tv);
            }
            case 110: {
                Object resultValue = null;
                AlterSpec spec = (AlterSpec) ((ParseAction) stack.at(top - 0)).value;
                // TransactionOptions.fromOptions turns the options reduced at top - 0 into the
                // argument of a DropStatement, using selector 141. Case 111 uses 142 for a
                // TokenNode, and case 112 builds a TokenNode with null when no options were given.
                DropStatement drop = new DropStatement(TransactionOptions.fromOptions(141, spec));
                return new ParseAction(22, drop);
            }
            case 111: {
                Object resultValue = null;
                AlterSpec spec = (AlterSpec) ((ParseAction) stack.at(top - 0)).value;
                TokenNode def = new TokenNode(TransactionOptions.fromOptions(142, spec));
                return new ParseAction(23, def);
            }
            case 112: {
                Object resultValue = null;
                TokenNode def = new TokenNode(null);
                return new ParseAction(23, def);
            }
            case 113: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                // The first transaction option starts a new AlterSpec filled by
                // TransactionOptions.setTransactionOption with the nested action's key and value.
                // Case 114 adds each later option to the same spec, which sits at top - 2 with one
                // unread symbol between.
                AlterSpec spec = new AlterSpec();
                TransactionOptions.setTransactionOption(spec, action.key, action.value);
                return new ParseAction(132, spec);
            }
            case 114: {
                Object resultValue = null;
                AlterSpec spec = (AlterSpec) ((ParseAction) stack.at(top - 2)).value;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                TransactionOptions.setTransactionOption(spec, action.key, action.value);
                return new ParseAction(132, spec);
            }
            case 115: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(133, action);
            }
            case 116: {
                Object resultValue = null;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(133, action);
            }
            case 117: {
                Object resultValue = null;
                // Cases 117–120 each produce a fixed option ParseAction with 143 and one of the
                // values 1, 2, 4 or 8, which are distinct powers of two. The option is wrapped
                // under 134, so it travels the same way as options read from the input.
                ParseAction action = new ParseAction(143, new Integer(1));
                return new ParseAction(134, action);
            }
            case 118: {
                Object resultValue = null;
                ParseAction action = new ParseAction(143, new Integer(2));
                return new ParseAction(134, action);
            }
            case 119: {
                Object resultValue = null;
                ParseAction action = new ParseAction(143, new Integer(4));
                return new ParseAction(134, action);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 120–149: the last fixed transaction option, parameter descriptors, literal
     * lists, the CREATE TABLE forms with their column and constraint array, and the start of the
     * token pass-throughs.
     */
    private ParseAction reduceColumnDefs(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 120: {
                Object resultValue = null;
                ParseAction action = new ParseAction(143, new Integer(8));
                return new ParseAction(134, action);
            }
            case 121: {
                Object resultValue = null;
                // Cases 121 and 122 give option 150 the values TRUE and FALSE.
                ParseAction action = new ParseAction(150, Boolean.TRUE);
                return new ParseAction(135, action);
            }
            case 122: {
                Object resultValue = null;
                ParseAction action = new ParseAction(150, Boolean.FALSE);
                return new ParseAction(135, action);
            }
            case 123: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 2)).value;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                // No target here: the descriptor gets null, the name at top - 2 and the argument
                // list at top - 1. Case 124 supplies a Literal from top - 5 as the target and the
                // key at top - 2 as the name.
                ParameterDescriptor call = new ParameterDescriptor(null, name, list);
                return new ParseAction(26, call);
            }
            case 124: {
                Object resultValue = null;
                Literal table = (Literal) ((ParseAction) stack.at(top - 5)).value;
                String key = (String) ((ParseAction) stack.at(top - 2)).value;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                ParameterDescriptor call = new ParameterDescriptor(table, key, list);
                return new ParseAction(26, call);
            }
            case 125:
                // Cases 125 and 126 are two empty forms of the optional argument list, both null;
                // case 127 returns the list at top - 1.
                return new ParseAction(117, null);
            case 126:
                return new ParseAction(117, null);
            case 127: {
                Object resultValue = null;
                ObjectArrayList values = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                return new ParseAction(117, values);
            }
            case 128: {
                Object resultValue = null;
                Literal l = (Literal) ((ParseAction) stack.at(top - 0)).value;
                // Collects Literals in order; case 129 appends later ones to the same list.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(l);
                return new ParseAction(116, list);
            }
            case 129: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Literal l = (Literal) ((ParseAction) stack.at(top - 0)).value;
                list.add(l);
                return new ParseAction(116, list);
            }
            case 130: {
                Object resultValue = null;
                // The leading keyword is passed as the whole ParseAction rather than its value, so
                // CreateTableCommand can read its fields. This form has no column or constraint
                // list and passes the value at top - 0 last. Case 131 takes columns and
                // constraints from the two-slot array and passes null last; case 132 does the same
                // but passes the value at top - 0.
                ParseAction action = (ParseAction) stack.at(top - 3);
                Boolean ifNotExists = (Boolean) ((ParseAction) stack.at(top - 2)).value;
                QualifiedName table = (QualifiedName) ((ParseAction) stack.at(top - 1)).value;
                Object rows = ((ParseAction) stack.at(top - 0)).value;
                CreateTableCommand def = new CreateTableCommand(action, ifNotExists, table, null, null, rows);
                return new ParseAction(4, def);
            }
            case 131: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 5);
                Boolean ifNotExists = (Boolean) ((ParseAction) stack.at(top - 4)).value;
                QualifiedName table = (QualifiedName) ((ParseAction) stack.at(top - 3)).value;
                // partitionRef[1] is still null when no constraint was given, because case 133
                // creates the array with a null second slot and only case 135 fills it.
                ObjectArrayList[] partitionRef = (ObjectArrayList[]) ((ParseAction) stack.at(top - 1)).value;
                CreateTableCommand def =
                    new CreateTableCommand(action, ifNotExists, table, partitionRef[0], partitionRef[1], null);
                return new ParseAction(4, def);
            }
            case 132: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 6);
                Boolean ifNotExists = (Boolean) ((ParseAction) stack.at(top - 5)).value;
                QualifiedName table = (QualifiedName) ((ParseAction) stack.at(top - 4)).value;
                ObjectArrayList[] partitionRef = (ObjectArrayList[]) ((ParseAction) stack.at(top - 2)).value;
                Object maxLimit = ((ParseAction) stack.at(top - 0)).value;
                CreateTableCommand def =
                    new CreateTableCommand(action, ifNotExists, table, partitionRef[0], partitionRef[1], maxLimit);
                return new ParseAction(4, def);
            }
            case 133: {
                Object resultValue = null;
                ColumnSource declare = (ColumnSource) ((ParseAction) stack.at(top - 1)).value;
                DataType col = (DataType) ((ParseAction) stack.at(top - 0)).value;
                // A DataType with sql type -80298029 is refused. If lookupInfo knows the type
                // name, the message says more definition information is needed; otherwise it says
                // the type is incorrect. Both use code 270336.
                if (col.getSqlType() == -80298029) {
                    throw SQLState.SQLException("Syntax Error: type " + col.getTypeName2()
                        + (DataType.lookupInfo(col.getTypeName2()) != null
                            ? " need more definition information" : " is incorrect"),
                        270336);
                }
                // The first column starts a two-slot array: slot 0 holds column DataTypes and slot
                // 1 constraints, which stays null until a constraint appears. The column name is
                // the ColumnSource's parts joined by joinAll.
                ObjectArrayList[] lists = {new ObjectArrayList(10), null};
                col.setColumnName(declare.joinAll());
                lists[0].add(col);
                return new ParseAction(79, lists);
            }
            case 134: {
                Object resultValue = null;
                // Each later column repeats the type check and adds to slot 0 of the same array,
                // read from top - 3.
                ObjectArrayList[] lists = (ObjectArrayList[]) ((ParseAction) stack.at(top - 3)).value;
                ColumnSource declare = (ColumnSource) ((ParseAction) stack.at(top - 1)).value;
                DataType col = (DataType) ((ParseAction) stack.at(top - 0)).value;
                if (col.getSqlType() == -80298029) {
                    throw SQLState.SQLException("Syntax Error: type " + col.getTypeName2()
                        + (DataType.lookupInfo(col.getTypeName2()) != null
                            ? " need more definition information" : " is incorrect"),
                        270336);
                }
                col.setColumnName(declare.joinAll());
                lists[0].add(col);
                return new ParseAction(79, lists);
            }
            case 135: {
                Object resultValue = null;
                ObjectArrayList[] lists = (ObjectArrayList[]) ((ParseAction) stack.at(top - 2)).value;
                ConstraintDef constraint = (ConstraintDef) ((ParseAction) stack.at(top - 0)).value;
                // Slot 1 is created on the first constraint, so a table with only columns keeps
                // null there; later constraints append in order.
                if (lists[1] == null) {
                    lists[1] = new ObjectArrayList();
                }
                lists[1].add(constraint);
                return new ParseAction(79, lists);
            }
            case 136: {
                Object resultValue = null;
                SelectStatement select = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                // Cases 136 and 137 let a SelectStatement or a Literal stand for the same value
                // under 63.
                return new ParseAction(63, select);
            }
            case 137: {
                Object resultValue = null;
                Literal l = (Literal) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(63, l);
            }
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149: {
                Object resultValue = null;
                // Cases 138–154 pass on the token's whole ParseAction instead of its value. This
                // way whatever consumes symbol 34 can still read the token's code and value, as
                // cases 60, 68 and 199 do with their operator tokens.
                ParseAction action = (ParseAction) stack.at(top - 0);
                return new ParseAction(34, action);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 150–179: token pass-throughs, names and name lists, aliased select items, small
     * flags and limits, and one-part table names.
     */
    private ParseAction reduceTerms(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 150:
            case 151:
            case 152:
            case 153:
            case 154: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 0);
                return new ParseAction(34, action);
            }
            case 155: {
                Object resultValue = null;
                // Cases 155 and 156 both yield a String under 35. In 156 the symbol's value is
                // itself a ParseAction, so the String sits one level deeper.
                String value = (String) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(35, value);
            }
            case 156: {
                Object resultValue = null;
                String var = (String) ((ParseAction) ((ParseAction) stack.at(top - 0)).value).value;
                return new ParseAction(35, var);
            }
            case 157: {
                Object resultValue = null;
                String var = (String) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(36, var);
            }
            case 158: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                // Only a Constant is accepted here, and its getText() becomes the name. Any other
                // value raises SQLException 270336 telling the user to write {v 'columnName'}.
                if (value instanceof Constant) {
                    String key = ((Constant) value).getText();
                    return new ParseAction(36, key);
                }
                throw SQLState.SQLException("Syntax Error: {v 'columnName'} should be used as column name", 270336);
            }
            case 159: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 0)).value;
                // A dotted name is built in one ColumnSource: the first part creates it and case
                // 160 appends each later part to the same object. Example: parts a, b, c give
                // ColumnSource(a), then append(b), then append(c), and case 133 later joins them
                // with joinAll.
                ColumnSource qName = new ColumnSource(name);
                return new ParseAction(37, qName);
            }
            case 160: {
                Object resultValue = null;
                ColumnSource name = (ColumnSource) ((ParseAction) stack.at(top - 2)).value;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                name.append(alias);
                return new ParseAction(37, name);
            }
            case 161: {
                Object resultValue = null;
                String key = (String) ((ParseAction) stack.at(top - 0)).value;
                // String list under 75, extended in place by case 162.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(key);
                return new ParseAction(75, list);
            }
            case 162: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                String key = (String) ((ParseAction) stack.at(top - 0)).value;
                list.add(key);
                return new ParseAction(75, list);
            }
            case 163: {
                Object resultValue = null;
                // Cases 163–167 are the forms of a select item: the value itself, the value with
                // an alias through wrapValue (164, 165), an empty String[], and a one-element
                // String[] holding the text at top - 1.
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(64, value);
            }
            case 164: {
                Object resultValue = null;
                // Value at top - 1 and alias at top - 0. Case 165 reads the value at top - 2
                // because one more symbol stands before the alias.
                Constant wrapper = wrapValue(((ParseAction) stack.at(top - 1)).value,
                    (String) ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(64, wrapper);
            }
            case 165: {
                Object resultValue = null;
                Constant wrapper = wrapValue(((ParseAction) stack.at(top - 2)).value,
                    (String) ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(64, wrapper);
            }
            case 166: {
                Object resultValue = null;
                String[] strings = new String[0];
                return new ParseAction(64, strings);
            }
            case 167: {
                Object resultValue = null;
                String path = (String) ((ParseAction) stack.at(top - 1)).value;
                String[] strings = {path};
                return new ParseAction(64, strings);
            }
            case 168: {
                Object resultValue = null;
                // Symbol 82 is a Boolean (168), a list taken from top - 1 (169) or Boolean.FALSE
                // (170), so its consumer has to test the type.
                Boolean value = (Boolean) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(82, value);
            }
            case 169: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                return new ParseAction(82, list);
            }
            case 170: {
                Object resultValue = null;
                Boolean ascend = Boolean.FALSE;
                return new ParseAction(82, ascend);
            }
            case 171:
                // Cases 171 and 172 give null or TRUE, with null standing for the absent form.
                return new ParseAction(38, null);
            case 172: {
                Object resultValue = null;
                Boolean ascend = Boolean.TRUE;
                return new ParseAction(38, ascend);
            }
            case 173:
                // Symbol 83 takes three shapes: null when absent, a plain Number (174), and a
                // one-element Object[] (175) for the form checked against 0–100, so the array
                // marks that form.
                return new ParseAction(83, null);
            case 174: {
                Object resultValue = null;
                Number value = (Number) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(83, value);
            }
            case 175: {
                Object resultValue = null;
                Number value = (Number) ((ParseAction) stack.at(top - 1)).value;
                // The range test uses intValue(), so fractions are cut first: 100.7 passes as 100
                // while the array keeps 100.7, and 101 and -1 raise the 'top n percent' error.
                if (value.intValue() >= 0 && value.intValue() <= 100) {
                    Object[] values = {value};
                    return new ParseAction(83, values);
                }
                throw SQLState.SQLException("Syntax Error: n of 'top n percent' should between 0~100.", 270336);
            }
            case 176: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                // Object list under 76, appended in place by case 177.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(value);
                return new ParseAction(76, list);
            }
            case 177: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object key = ((ParseAction) stack.at(top - 0)).value;
                list.add(key);
                return new ParseAction(76, list);
            }
            case 178: {
                Object resultValue = null;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                // Cases 178 and 179 both make a one-part QualifiedName from the string.
                QualifiedName name = new QualifiedName(alias);
                return new ParseAction(69, name);
            }
            case 179: {
                Object resultValue = null;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                QualifiedName name = new QualifiedName(alias);
                return new ParseAction(69, name);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 180–209: multi-part table names, table references (plain, function call,
     * sub-query, lateral, values), select options, aliasing, pivot forms, join chains with their
     * conditions, and two object lists.
     */
    private ParseAction reduceTableRefs(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 180: {
                Object resultValue = null;
                String db = (String) ((ParseAction) stack.at(top - 4)).value;
                String schema = (String) ((ParseAction) stack.at(top - 2)).value;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                // A database part equal to _CURRENT_, in any letter case, becomes null before the
                // QualifiedName is built. Example: _current_.s.t gives database null, schema s and
                // name t.
                if (db.equalsIgnoreCase("_CURRENT_")) {
                    db = null;
                }
                QualifiedName name = new QualifiedName(db, schema, alias, null);
                return new ParseAction(69, name);
            }
            case 181: {
                Object resultValue = null;
                String schema = (String) ((ParseAction) stack.at(top - 2)).value;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                // Two-part form: the first part is the schema, and _CURRENT_ there, in any case,
                // becomes null. The database slot is null either way.
                if (schema.equalsIgnoreCase("_CURRENT_")) {
                    schema = null;
                }
                QualifiedName name = new QualifiedName(null, schema, alias, null);
                return new ParseAction(69, name);
            }
            case 182: {
                Object resultValue = null;
                QualifiedName name = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(71, name);
            }
            case 183: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 3)).value;
                ObjectArrayList args = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                // A table function: the name at top - 3 and the argument list at top - 1 go to
                // ExprFactory.createCallWithArgs as an array, and the call is wrapped in an
                // AliasRef.
                AliasRef table = new AliasRef(ExprFactory.createCallWithArgs(name, args.toArray()));
                return new ParseAction(71, table);
            }
            case 184: {
                Object resultValue = null;
                // A sub-query used as a table is found on the parser, not on the stack. It is the
                // last entry in the origin list at parser.stackIndex, which case 395 has just
                // appended. Example: with three entries recorded at that level, the
                // CursorStatement gets index 2 and the third SubQuery.
                ObjectArrayList exprs = (ObjectArrayList) parser.originStack.getAt(parser.stackIndex);
                int index = exprs.size() - 1;
                CursorStatement expr = new CursorStatement(index, (SubQuery) exprs.getAt(index), parser.getLocation());
                return new ParseAction(71, expr);
            }
            case 185: {
                Object resultValue = null;
                JoinTable target = (JoinTable) ((ParseAction) stack.at(top - 1)).value;
                // The JoinTable at top - 1 is changed in place and the same object is returned.
                target.lateral = true;
                return new ParseAction(71, target);
            }
            case 186: {
                Object resultValue = null;
                ObjectArrayList args = (ObjectArrayList) ((ParseAction) stack.at(top - 6)).value;
                String name = (String) ((ParseAction) stack.at(top - 3)).value;
                ObjectArrayList joins = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                // Values at top - 6, top - 3 and top - 1 go to the ValuesStatement along with the
                // parser location and offset. The constructor takes them in the order name, joins,
                // args, which is not stack order.
                ValuesStatement source = new ValuesStatement(name, joins, args, parser.getLocation(), parser.getOffset());
                return new ParseAction(71, source);
            }
            case 187:
                return new ParseAction(66, null);
            case 188: {
                Object resultValue = null;
                String option = (String) ((ParseAction) stack.at(top - 0)).value;
                // DISTINCT: the query compiler keys it on the select items (TRUE); DISTINCTROW
                // (its token text) on the rows of the tables.
                return new ParseAction(66, Boolean.TRUE);
            }
            case 189: {
                Object resultValue = null;
                String option = (String) ((ParseAction) stack.at(top - 0)).value;
                // Unlike case 188, the option string itself becomes the value.
                return new ParseAction(66, option);
            }
            case 190: {
                Object resultValue = null;
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 1)).value;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                // The alias is applied only when present; applyAlias ignores targets other than
                // AbstractPivot and QualifiedName.
                if (alias != null) {
                    applyAlias(target, alias);
                }
                return new ParseAction(70, target);
            }
            case 191: {
                Object resultValue = null;
                Object key = ((ParseAction) stack.at(top - 0)).value;
                // Starts a {name, alias} pair with both slots holding the same object, so a table
                // given no alias is its own alias. Cases 192 and 193 overwrite slot 1 of that same
                // array. Example: t alone gives {t, t}, and t with alias x gives {t, x}.
                Object[] tables = {key, key};
                return new ParseAction(67, tables);
            }
            case 192: {
                Object resultValue = null;
                Object[] tables = (Object[]) ((ParseAction) stack.at(top - 1)).value;
                Object alias = ((ParseAction) stack.at(top - 0)).value;
                tables[1] = alias;
                return new ParseAction(67, tables);
            }
            case 193: {
                Object resultValue = null;
                Object[] tables = (Object[]) ((ParseAction) stack.at(top - 2)).value;
                Object alias = ((ParseAction) stack.at(top - 0)).value;
                tables[1] = alias;
                return new ParseAction(67, tables);
            }
            case 194: {
                Object resultValue = null;
                Object[] tableName = (Object[]) ((ParseAction) stack.at(top - 0)).value;
                // List of such pairs under 68; case 195 appends to it.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(tableName);
                return new ParseAction(68, list);
            }
            case 195: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object[] tableName = (Object[]) ((ParseAction) stack.at(top - 0)).value;
                list.add(tableName);
                return new ParseAction(68, list);
            }
            case 196: {
                Object resultValue = null;
                Object target = ((ParseAction) stack.at(top - 1)).value;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                // Same rule as case 190 for an untyped target; a null alias leaves the target
                // untouched.
                if (alias != null) {
                    applyAlias(target, alias);
                }
                return new ParseAction(72, target);
            }
            case 197: {
                Object resultValue = null;
                // Six values at top - 14, - 11, - 9, - 6, - 3 and - 0, plus the parser location,
                // build the AggregateQuery; the positions between are not read. Case 198 builds a
                // KeyedPivot the same way from top - 11, - 8, - 6, - 3 and - 0.
                Object join = ((ParseAction) stack.at(top - 14)).value;
                String alias1 = (String) ((ParseAction) stack.at(top - 11)).value;
                Object source = ((ParseAction) stack.at(top - 9)).value;
                ColumnSource joins = (ColumnSource) ((ParseAction) stack.at(top - 6)).value;
                ObjectArrayList alias2 = (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value;
                String alias3 = (String) ((ParseAction) stack.at(top - 0)).value;
                AggregateQuery swj = new AggregateQuery(join, alias1, source, joins, alias2, alias3,
                    parser.getLocation());
                return new ParseAction(72, swj);
            }
            case 198: {
                Object resultValue = null;
                Object join = ((ParseAction) stack.at(top - 11)).value;
                ColumnSource name = (ColumnSource) ((ParseAction) stack.at(top - 8)).value;
                ColumnSource alias = (ColumnSource) ((ParseAction) stack.at(top - 6)).value;
                ObjectArrayList columns = (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value;
                String alias2 = (String) ((ParseAction) stack.at(top - 0)).value;
                KeyedPivot swg = new KeyedPivot(join, name, alias, columns, alias2,
                    parser.getLocation());
                return new ParseAction(72, swg);
            }
            case 199: {
                Object resultValue = null;
                Object source = ((ParseAction) stack.at(top - 3)).value;
                ParseAction action = (ParseAction) stack.at(top - 2);
                Object name = ((ParseAction) stack.at(top - 1)).value;
                Object condition = ((ParseAction) stack.at(top - 0)).value;
                // The join token at top - 2 supplies both the join code and a flag. The flag is
                // true only for the Boolean.TRUE instance, compared by reference; null or FALSE
                // give false. Case 200 has a JoinTable on the left, so a chain of joins nests
                // leftward, with the second join wrapping the first.
                JoinTable ref = new JoinTable(source, name, action.code, action.value == Boolean.TRUE,
                    condition, parser.getLocation());
                return new ParseAction(53, ref);
            }
            case 200: {
                Object resultValue = null;
                JoinTable source = (JoinTable) ((ParseAction) stack.at(top - 3)).value;
                ParseAction action = (ParseAction) stack.at(top - 2);
                Object name = ((ParseAction) stack.at(top - 1)).value;
                Object condition = ((ParseAction) stack.at(top - 0)).value;
                JoinTable ref = new JoinTable(source, name, action.code, action.value == Boolean.TRUE,
                    condition, parser.getLocation());
                return new ParseAction(53, ref);
            }
            case 201:
                return new ParseAction(52, null);
            case 202: {
                Object resultValue = null;
                // Condition forms under 52: null when absent, a checked boolean expression, or a
                // list from top - 1 that is not type-checked.
                Object result = checkBooleanExpr(((ParseAction) stack.at(top - 0)).value,
                    parser.getMode(), parser.getOffset());
                return new ParseAction(52, result);
            }
            case 203: {
                Object resultValue = null;
                ObjectArrayList result = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                return new ParseAction(52, result);
            }
            case 204: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                // Cases 204 and 205 put a table reference or a JoinTable under 73. Cases 206–209
                // build the object lists 78 and 88, each appended in place.
                return new ParseAction(73, value);
            }
            case 205: {
                Object resultValue = null;
                JoinTable value = (JoinTable) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(73, value);
            }
            case 206: {
                Object resultValue = null;
                Object target = ((ParseAction) stack.at(top - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(target);
                return new ParseAction(78, list);
            }
            case 207: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object target = ((ParseAction) stack.at(top - 0)).value;
                list.add(target);
                return new ParseAction(78, list);
            }
            case 208: {
                Object resultValue = null;
                Object out = ((ParseAction) stack.at(top - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(out);
                return new ParseAction(88, list);
            }
            case 209: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object out = ((ParseAction) stack.at(top - 0)).value;
                list.add(out);
                return new ParseAction(88, list);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 210–239: named expressions, column types and their attributes, optional
     * conditions, and several optional lists and flags.
     */
    private ParseAction reduceLiterals(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 210: {
                Object resultValue = null;
                // Unlike checkBooleanExpr, only createNamed is applied here; no type test is made.
                Object result = ExprFactory.createNamed(((ParseAction) stack.at(top - 0)).value,
                    parser.getMode(), parser.getOffset());
                return new ParseAction(87, result);
            }
            case 211: {
                Object resultValue = null;
                // A bare type becomes a column definition. Cases 212–219 each take the DataType
                // from lower in the stack and set one attribute on that same object, so attributes
                // written one after another accumulate on it.
                DataType col = (DataType) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(60, col);
            }
            case 212: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 1)).value;
                col.setNotNull(true);
                return new ParseAction(60, col);
            }
            case 213: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 1)).value;
                col.setUnique(true);
                return new ParseAction(60, col);
            }
            case 214: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 1)).value;
                col.setAutoIncrement(true);
                return new ParseAction(60, col);
            }
            case 215: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 2)).value;
                col.setDefaultValue(((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(60, col);
            }
            case 216: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 1)).value;
                // Cases 216 and 217 set precision mode 1 or 0; in 217 the type sits one place
                // deeper.
                col.setPrecisionMode(1);
                return new ParseAction(60, col);
            }
            case 217: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 2)).value;
                col.setPrecisionMode(0);
                return new ParseAction(60, col);
            }
            case 218: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 1)).value;
                col.setNullable(true);
                return new ParseAction(60, col);
            }
            case 219: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 2)).value;
                // The comment string is at top - 0, two places above the DataType.
                col.setComment((String) ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(60, col);
            }
            case 220: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(62, col);
            }
            case 221: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 2)).value;
                // -1 marks an array type with no given dimension; case 222 stores a positive
                // number instead.
                col.setArrayDimension(-1);
                return new ParseAction(62, col);
            }
            case 222: {
                Object resultValue = null;
                DataType col = (DataType) ((ParseAction) stack.at(top - 3)).value;
                Number num = (Number) ((ParseAction) stack.at(top - 1)).value;
                // A dimension of zero or less is refused with the number quoted, so 0 gives 'The
                // dimension of array can not be 0.'; 3 is stored as 3.
                if (num.intValue() <= 0) {
                    throw SQLState.SQLException("The dimension of array can not be " + num + ".", 270336);
                }
                col.setArrayDimension(num.intValue());
                return new ParseAction(62, col);
            }
            case 223: {
                Object resultValue = null;
                // Cases 223–228 create the base DataType from its name plus an optional precision,
                // scale or String part. Numbers are cut to int with intValue, and 226 and 227
                // differ only in passing false or true to ofNamed.
                DataType col = DataType.fromSqlType((ColumnSource) ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(61, col);
            }
            case 224: {
                Object resultValue = null;
                DataType col = DataType.ofPrecision((ColumnSource) ((ParseAction) stack.at(top - 3)).value,
                    ((Number) ((ParseAction) stack.at(top - 1)).value).intValue());
                return new ParseAction(61, col);
            }
            case 225: {
                Object resultValue = null;
                ColumnSource name = (ColumnSource) ((ParseAction) stack.at(top - 5)).value;
                Number precise = (Number) ((ParseAction) stack.at(top - 3)).value;
                Number scale = (Number) ((ParseAction) stack.at(top - 1)).value;
                DataType col = DataType.ofPrecisionScale(name, precise.intValue(), scale.intValue());
                return new ParseAction(61, col);
            }
            case 226: {
                Object resultValue = null;
                DataType col = DataType.ofNamed((ColumnSource) ((ParseAction) stack.at(top - 3)).value,
                    (String) ((ParseAction) stack.at(top - 1)).value, false);
                return new ParseAction(61, col);
            }
            case 227: {
                Object resultValue = null;
                DataType col = DataType.ofNamed((ColumnSource) ((ParseAction) stack.at(top - 3)).value,
                    (String) ((ParseAction) stack.at(top - 1)).value, true);
                return new ParseAction(61, col);
            }
            case 228: {
                Object resultValue = null;
                DataType col = DataType.ofNamedPrecision((ColumnSource) ((ParseAction) stack.at(top - 5)).value,
                    (String) ((ParseAction) stack.at(top - 3)).value,
                    ((Number) ((ParseAction) stack.at(top - 1)).value).intValue());
                return new ParseAction(61, col);
            }
            case 229:
                // Cases 229 and 230 are the optional condition under 45, checked by
                // checkBooleanExpr when present.
                return new ParseAction(45, null);
            case 230: {
                Object resultValue = null;
                Object result = checkBooleanExpr(((ParseAction) stack.at(top - 0)).value,
                    parser.getMode(), parser.getOffset());
                return new ParseAction(45, result);
            }
            case 231:
                // Symbol 41 is null, a list or a single String; cases 234 and 235 build the String
                // list under 42.
                return new ParseAction(41, null);
            case 232: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(41, list);
            }
            case 233: {
                Object resultValue = null;
                String col = (String) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(41, col);
            }
            case 234: {
                Object resultValue = null;
                String col = (String) ((ParseAction) stack.at(top - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(col);
                return new ParseAction(42, list);
            }
            case 235: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                String col = (String) ((ParseAction) stack.at(top - 0)).value;
                list.add(col);
                return new ParseAction(42, list);
            }
            case 236:
                // Optional list under 39, null when absent.
                return new ParseAction(39, null);
            case 237: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(39, list);
            }
            case 238:
                // Symbol 47 has three states: null when absent, TRUE (239) or FALSE (240).
                return new ParseAction(47, null);
            case 239: {
                Object resultValue = null;
                Boolean bool = Boolean.TRUE;
                return new ParseAction(47, bool);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 240–269: the FALSE flag, optional conditions, a five-slot clause array, OFFSET
     * and FETCH pairs, and operand forms.
     */
    private ParseAction reduceOperators(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 240: {
                Object resultValue = null;
                Boolean bool = Boolean.FALSE;
                return new ParseAction(47, bool);
            }
            case 241:
                return new ParseAction(46, null);
            case 242: {
                Object resultValue = null;
                Object result = checkBooleanExpr(((ParseAction) stack.at(top - 0)).value,
                    parser.getMode(), parser.getOffset());
                return new ParseAction(46, result);
            }
            case 243:
                return new ParseAction(43, null);
            case 244: {
                Object resultValue = null;
                Object startWith = ((ParseAction) stack.at(top - 5)).value;
                ParseAction w = (ParseAction) stack.at(top - 4);
                Object value = ((ParseAction) stack.at(top - 2)).value;
                Object contact = ((ParseAction) stack.at(top - 0)).value;
                // Cases 244–247 fill the same five slots. Slot 0 holds the value at top - 5, or
                // null in 246 and 247. Slot 1 is TRUE when the token at top - 4 has a non-zero
                // code and null otherwise, never FALSE. Slot 2 is TRUE in 244 and 246 and FALSE in
                // 245 and 247. Slot 3 takes a value from top - 2 or top - 3, and slot 4 the value
                // at top - 0.
                Object[] values = {startWith, w.code != 0 ? Boolean.TRUE : null, Boolean.TRUE, value, contact};
                return new ParseAction(43, values);
            }
            case 245: {
                Object resultValue = null;
                Object startWith = ((ParseAction) stack.at(top - 5)).value;
                ParseAction w = (ParseAction) stack.at(top - 4);
                Object value = ((ParseAction) stack.at(top - 3)).value;
                Object contact = ((ParseAction) stack.at(top - 0)).value;
                Object[] values = {startWith, w.code != 0 ? Boolean.TRUE : null, Boolean.FALSE, value, contact};
                return new ParseAction(43, values);
            }
            case 246: {
                Object resultValue = null;
                ParseAction w = (ParseAction) stack.at(top - 4);
                Object value = ((ParseAction) stack.at(top - 2)).value;
                Object contact = ((ParseAction) stack.at(top - 0)).value;
                Object[] values = {null, w.code != 0 ? Boolean.TRUE : null, Boolean.TRUE, value, contact};
                return new ParseAction(43, values);
            }
            case 247: {
                Object resultValue = null;
                ParseAction w = (ParseAction) stack.at(top - 4);
                Object value = ((ParseAction) stack.at(top - 3)).value;
                Object contact = ((ParseAction) stack.at(top - 0)).value;
                Object[] values = {null, w.code != 0 ? Boolean.TRUE : null, Boolean.FALSE, value, contact};
                return new ParseAction(43, values);
            }
            case 248:
                // Optional list under 40.
                return new ParseAction(40, null);
            case 249: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(40, list);
            }
            case 250:
                return new ParseAction(49, null);
            case 251: {
                Object resultValue = null;
                Object v = ((ParseAction) stack.at(top - 0)).value;
                // Symbol 49 is a two-slot array or null. Going by the errors in case 254, slot 0
                // is the OFFSET and slot 1 the FETCH. This form fills only slot 1, case 252 fills
                // both, and 253 passes a ready array.
                Object[] values = {null, v};
                return new ParseAction(49, values);
            }
            case 252: {
                Object resultValue = null;
                Object v = ((ParseAction) stack.at(top - 2)).value;
                Object by = ((ParseAction) stack.at(top - 0)).value;
                Object[] values = {v, by};
                return new ParseAction(49, values);
            }
            case 253: {
                Object resultValue = null;
                Object[] values = (Object[]) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(49, values);
            }
            case 254: {
                Object resultValue = null;
                Object[] values1 = (Object[]) ((ParseAction) stack.at(top - 1)).value;
                Object[] values2 = (Object[]) ((ParseAction) stack.at(top - 0)).value;
                // Merges two clause arrays into the first. Each slot may be filled by only one
                // side; otherwise SQLException names the repeated clause. Empty slots of values1
                // then take values2's. Example: {5, null} and {null, 10} give {5, 10}, while {5,
                // null} and {7, null} fail with the OFFSET message. values1 is changed in place
                // and returned.
                if (values1[1] != null && values2[1] != null) {
                    throw SQLState.SQLException("Syntax Error with more than one FETCH clause.", 270336);
                }
                if (values1[0] != null && values2[0] != null) {
                    throw SQLState.SQLException("Syntax Error with more than one OFFSET clause.", 270336);
                }
                if (values1[0] == null) {
                    values1[0] = values2[0];
                }
                if (values1[1] == null) {
                    values1[1] = values2[1];
                }
                return new ParseAction(49, values1);
            }
            case 255: {
                Object resultValue = null;
                Object v = ((ParseAction) stack.at(top - 0)).value;
                // Cases 255 and 256 fill slot 0 with the value at top - 0 or top - 1; case 257
                // puts its value in slot 1.
                Object[] values = {v, null};
                return new ParseAction(48, values);
            }
            case 256: {
                Object resultValue = null;
                Object v = ((ParseAction) stack.at(top - 1)).value;
                Object[] values = {v, null};
                return new ParseAction(48, values);
            }
            case 257: {
                Object resultValue = null;
                Object offset = ((ParseAction) stack.at(top - 1)).value;
                Object[] values = {null, offset};
                return new ParseAction(48, values);
            }
            case 258: {
                Object resultValue = null;
                Number value = (Number) ((ParseAction) stack.at(top - 0)).value;
                // Cases 258 and 259 give a Number or a Literal under 51; 260 and 261 give null or
                // TRUE under 50.
                return new ParseAction(51, value);
            }
            case 259: {
                Object resultValue = null;
                Literal l = (Literal) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(51, l);
            }
            case 260:
                return new ParseAction(50, null);
            case 261: {
                Object resultValue = null;
                Boolean bool = Boolean.TRUE;
                return new ParseAction(50, bool);
            }
            case 262: {
                Object resultValue = null;
                Object col = ((ParseAction) stack.at(top - 0)).value;
                // Object list under 90, appended in place by case 263.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(col);
                return new ParseAction(90, list);
            }
            case 263: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object col = ((ParseAction) stack.at(top - 0)).value;
                list.add(col);
                return new ParseAction(90, list);
            }
            case 264: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(89, value);
            }
            case 265: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 1)).value;
                return new ParseAction(89, value);
            }
            case 266: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 1)).value;
                // Cases 264 and 265 pass a single value on. This form wraps it in a one-element
                // array, which unwrapSingle turns back into the value once it reaches an operator.
                Object[] values = {value};
                return new ParseAction(89, values);
            }
            case 267: {
                Object resultValue = null;
                // Cases 267–275 are the operand forms of symbol 91: numbers, strings, a column
                // wrapped in a Constant, other values, null (271), Literals, lists and
                // FunctionNode -2.
                Number value = (Number) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(91, value);
            }
            case 268: {
                Object resultValue = null;
                String value = (String) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(91, value);
            }
            case 269: {
                Object resultValue = null;
                ColumnSource name = (ColumnSource) ((ParseAction) stack.at(top - 0)).value;
                Constant value = new Constant(name);
                return new ParseAction(91, value);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 270–299: operand forms and operator expressions of symbol 91. Cases 420–445
     * repeat most of these actions for symbol 92, but only case 295 marks a sub-query operand of
     * IN.
     */
    private ParseAction reduceComparisons(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 270: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(91, value);
            }
            case 271:
                return new ParseAction(91, null);
            case 272: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(91, value);
            }
            case 273: {
                Object resultValue = null;
                Literal l = (Literal) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(91, l);
            }
            case 274: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                // A list at top - 1 collapses to its single element when it has one and otherwise
                // becomes an array. Example: [a] gives a, [a, b] gives {a, b}, and an empty list
                // gives an empty array.
                Object data = list.size() == 1 ? list.getAt(0) : list.toArray();
                return new ParseAction(91, data);
            }
            case 275: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 0)).value;
                // The whole list becomes the arguments of a FunctionNode of kind -2.
                FunctionNode expr = new FunctionNode(-2, list.toArray());
                return new ParseAction(91, expr);
            }
            case 276: {
                Object resultValue = null;
                // Fixed-code binary operators go through buildBinaryExpr with the operands at top
                // - 2 and top - 0; the operator token at top - 1 is not read. Cases 277–282, 284,
                // 288 and 289 do the same with their own codes.
                Object result = buildBinaryExpr(1051, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 277: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1061, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 278: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1062, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 279: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1052, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 280: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1053, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 281: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1054, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 282: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1055, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 283: {
                Object resultValue = null;
                Object leftExpr = ((ParseAction) stack.at(top - 2)).value;
                Object rightExpr = ((ParseAction) stack.at(top - 0)).value;
                // Unlike the other binary forms, this one builds FunctionNode 17 directly, so
                // one-element arrays are not unwrapped.
                FunctionNode func = new FunctionNode(17, new Object[]{leftExpr, rightExpr});
                return new ParseAction(91, func);
            }
            case 284: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1036, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 285:
            case 286:
            case 287: {
                Object resultValue = null;
                Object leftExpr = ((ParseAction) stack.at(top - 2)).value;
                ParseAction operator = (ParseAction) stack.at(top - 1);
                Object rightExpr = ((ParseAction) stack.at(top - 0)).value;
                // Cases 285–287 take the operator code from the middle token instead of a fixed
                // number.
                Object result = buildBinaryExpr(operator.code, leftExpr, rightExpr);
                return new ParseAction(91, result);
            }
            case 288: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1042, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 289: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1043, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 290: {
                Object resultValue = null;
                // Cases 290, 291 and 293 build unary expressions with fixed codes; 292 passes its
                // value on.
                Object result = ExprFactory.createUnary(1041, ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 291: {
                Object resultValue = null;
                Object result = ExprFactory.createUnary(1026, ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 292: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(91, value);
            }
            case 293: {
                Object resultValue = null;
                Object result = ExprFactory.createUnary(1058, ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(91, result);
            }
            case 294: {
                Object resultValue = null;
                Object left = ((ParseAction) stack.at(top - 2)).value;
                // The code is 1077 when the flag at top - 1 is null and 1076 for any Boolean,
                // FALSE included. The operand is at top - 2, and the symbol at top - 0 is not
                // read.
                Object expr = ExprFactory.createUnary(
                    (Boolean) ((ParseAction) stack.at(top - 1)).value == null ? 1077 : 1076, left);
                return new ParseAction(91, expr);
            }
            case 295: {
                Object resultValue = null;
                Object left = ((ParseAction) stack.at(top - 2)).value;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                Object operand = ((ParseAction) stack.at(top - 0)).value;
                // The left side must be one value after unwrapping. An array of two or more, or an
                // empty one, raises 'Syntax Error on IN expression.'
                Object check = unwrapSingle(left);
                if (check instanceof Object[]) {
                    throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
                }
                Object checkedOperand = unwrapSingle(operand);
                // A sub-query operand's ResultHolder gets kind 1081. If it is a holder case 395
                // recorded in parser.batchStack, the change shows there as well, since it is the
                // same object.
                if (checkedOperand instanceof ResultHolder) {
                    ((ResultHolder) checkedOperand).kind = 1081;
                }
                OperatorExpr op = OperatorExpr.createIn(check, not, checkedOperand);
                return new ParseAction(91, op);
            }
            case 296: {
                Object resultValue = null;
                Object left = ((ParseAction) stack.at(top - 3)).value;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 2)).value;
                if (unwrapSingle(left) instanceof Object[]) {
                    throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
                }
                // This IN form builds no expression. After the same left-side check, the result is
                // the constant FALSE when the flag is null and TRUE otherwise.
                Boolean result = not == null ? Boolean.FALSE : Boolean.TRUE;
                return new ParseAction(91, result);
            }
            case 297: {
                Object resultValue = null;
                Object left = ((ParseAction) stack.at(top - 3)).value;
                ParseAction operator = (ParseAction) stack.at(top - 2);
                Object pattern = ((ParseAction) stack.at(top - 1)).value;
                Character escape = (Character) ((ParseAction) stack.at(top - 0)).value;
                // The operator token gives both the LIKE code and a Boolean value. The escape is
                // the Character that cases 329 and 330 produce: a backslash from the empty form,
                // or the character given.
                OperatorExpr op = OperatorExpr.createLike(operator.code, left, pattern, escape,
                    (Boolean) operator.value);
                return new ParseAction(91, op);
            }
            case 298: {
                Object resultValue = null;
                Object expr = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(91, expr);
            }
            case 299: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 7)).value;
                // Cases 299 and 300 build BETWEEN expressions. Here the flag is at top - 7 and the
                // three operands at top - 5, - 3 and - 1, with TRUE as the last argument; case 300
                // reads five symbols and passes null instead.
                Object opExpr = OperatorExpr.createBetween(((ParseAction) stack.at(top - 5)).value, not,
                    ((ParseAction) stack.at(top - 3)).value, ((ParseAction) stack.at(top - 1)).value,
                    Boolean.TRUE);
                return new ParseAction(91, opExpr);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 300–329: the shorter BETWEEN, sub-query operands, subscripts on any expression,
     * and function calls of symbol 99, including aggregates, casts and trims.
     */
    private ParseAction reduceFunctionArgs(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 300: {
                Object resultValue = null;
                Object opExpr = OperatorExpr.createBetween(((ParseAction) stack.at(top - 4)).value,
                    (Boolean) ((ParseAction) stack.at(top - 3)).value,
                    ((ParseAction) stack.at(top - 2)).value, ((ParseAction) stack.at(top - 0)).value, null);
                return new ParseAction(91, opExpr);
            }
            case 301: {
                Object resultValue = null;
                // A sub-query operand passes unchanged here. Case 302 sets its kind to 1082 and
                // wraps it in an OperatorExpr with the flag, while 303 and 304 set kinds 1083 and
                // 1084 and return the holder itself; the kind is written on the holder object.
                ResultHolder bv = (ResultHolder) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(91, bv);
            }
            case 302: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                ResultHolder bv = (ResultHolder) ((ParseAction) stack.at(top - 0)).value;
                bv.kind = 1082;
                OperatorExpr expr = new OperatorExpr(1082, not, bv);
                return new ParseAction(91, expr);
            }
            case 303: {
                Object resultValue = null;
                ResultHolder bv = (ResultHolder) ((ParseAction) stack.at(top - 0)).value;
                bv.kind = 1083;
                return new ParseAction(91, bv);
            }
            case 304: {
                Object resultValue = null;
                ResultHolder bv = (ResultHolder) ((ParseAction) stack.at(top - 0)).value;
                bv.kind = 1084;
                return new ParseAction(91, bv);
            }
            case 305: {
                Object resultValue = null;
                Object left = ((ParseAction) stack.at(top - 3)).value;
                Object payload = ((ParseAction) stack.at(top - 1)).value;
                Object[] elements;
                // Same subscript chaining as case 59, but the base can be any expression: it is
                // neither cast to ColumnSource nor wrapped in a Constant. Example: f(x) indexed by
                // 1 then 2 gives OperatorExpr(1201, f(x), {1}) and then OperatorExpr(1201, f(x),
                // {1, 2}).
                if (left instanceof OperatorExpr && ((OperatorExpr) left).operator == 1201) {
                    OperatorExpr opExpr = (OperatorExpr) left;
                    left = opExpr.left;
                    elements = ArrayUtils.append((Object[]) opExpr.right, payload);
                } else {
                    elements = new Object[]{payload};
                }
                OperatorExpr expr = new OperatorExpr(1201, left, elements);
                return new ParseAction(91, expr);
            }
            case 306: {
                Object resultValue = null;
                // A call with no arguments: only the name at top - 2 is used.
                Object call = ExprFactory.createCall((String) ((ParseAction) stack.at(top - 2)).value);
                return new ParseAction(99, call);
            }
            case 307: {
                Object resultValue = null;
                // Aggregate call built from the name at top - 5, the two lists at top - 3 and top
                // - 2, and a String at top - 1. The second argument is null here and TRUE in case
                // 308, whose name sits one place deeper at top - 6.
                Object call = ExprFactory.createAggregateCall((String) ((ParseAction) stack.at(top - 5)).value, null,
                    (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value,
                    (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value,
                    (String) ((ParseAction) stack.at(top - 1)).value);
                return new ParseAction(99, call);
            }
            case 308: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 6)).value;
                ObjectArrayList parameters = (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value;
                ObjectArrayList exprs = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                String wide = (String) ((ParseAction) stack.at(top - 1)).value;
                Object call = ExprFactory.createAggregateCall(name, Boolean.TRUE, parameters, exprs, wide);
                return new ParseAction(99, call);
            }
            case 309: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 3)).value;
                // Only COUNT, in any letter case, may take *, and it gets one null argument
                // through new Object[1]. Example: count gives the call, while SUM raises
                // SQLException 270336.
                if (name.equalsIgnoreCase("COUNT")) {
                    Object call = ExprFactory.createCallWithArgs(name, new Object[1]);
                    return new ParseAction(99, call);
                }
                throw SQLState.SQLException("Syntax Error: COUNT(*) is only "
                    + "the aggregate function which could use * as parameter.",
                    270336);
            }
            case 310: {
                Object resultValue = null;
                // Cases 310–312 delegate to FunctionNode factories with two, three or two values;
                // 310 also passes a String option from top - 1.
                FunctionNode node = FunctionNode.createWithOption((String) ((ParseAction) stack.at(top - 6)).value,
                    ((ParseAction) stack.at(top - 4)).value, ((ParseAction) stack.at(top - 2)).value,
                    (String) ((ParseAction) stack.at(top - 1)).value);
                return new ParseAction(99, node);
            }
            case 311: {
                Object resultValue = null;
                FunctionNode func = FunctionNode.createTernary((String) ((ParseAction) stack.at(top - 7)).value,
                    ((ParseAction) stack.at(top - 5)).value, ((ParseAction) stack.at(top - 3)).value,
                    ((ParseAction) stack.at(top - 1)).value);
                return new ParseAction(99, func);
            }
            case 312: {
                Object resultValue = null;
                FunctionNode func = FunctionNode.createBinary((String) ((ParseAction) stack.at(top - 5)).value,
                    ((ParseAction) stack.at(top - 3)).value, ((ParseAction) stack.at(top - 1)).value);
                return new ParseAction(99, func);
            }
            case 313: {
                Object resultValue = null;
                // Cast forms fill a missing precision or scale with 0. Case 313 passes (expr,
                // type, 0, 0), 314 passes the precision from top - 2 and then 0, and 315 passes
                // both numbers, each cut to int.
                FunctionNode node = FunctionNode.createCast(((ParseAction) stack.at(top - 3)).value,
                    (String) ((ParseAction) stack.at(top - 1)).value, 0, 0);
                return new ParseAction(99, node);
            }
            case 314: {
                Object resultValue = null;
                FunctionNode node = FunctionNode.createCast(((ParseAction) stack.at(top - 6)).value,
                    (String) ((ParseAction) stack.at(top - 4)).value,
                    ((Number) ((ParseAction) stack.at(top - 2)).value).intValue(), 0);
                return new ParseAction(99, node);
            }
            case 315: {
                Object resultValue = null;
                Object expr = ((ParseAction) stack.at(top - 8)).value;
                String type = (String) ((ParseAction) stack.at(top - 6)).value;
                Number precision = (Number) ((ParseAction) stack.at(top - 4)).value;
                Number scale = (Number) ((ParseAction) stack.at(top - 2)).value;
                FunctionNode node = FunctionNode.createCast(expr, type, precision.intValue(), scale.intValue());
                return new ParseAction(99, node);
            }
            case 316: {
                Object resultValue = null;
                Object colName = ((ParseAction) stack.at(top - 1)).value;
                // One-argument FunctionNode of kind 103 around the value at top - 1.
                FunctionNode node = new FunctionNode(103, new Object[]{colName});
                return new ParseAction(99, node);
            }
            case 317: {
                Object resultValue = null;
                String trimChars = (String) ((ParseAction) stack.at(top - 3)).value;
                // Trim forms: 317 gives the characters and trims BOTH, 318 gives a side and trims
                // a single space, and 319 gives both side and characters.
                FunctionNode funcNode = FunctionNode.createTrim(((ParseAction) stack.at(top - 1)).value,
                    trimChars, "BOTH");
                return new ParseAction(99, funcNode);
            }
            case 318: {
                Object resultValue = null;
                String side = (String) ((ParseAction) stack.at(top - 3)).value;
                FunctionNode funcNode = FunctionNode.createTrim(((ParseAction) stack.at(top - 1)).value, " ", side);
                return new ParseAction(99, funcNode);
            }
            case 319: {
                Object resultValue = null;
                String side = (String) ((ParseAction) stack.at(top - 4)).value;
                String trimChars = (String) ((ParseAction) stack.at(top - 3)).value;
                FunctionNode funcNode = FunctionNode.createTrim(((ParseAction) stack.at(top - 1)).value,
                    trimChars, side);
                return new ParseAction(99, funcNode);
            }
            case 320:
                // Optional alias under 101, null when absent; case 326 attaches it only when
                // present.
                return new ParseAction(101, null);
            case 321: {
                Object resultValue = null;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(101, alias);
            }
            case 322: {
                Object resultValue = null;
                Object col = ((ParseAction) stack.at(top - 0)).value;
                // Cases 322–325 build object lists 113 and 114, each appended in place.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(col);
                return new ParseAction(113, list);
            }
            case 323: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object col = ((ParseAction) stack.at(top - 0)).value;
                list.add(col);
                return new ParseAction(113, list);
            }
            case 324: {
                Object resultValue = null;
                Object col = ((ParseAction) stack.at(top - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(col);
                return new ParseAction(114, list);
            }
            case 325: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object col = ((ParseAction) stack.at(top - 0)).value;
                list.add(col);
                return new ParseAction(114, list);
            }
            case 326: {
                Object resultValue = null;
                Object name = ((ParseAction) stack.at(top - 1)).value;
                String alias = (String) ((ParseAction) stack.at(top - 0)).value;
                Object entry;
                if (alias != null) {
                    // An alias is attached through FunctionNode.attachAlias only when one was
                    // given; otherwise the value is used as is.
                    entry = FunctionNode.attachAlias(name, alias);
                } else {
                    entry = name;
                }
                return new ParseAction(118, entry);
            }
            case 327: {
                Object resultValue = null;
                Number value = (Number) ((ParseAction) stack.at(top - 0)).value;
                // Cases 327 and 328 both pass a Number under 86.
                return new ParseAction(86, value);
            }
            case 328: {
                Object resultValue = null;
                Number value = (Number) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(86, value);
            }
            case 329: {
                Object resultValue = null;
                // Empty escape form: it reads nothing and yields a backslash under 97, the default
                // whenever case 330 does not apply.
                Character value = new Character('\\');
                return new ParseAction(97, value);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 330–359: the explicit escape, patterns and operands of symbol 95, alias lists,
     * an ifExists statement (344), index name lists, dotted names and small optional values.
     */
    private ParseAction reduceLikeEscape(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 330: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                // The escape value must be a Character; anything else raises SQLException 270336
                // asking for {escape 'escape-character'}.
                if (value instanceof Character) {
                    Character escape = (Character) value;
                    return new ParseAction(97, escape);
                }
                throw SQLState.SQLException("Syntax Error: {escape 'escape-character'}"
                    + " should be used in SQL LIKE/ILIKE clause",
                    270336);
            }
            case 331: {
                Object resultValue = null;
                // Cases 331–336 are the pattern and the forms of symbol 95. They cover a pattern
                // call from a name and a value, plain values, Literals, one-argument calls with a
                // String key or a Literal, and a value taken from top - 1.
                Object func = FunctionNode.createPattern((String) ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 1)).value);
                return new ParseAction(93, func);
            }
            case 332: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(95, value);
            }
            case 333: {
                Object resultValue = null;
                Literal l = (Literal) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(95, l);
            }
            case 334: {
                Object resultValue = null;
                String funcName = (String) ((ParseAction) stack.at(top - 3)).value;
                String key = (String) ((ParseAction) stack.at(top - 1)).value;
                Object call = ExprFactory.createCallWithArgs(funcName, new Object[]{key});
                return new ParseAction(95, call);
            }
            case 335: {
                Object resultValue = null;
                String funcName = (String) ((ParseAction) stack.at(top - 3)).value;
                Literal table = (Literal) ((ParseAction) stack.at(top - 1)).value;
                Object call = ExprFactory.createCallWithArgs(funcName, new Object[]{table});
                return new ParseAction(95, call);
            }
            case 336: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 1)).value;
                return new ParseAction(95, value);
            }
            case 337: {
                Object resultValue = null;
                // Cases 337 and 338 build symbol 96: a name, or operator 1061 with a String right
                // side, the same code cases 277 and 423 use.
                String name = (String) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(96, name);
            }
            case 338: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1061, ((ParseAction) stack.at(top - 2)).value,
                    (String) ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(96, result);
            }
            case 339: {
                Object resultValue = null;
                ObjectArrayList list = new ObjectArrayList(10);
                // Symbol 120 starts with one null entry (339) or with an alias (340). Case 341
                // appends two entries per step, the alias at top - 2 and the table alias at top -
                // 0. Example: a, then x with y, gives [a, x, y].
                list.add(null);
                return new ParseAction(120, list);
            }
            case 340: {
                Object resultValue = null;
                Object alias = ((ParseAction) stack.at(top - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(alias);
                return new ParseAction(120, list);
            }
            case 341: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 4)).value;
                Object alias = ((ParseAction) stack.at(top - 2)).value;
                Object tableAlias = ((ParseAction) stack.at(top - 0)).value;
                list.add(alias);
                list.add(tableAlias);
                return new ParseAction(120, list);
            }
            case 342: {
                Object resultValue = null;
                ObjectArrayList nameList = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                // Cases 342 and 343 take a name list from top - 1 and then append further targets
                // to it in place.
                return new ParseAction(119, nameList);
            }
            case 343: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value;
                Object target = ((ParseAction) stack.at(top - 1)).value;
                list.add(target);
                return new ParseAction(119, list);
            }
            case 344: {
                Object resultValue = null;
                Boolean ifExists = (Boolean) ((ParseAction) stack.at(top - 4)).value;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value;
                String name = (String) ((ParseAction) stack.at(top - 2)).value;
                QualifiedName table = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                // Stack order and constructor order differ: the flag is at top - 4, the list at
                // top - 3, the name at top - 2 and the table at top - 0, but JoinExpr takes (flag,
                // table, name, list).
                JoinExpr result = new JoinExpr(ifExists, table, name, list);
                return new ParseAction(16, result);
            }
            case 345:
                // Optional list under 103, null when absent.
                return new ParseAction(103, null);
            case 346: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(103, list);
            }
            case 347: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 0)).value;
                // Index column names under 102 mix two shapes in one list: plain Strings (347,
                // 348) and {name, index} pairs (349, 350). Case 360 reads a pair's second slot as
                // the sort order and gives plain names 0.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(name);
                return new ParseAction(102, list);
            }
            case 348: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                String name = (String) ((ParseAction) stack.at(top - 0)).value;
                list.add(name);
                return new ParseAction(102, list);
            }
            case 349: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 3)).value;
                Number index = (Number) ((ParseAction) stack.at(top - 1)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(new Object[]{name, index});
                return new ParseAction(102, list);
            }
            case 350: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 5)).value;
                String name = (String) ((ParseAction) stack.at(top - 3)).value;
                Number index = (Number) ((ParseAction) stack.at(top - 1)).value;
                list.add(new Object[]{name, index});
                return new ParseAction(102, list);
            }
            case 351: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                QualifiedName table = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                // ReindexStatement gets the table at top - 0 and the list at top - 2.
                ReindexStatement clause = new ReindexStatement(table, list);
                return new ParseAction(17, clause);
            }
            case 352:
                // Optional list under 104.
                return new ParseAction(104, null);
            case 353: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(104, list);
            }
            case 354: {
                Object resultValue = null;
                String value = (String) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(65, value);
            }
            case 355: {
                Object resultValue = null;
                String db = (String) ((ParseAction) stack.at(top - 2)).value;
                String value = (String) ((ParseAction) stack.at(top - 0)).value;
                // Joins two parts with a dot. Example: a and b give a.b.
                String newValue = db + "." + value;
                return new ParseAction(65, newValue);
            }
            case 356: {
                Object resultValue = null;
                String value = (String) ((ParseAction) stack.at(top - 0)).value;
                // String list under 77; cases 358 and 359 give an optional String under 108.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(value);
                return new ParseAction(77, list);
            }
            case 357: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                String value = (String) ((ParseAction) stack.at(top - 0)).value;
                list.add(value);
                return new ParseAction(77, list);
            }
            case 358:
                return new ParseAction(108, null);
            case 359: {
                Object resultValue = null;
                String value = (String) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(108, value);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 360–389: the index statement with its column entries and flags, catalog paths,
     * table-level statements, and the alter actions collected into an AlterSpec.
     */
    private ParseAction reduceIndexAndView(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 360: {
                Object resultValue = null;
                // Builds an index statement from nine symbols: the keyword at top - 8, a flag, the
                // name list, the index name, the table at top - 3 and the expression list at top -
                // 1. Names and expressions are matched by position, so their counts must agree.
                ParseAction action = (ParseAction) stack.at(top - 8);
                Boolean ifNotExists = (Boolean) ((ParseAction) stack.at(top - 7)).value;
                ObjectArrayList idxNames = (ObjectArrayList) ((ParseAction) stack.at(top - 6)).value;
                String idxName = (String) ((ParseAction) stack.at(top - 5)).value;
                QualifiedName onTable = (QualifiedName) ((ParseAction) stack.at(top - 3)).value;
                ObjectArrayList idxList = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                if (idxNames.size() != idxList.size()) {
                    // More names than expressions is always an error, and the message counts the
                    // missing expressions. Example: 3 names and 1 expression report 2 missing.
                    if (idxNames.size() > idxList.size()) {
                        throw SQLState.SQLException("Create Index Grammar Error: indexName list must correspond to index expression list, but you had missed "
                                + (idxNames.size() - idxList.size()) + " index expression.", 270336);
                    }
                    if (idxNames.size() < idxList.size()) {
                        // Fewer names is refused unless the composite merge below succeeds and
                        // clears act. Example: 1 name over 3 expressions whose merge fails reports
                        // 2 missing names.
                        int act = 1;
                        // A single index name over several plain expressions with equal flags becomes one composite entry.
                        if (idxNames.size() == 1) {
                            ColumnDef composite = new ColumnDef();
                            Constant[] newExpr = new Constant[idxList.size()];
                            boolean[] newDesc = new boolean[newExpr.length];
                            int idx = 0;
                            for (; idx < newExpr.length; idx++) {
                                ColumnDef def = (ColumnDef) idxList.getAt(idx);
                                // The merge stops at the first entry with a filter or a
                                // non-Constant expression. Past the first entry, it also stops at
                                // one whose flags differ from the composite, which copyFrom filled
                                // from the first entry.
                                if (def.getFilter() != null || !(def.getExpression() instanceof Constant)) {
                                    break;
                                }
                                if (idx == 0) {
                                    def = (ColumnDef) idxList.getAt(idx);
                                    composite.copyFrom(def);
                                } else if (composite.getFlags() != def.getFlags()) {
                                    break;
                                }
                                newExpr[idx] = (Constant) def.getExpression();
                                // Each entry contributes its expression and the first slot of its
                                // descending array.
                                newDesc[idx] = def.descending[0];
                            }
                            // Only a merge that reached the end replaces the list with the single
                            // composite. Its expressions, descending flags and SQL text from
                            // ExprFactory.toSqlText all come from the collected arrays. Example:
                            // one name over a ascending and b descending gives one entry with
                            // expressions {a, b} and descending {false, true}.
                            if (idx == idxList.size()) {
                                idxList.clear();
                                idxList.add(composite);
                                composite.setExpression(newExpr);
                                composite.descending = newDesc;
                                composite.expression = ExprFactory.toSqlText(newExpr);
                                act = 0;
                            }
                        }
                        if (act != 0) {
                            throw SQLState.SQLException("Create Index Grammar Error: indexName list must correspond to index expression list, but you had missed "
                                    + (idxList.size() - idxNames.size()) + " indexName.", 270336);
                        }
                    }
                }
                // After the checks both lists have the same size, so the loop pairs name i with
                // entry i.
                for (int i = 0; i < idxList.size(); i++) {
                    Object idxColName = idxNames.getAt(i);
                    ColumnDef colDef = (ColumnDef) idxList.getAt(i);
                    // A {name, index} pair from cases 349 and 350 sets both the name and the sort
                    // order from its number, while a plain name gets sort order 0. Example: {c, 2}
                    // gives name c and sort order 2.
                    if (idxColName instanceof Object[]) {
                        colDef.setName(((Object[]) idxColName)[0]);
                        colDef.sortOrder = ((Number) ((Object[]) idxColName)[1]).intValue();
                    } else {
                        colDef.setName(idxColName);
                        colDef.sortOrder = 0;
                    }
                }
                // The keyword code decides the flag: code 1 gives TRUE and any other code gives
                // null.
                IndexStatement idx = new IndexStatement(ifNotExists, onTable, idxName,
                    action.code == 1 ? Boolean.TRUE : null, idxList);
                return new ParseAction(15, idx);
            }
            case 361: {
                Object resultValue = null;
                ColumnDef def = (ColumnDef) ((ParseAction) stack.at(top - 0)).value;
                // Index entries under 105, appended in place by case 362.
                ObjectArrayList elements = new ObjectArrayList(10);
                elements.add(def);
                return new ParseAction(105, elements);
            }
            case 362: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                ColumnDef def = (ColumnDef) ((ParseAction) stack.at(top - 0)).value;
                list.add(def);
                return new ParseAction(105, list);
            }
            case 363: {
                Object resultValue = null;
                Object command = ((ParseAction) stack.at(top - 1)).value;
                ColumnDef defineCol = (ColumnDef) ((ParseAction) stack.at(top - 0)).value;
                // The entry at top - 0 is built by case 364 before its expression is known. This
                // rule then stores the expression both as toString text and as the object.
                defineCol.expression = command.toString();
                defineCol.setExpression(command);
                return new ParseAction(106, defineCol);
            }
            case 364: {
                Object resultValue = null;
                Boolean primaryKey = (Boolean) ((ParseAction) stack.at(top - 3)).value;
                Boolean unique = (Boolean) ((ParseAction) stack.at(top - 2)).value;
                Boolean desc = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                Object filter = ((ParseAction) stack.at(top - 0)).value;
                ColumnDef def = new ColumnDef();
                // setFlags is called with 1, then with 4 when a primary-key flag is present, then
                // with 2 when a unique flag is present, in that order.
                def.setFlags(1);
                if (primaryKey != null) {
                    def.setFlags(4);
                }
                if (unique != null) {
                    def.setFlags(2);
                }
                // A one-slot descending array, true whenever the flag is non-null, TRUE and FALSE
                // alike; case 360 reads slot 0 when building a composite.
                def.descending = new boolean[]{desc != null};
                if (filter != null) {
                    // A filter is stored twice, as toString text and as the object; case 360
                    // checks getFilter() to stop a composite merge.
                    def.filter = filter.toString();
                    def.setFilter(filter);
                }
                return new ParseAction(107, def);
            }
            case 365:
                // Cases 365–373 are optional values. 365 and 366 are two empty forms of 109, and
                // 368, 370 and 372 give null for 110, 111 and 112; the rest give TRUE or the
                // reduced value.
                return new ParseAction(109, null);
            case 366:
                return new ParseAction(109, null);
            case 367: {
                Object resultValue = null;
                Boolean value = Boolean.TRUE;
                return new ParseAction(109, value);
            }
            case 368:
                return new ParseAction(110, null);
            case 369: {
                Object resultValue = null;
                Boolean value = Boolean.TRUE;
                return new ParseAction(110, value);
            }
            case 370:
                return new ParseAction(111, null);
            case 371: {
                Object resultValue = null;
                Boolean value = Boolean.TRUE;
                return new ParseAction(111, value);
            }
            case 372:
                return new ParseAction(112, null);
            case 373: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(112, value);
            }
            case 374: {
                Object resultValue = null;
                Boolean ifNotExists = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                String catalogPath = (String) ((ParseAction) stack.at(top - 0)).value;
                // Cases 374–376: a catalog statement and a path joined from parts with one slash
                // at each joint.
                BooleanValueType seq = new BooleanValueType(ifNotExists, catalogPath);
                return new ParseAction(18, seq);
            }
            case 375: {
                Object resultValue = null;
                String path = (String) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(74, path);
            }
            case 376: {
                Object resultValue = null;
                String left = (String) ((ParseAction) stack.at(top - 2)).value;
                String right = (String) ((ParseAction) stack.at(top - 0)).value;
                String result;
                // A slash is added only when neither side has one at the joint. Examples: a and b
                // give a/b; a/ and b, or a and /b, also give a/b; a/ and /b keep both slashes and
                // give a//b.
                if (!left.endsWith("/") && !right.startsWith("/")) {
                    result = left + "/" + right;
                } else {
                    result = left + right;
                }
                return new ParseAction(74, result);
            }
            case 377: {
                Object resultValue = null;
                Boolean ifNotExists = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                QualifiedName table = (QualifiedName) ((ParseAction) stack.at(top - 0)).value;
                // Cases 377 and 378 build a SqlHolder with no argument or with the Literal at top
                // - 0.
                SqlHolder stat = new SqlHolder(ifNotExists, table, null);
                return new ParseAction(19, stat);
            }
            case 378: {
                Object resultValue = null;
                Boolean ifNotExists = (Boolean) ((ParseAction) stack.at(top - 2)).value;
                QualifiedName table = (QualifiedName) ((ParseAction) stack.at(top - 1)).value;
                Literal arg = (Literal) ((ParseAction) stack.at(top - 0)).value;
                SqlHolder stat = new SqlHolder(ifNotExists, table, arg);
                return new ParseAction(19, stat);
            }
            case 379: {
                Object resultValue = null;
                Boolean ifExists = (Boolean) ((ParseAction) stack.at(top - 2)).value;
                QualifiedName obj = (QualifiedName) ((ParseAction) stack.at(top - 1)).value;
                AlterSpec spec = (AlterSpec) ((ParseAction) stack.at(top - 0)).value;
                // An alter statement with the given ifExists flag and the collected AlterSpec.
                // Case 380 builds its own spec, with key 15 mapped to a one-column list, and
                // passes Boolean.FALSE for the flag.
                AlterTableStatement constr = new AlterTableStatement(ifExists, obj, spec);
                return new ParseAction(5, constr);
            }
            case 380: {
                Object resultValue = null;
                QualifiedName obj = (QualifiedName) ((ParseAction) stack.at(top - 2)).value;
                String column = (String) ((ParseAction) stack.at(top - 0)).value;
                AlterSpec spec = new AlterSpec();
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(column);
                spec.put(15, list);
                AlterTableStatement constr = new AlterTableStatement(Boolean.FALSE, obj, spec);
                return new ParseAction(5, constr);
            }
            case 381: {
                Object resultValue = null;
                // Alter actions are grouped by key. The first action makes a spec with a one-item
                // list, and case 382 appends each later action to its key's list, creating the
                // list on first use. Example: actions keyed 99, 102, 99 give {99: [c1, c3], 102:
                // [c2]}.
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                AlterSpec spec = new AlterSpec();
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(action.value);
                spec.put(action.key, list);
                return new ParseAction(80, spec);
            }
            case 382: {
                Object resultValue = null;
                AlterSpec spec = (AlterSpec) ((ParseAction) stack.at(top - 2)).value;
                ParseAction action = (ParseAction) ((ParseAction) stack.at(top - 0)).value;
                ObjectArrayList list = (ObjectArrayList) spec.get(action.key);
                if (list == null) {
                    list = new ObjectArrayList(10);
                    spec.put(action.key, list);
                }
                list.add(action.value);
                return new ParseAction(80, spec);
            }
            case 383: {
                Object resultValue = null;
                String key = (String) ((ParseAction) stack.at(top - 1)).value;
                DataType col = (DataType) ((ParseAction) stack.at(top - 0)).value;
                col.setColumnName(key);
                // Cases 383–389 each wrap one alter action in a new ParseAction tagged 99, 102,
                // 73, 100, 15 or 165, holding its payload. The payloads are DataTypes named from
                // top - 1, a String, a {store, schema} String array, a single String or a
                // ConstraintDef. Cases 384 and 385 build the same record.
                ParseAction action = new ParseAction(99, col);
                return new ParseAction(81, action);
            }
            case 384: {
                Object resultValue = null;
                String key = (String) ((ParseAction) stack.at(top - 1)).value;
                DataType col = (DataType) ((ParseAction) stack.at(top - 0)).value;
                col.setColumnName(key);
                ParseAction action = new ParseAction(102, col);
                return new ParseAction(81, action);
            }
            case 385: {
                Object resultValue = null;
                String key = (String) ((ParseAction) stack.at(top - 1)).value;
                DataType col = (DataType) ((ParseAction) stack.at(top - 0)).value;
                col.setColumnName(key);
                ParseAction action = new ParseAction(102, col);
                return new ParseAction(81, action);
            }
            case 386: {
                Object resultValue = null;
                String data = (String) ((ParseAction) stack.at(top - 0)).value;
                ParseAction action = new ParseAction(73, data);
                return new ParseAction(81, action);
            }
            case 387: {
                Object resultValue = null;
                String store = (String) ((ParseAction) stack.at(top - 2)).value;
                String schema = (String) ((ParseAction) stack.at(top - 0)).value;
                ParseAction action = new ParseAction(100, new String[]{store, schema});
                return new ParseAction(81, action);
            }
            case 388: {
                Object resultValue = null;
                String store = (String) ((ParseAction) stack.at(top - 0)).value;
                ParseAction action = new ParseAction(15, store);
                return new ParseAction(81, action);
            }
            case 389: {
                Object resultValue = null;
                ConstraintDef data = (ConstraintDef) ((ParseAction) stack.at(top - 0)).value;
                ParseAction action = new ParseAction(165, data);
                return new ParseAction(81, action);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 390–419: optional flags, sub-query bookkeeping on the parser's level stacks
     * (394–397), table constraints, view definitions, and operand forms of symbol 92.
     */
    private ParseAction reduceInsertAndUpdate(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 390:
                // Cases 390–393: symbol 84 is null or TRUE, and symbol 85 is null or FALSE.
                return new ParseAction(84, null);
            case 391: {
                Object resultValue = null;
                Boolean value = Boolean.TRUE;
                return new ParseAction(84, value);
            }
            case 392:
                return new ParseAction(85, null);
            case 393: {
                Object resultValue = null;
                Boolean value = Boolean.FALSE;
                return new ParseAction(85, value);
            }
            case 394: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 0);
                // Opening a sub-query raises parser.stackIndex by one and case 395 lowers it
                // again, so each opening must be matched by one completion for the statement
                // rules' level test to hold.
                parser.stackIndex++;
                return new ParseAction(138, resultValue);
            }
            // Traced from stackIndex 0 with no levels, a nested pair goes as follows. The outer
            // opening makes stackIndex 1 and the inner one 2. The inner completion pads to two
            // levels, drops to 1 and records itself at level 1. The outer completion finds size 2
            // > 1, attaches level 1's lists to the outer select, drops to 0 and records itself at
            // level 0.
            case 395: {
                Object resultValue = null;
                if (((ParseAction) stack.at(top - 2)).value != null) {
                    ResultHolder parent = (ResultHolder) ((ParseAction) stack.at(top - 2)).value;
                }
                ParseAction begin = (ParseAction) stack.at(top - 3);
                SelectStatement select = (SelectStatement) ((ParseAction) stack.at(top - 1)).value;
                ParseAction end = (ParseAction) stack.at(top - 0);
                // The sub-query's own SQL text runs from the opening token's startPos to the
                // closing token's endPos, so startPos 20 and endPos 45 give sqlText.substring(20,
                // 45). The text becomes select.objectName and also the ResultHolder's text.
                select.objectName = parser.sqlText.substring((int) begin.startPos, (int) end.endPos);
                SubQuery result = new SubQuery(select);
                ResultHolder bValue = new ResultHolder(select.objectName);
                // Lists at the inner level exist only if a nested sub-query recorded them. They
                // become this select's children and parameters, and the same values go to the
                // SubQuery's origin and the holder's alias.
                if (parser.originStack.size() > parser.stackIndex) {
                    result.origin = select.children = SubQuery.of((ObjectArrayList) parser.originStack.get(parser.stackIndex));
                    bValue.alias = select.parameters = ResultHolder.of((ObjectArrayList) parser.batchStack.get(parser.stackIndex));
                }
                // Pads originStack and batchStack with empty lists so that the outer level,
                // stackIndex - 1, exists before it is written. Example: with no levels and
                // stackIndex 1, one pair is added, and level 0 then receives this sub-query.
                while (parser.originStack.size() < parser.stackIndex) {
                    parser.originStack.add(new ObjectArrayList(5));
                    parser.batchStack.add(new ObjectArrayList(5));
                }
                // Back at the outer level, the SubQuery and its ResultHolder are appended at the
                // same position in the two parallel lists. Cases 184, 396 and 397 read the last
                // origin entry, and cases 295 and 301–304 may change the holder returned here.
                parser.stackIndex--;
                ((ObjectArrayList) parser.originStack.getAt(parser.stackIndex)).add(result);
                ((ObjectArrayList) parser.batchStack.getAt(parser.stackIndex)).add(bValue);
                return new ParseAction(30, bValue);
            }
            case 396: {
                Object resultValue = null;
                String data = (String) ((ParseAction) stack.at(top - 2)).value;
                // Cases 396 and 397 name a sub-query. The holder at top - 0 is marked with
                // setMarked(true), and the CursorStatement takes the last entry of the current
                // level's origin list, which case 395 has just added. Example: a level list of two
                // entries gives index 1. Case 397 also stores the column list from top - 3.
                ParseAction action = (ParseAction) stack.at(top - 1);
                ((ResultHolder) ((ParseAction) stack.at(top - 0)).value).setMarked(true);
                ObjectArrayList originList = (ObjectArrayList) parser.originStack.getAt(parser.stackIndex);
                int idx = originList.size() - 1;
                CursorStatement expr = new CursorStatement(idx, (SubQuery) originList.getAt(idx), parser.getLocation());
                expr.setName(data);
                return new ParseAction(31, expr);
            }
            case 397: {
                Object resultValue = null;
                String data = (String) ((ParseAction) stack.at(top - 5)).value;
                ObjectArrayList elements = (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value;
                ParseAction action = (ParseAction) stack.at(top - 1);
                ((ResultHolder) ((ParseAction) stack.at(top - 0)).value).setMarked(true);
                ObjectArrayList originList = (ObjectArrayList) parser.originStack.getAt(parser.stackIndex);
                int idx = originList.size() - 1;
                CursorStatement expr = new CursorStatement(idx, (SubQuery) originList.getAt(idx), parser.getLocation());
                expr.setName(data);
                expr.columnNames = elements;
                return new ParseAction(31, expr);
            }
            case 398: {
                Object resultValue = null;
                CursorStatement expr = (CursorStatement) ((ParseAction) stack.at(top - 0)).value;
                // Named sub-queries collect under 32, and cases 400 and 401 make the list
                // optional.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(expr);
                return new ParseAction(32, list);
            }
            case 399: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                CursorStatement expr = (CursorStatement) ((ParseAction) stack.at(top - 0)).value;
                list.add(expr);
                return new ParseAction(32, list);
            }
            case 400:
                return new ParseAction(33, null);
            case 401: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(33, list);
            }
            case 402: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 4)).value;
                ObjectArrayList columns = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                // Cases 402–405 build constraints of kinds 116 and 94, either named from top - 4
                // or unnamed with null; the columns are at top - 1 in all four.
                ConstraintDef stat = new ConstraintDef(116, name, columns);
                return new ParseAction(136, stat);
            }
            case 403: {
                Object resultValue = null;
                ObjectArrayList columns = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                ConstraintDef stat = new ConstraintDef(116, null, columns);
                return new ParseAction(136, stat);
            }
            case 404: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 4)).value;
                ObjectArrayList columns = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                ConstraintDef stat = new ConstraintDef(94, name, columns);
                return new ParseAction(136, stat);
            }
            case 405: {
                Object resultValue = null;
                ObjectArrayList columns = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                ConstraintDef stat = new ConstraintDef(94, null, columns);
                return new ParseAction(136, stat);
            }
            case 406: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 5)).value;
                String keyword = (String) ((ParseAction) stack.at(top - 2)).value;
                Object check = ((ParseAction) stack.at(top - 1)).value;
                // Kind 113 carries no columns; the value at top - 1 is stored as its payload.
                ConstraintDef stat = new ConstraintDef(113, name, null);
                stat.payload = check;
                return new ParseAction(136, stat);
            }
            case 407: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 10)).value;
                ObjectArrayList columns = (ObjectArrayList) ((ParseAction) stack.at(top - 7)).value;
                String refTable = (String) ((ParseAction) stack.at(top - 4)).value;
                ObjectArrayList refColumns = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                ParseAction action = (ParseAction) stack.at(top - 0);
                ConstraintDef stat = new ConstraintDef(166, name, columns);
                stat.alias = refTable;
                stat.options = refColumns;
                // Kind 166 stores the referenced table in alias, the referenced columns in options
                // and the trailing token's code in collation.
                stat.collation = action.code;
                return new ParseAction(136, stat);
            }
            case 408: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 9)).value;
                ObjectArrayList columns = (ObjectArrayList) ((ParseAction) stack.at(top - 6)).value;
                String refTable = (String) ((ParseAction) stack.at(top - 3)).value;
                ObjectArrayList refColumns = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                ConstraintDef stat = new ConstraintDef(166, name, columns);
                stat.alias = refTable;
                stat.options = refColumns;
                // Case 408 compares the two column lists and refuses a size mismatch with vendor
                // code 270337, not the 270336 used elsewhere. Example: columns (a, b) against one
                // referenced column fail.
                if (stat.columns.size() != stat.options.size()) {
                    throw SQLState.SQLException("Insert Grammar Error: primary key column-name list"
                        + " must correspond to foreign key column-name list",
                        270337);
                }
                return new ParseAction(136, stat);
            }
            case 409: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 2);
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 1)).value;
                SelectStatement select = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                // Cases 409–412 build a CreateViewStatement from the keyword action, the name and
                // the select, with null or the list from top - 2; 411 and 412 repeat 409 and 410
                // exactly.
                CreateViewStatement delete = new CreateViewStatement(action, target, null, select);
                return new ParseAction(29, delete);
            }
            case 410: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 5);
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 4)).value;
                ObjectArrayList joins = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                SelectStatement select = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                CreateViewStatement delete = new CreateViewStatement(action, target, joins, select);
                return new ParseAction(29, delete);
            }
            case 411: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 2);
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 1)).value;
                SelectStatement select = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                CreateViewStatement delete = new CreateViewStatement(action, target, null, select);
                return new ParseAction(29, delete);
            }
            case 412: {
                Object resultValue = null;
                ParseAction action = (ParseAction) stack.at(top - 5);
                QualifiedName target = (QualifiedName) ((ParseAction) stack.at(top - 4)).value;
                ObjectArrayList joins = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                SelectStatement select = (SelectStatement) ((ParseAction) stack.at(top - 0)).value;
                CreateViewStatement delete = new CreateViewStatement(action, target, joins, select);
                return new ParseAction(29, delete);
            }
            case 413: {
                Object resultValue = null;
                Number value = (Number) ((ParseAction) stack.at(top - 0)).value;
                // Cases 413–419 are the operand forms of symbol 92, parallel to 267–273, with 417
                // as the null form.
                return new ParseAction(92, value);
            }
            case 414: {
                Object resultValue = null;
                String value = (String) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(92, value);
            }
            case 415: {
                Object resultValue = null;
                ColumnSource name = (ColumnSource) ((ParseAction) stack.at(top - 0)).value;
                Constant value = new Constant(name);
                return new ParseAction(92, value);
            }
            case 416: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(92, value);
            }
            case 417:
                return new ParseAction(92, null);
            case 418: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(92, value);
            }
            case 419: {
                Object resultValue = null;
                Literal value = (Literal) ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(92, value);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 420–449: the operator expressions of symbol 92, matching 274–299 except that
     * there is no FunctionNode 17 form and IN leaves a sub-query's kind untouched. The list 115
     * and the escape symbol 98 complete the block.
     */
    private ParseAction reduceSearchExprs(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 420: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 1)).value;
                // One element collapses to itself and more become an array, as in case 274.
                Object result = list.size() == 1 ? list.getAt(0) : list.toArray();
                return new ParseAction(92, result);
            }
            case 421: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 0)).value;
                FunctionNode expr = new FunctionNode(-2, list.toArray());
                return new ParseAction(92, expr);
            }
            case 422: {
                Object resultValue = null;
                // Fixed-code binary operators through buildBinaryExpr, with the same codes as
                // 276–282 and 284; the middle token is not read.
                Object result = buildBinaryExpr(1051, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 423: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1061, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 424: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1062, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 425: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1052, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 426: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1053, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 427: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1054, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 428: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1055, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 429: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1036, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 430:
            case 431:
            case 432: {
                Object resultValue = null;
                Object leftExpr = ((ParseAction) stack.at(top - 2)).value;
                ParseAction operator = (ParseAction) stack.at(top - 1);
                Object rightExpr = ((ParseAction) stack.at(top - 0)).value;
                // Cases 430–432 take the code from the operator token, like 285–287.
                Object result = buildBinaryExpr(operator.code, leftExpr, rightExpr);
                return new ParseAction(92, result);
            }
            case 433: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1042, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 434: {
                Object resultValue = null;
                Object result = buildBinaryExpr(1043, ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 435: {
                Object resultValue = null;
                Object result = ExprFactory.createUnary(1041, ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 436: {
                Object resultValue = null;
                Object result = ExprFactory.createUnary(1026, ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 437: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(92, value);
            }
            case 438: {
                Object resultValue = null;
                Object result = ExprFactory.createUnary(1058, ((ParseAction) stack.at(top - 0)).value);
                return new ParseAction(92, result);
            }
            case 439: {
                Object resultValue = null;
                Object left = ((ParseAction) stack.at(top - 2)).value;
                // 1077 when the flag is null and 1076 for any Boolean, as in case 294.
                Object expr = ExprFactory.createUnary(
                    (Boolean) ((ParseAction) stack.at(top - 1)).value == null ? 1077 : 1076, left);
                return new ParseAction(92, expr);
            }
            case 440: {
                Object resultValue = null;
                Object left = ((ParseAction) stack.at(top - 2)).value;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 1)).value;
                Object operand = ((ParseAction) stack.at(top - 0)).value;
                Object check = unwrapSingle(left);
                if (check instanceof Object[]) {
                    throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
                }
                // Same left-side check as case 295, but a sub-query operand is passed on without
                // its kind being set.
                OperatorExpr op = OperatorExpr.createIn(check, not, unwrapSingle(operand));
                return new ParseAction(92, op);
            }
            case 441: {
                Object resultValue = null;
                Object left = ((ParseAction) stack.at(top - 3)).value;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 2)).value;
                if (unwrapSingle(left) instanceof Object[]) {
                    throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
                }
                // Constant result as in case 296: FALSE when the flag is null and TRUE otherwise.
                Boolean result = not == null ? Boolean.FALSE : Boolean.TRUE;
                return new ParseAction(92, result);
            }
            case 442: {
                Object resultValue = null;
                Object left = ((ParseAction) stack.at(top - 3)).value;
                ParseAction operator = (ParseAction) stack.at(top - 2);
                Object pattern = ((ParseAction) stack.at(top - 1)).value;
                Character escape = (Character) ((ParseAction) stack.at(top - 0)).value;
                // LIKE with the escape from symbol 98, which case 448 defaults to a backslash.
                OperatorExpr op = OperatorExpr.createLike(operator.code, left, pattern, escape,
                    (Boolean) operator.value);
                return new ParseAction(92, op);
            }
            case 443: {
                Object resultValue = null;
                Object expr = ((ParseAction) stack.at(top - 0)).value;
                return new ParseAction(92, expr);
            }
            case 444: {
                Object resultValue = null;
                Boolean not = (Boolean) ((ParseAction) stack.at(top - 7)).value;
                // Cases 444 and 445 mirror 299 and 300.
                Object opExpr = OperatorExpr.createBetween(((ParseAction) stack.at(top - 5)).value, not,
                    ((ParseAction) stack.at(top - 3)).value, ((ParseAction) stack.at(top - 1)).value,
                    Boolean.TRUE);
                return new ParseAction(92, opExpr);
            }
            case 445: {
                Object resultValue = null;
                Object opExpr = OperatorExpr.createBetween(((ParseAction) stack.at(top - 4)).value,
                    (Boolean) ((ParseAction) stack.at(top - 3)).value,
                    ((ParseAction) stack.at(top - 2)).value, ((ParseAction) stack.at(top - 0)).value, null);
                return new ParseAction(92, opExpr);
            }
            case 446: {
                Object resultValue = null;
                Object col = ((ParseAction) stack.at(top - 0)).value;
                // Object list under 115, appended in place by case 447.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(col);
                return new ParseAction(115, list);
            }
            case 447: {
                Object resultValue = null;
                ObjectArrayList list = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                Object col = ((ParseAction) stack.at(top - 0)).value;
                list.add(col);
                return new ParseAction(115, list);
            }
            case 448: {
                Object resultValue = null;
                Character value = new Character('\\');
                return new ParseAction(98, value);
            }
            case 449: {
                Object resultValue = null;
                Object value = ((ParseAction) stack.at(top - 0)).value;
                // Same Character check and message as case 330, here for symbol 98.
                if (value instanceof Character) {
                    Character escape = (Character) value;
                    return new ParseAction(98, escape);
                }
                throw SQLState.SQLException("Syntax Error: {escape 'escape-character'}"
                    + " should be used in SQL LIKE/ILIKE clause",
                    270336);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }

    /**
     * Productions 450–464 repeat 331 and 306–319 for symbols 94 and 100, with the same factories,
     * stack positions and checks; only the number returned differs.
     */
    private ParseAction reduceFunctionCalls(int grammarIdx, ParserContext ctx, ParseStack stack, int top)
            throws Exception {
        switch (grammarIdx) {
            case 450: {
                Object resultValue = null;
                // Pattern call under 94, built from the name at top - 2 and the value at top - 1.
                Object func = FunctionNode.createPattern((String) ((ParseAction) stack.at(top - 2)).value,
                    ((ParseAction) stack.at(top - 1)).value);
                return new ParseAction(94, func);
            }
            case 451: {
                Object resultValue = null;
                // No-argument call under 100; only the name at top - 2 is read.
                Object call = ExprFactory.createCall((String) ((ParseAction) stack.at(top - 2)).value);
                return new ParseAction(100, call);
            }
            case 452: {
                Object resultValue = null;
                Object call = ExprFactory.createAggregateCall((String) ((ParseAction) stack.at(top - 5)).value, null,
                    (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value,
                    (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value,
                    (String) ((ParseAction) stack.at(top - 1)).value);
                return new ParseAction(100, call);
            }
            case 453: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 6)).value;
                ObjectArrayList parameters = (ObjectArrayList) ((ParseAction) stack.at(top - 3)).value;
                ObjectArrayList exprs = (ObjectArrayList) ((ParseAction) stack.at(top - 2)).value;
                String wide = (String) ((ParseAction) stack.at(top - 1)).value;
                Object call = ExprFactory.createAggregateCall(name, Boolean.TRUE, parameters, exprs, wide);
                return new ParseAction(100, call);
            }
            case 454: {
                Object resultValue = null;
                String name = (String) ((ParseAction) stack.at(top - 3)).value;
                // COUNT alone may take *, as in case 309.
                if (name.equalsIgnoreCase("COUNT")) {
                    Object call = ExprFactory.createCallWithArgs(name, new Object[1]);
                    return new ParseAction(100, call);
                }
                throw SQLState.SQLException("Syntax Error: COUNT(*) is only "
                    + "the aggregate function which could use * as parameter.",
                    270336);
            }
            case 455: {
                Object resultValue = null;
                FunctionNode node = FunctionNode.createWithOption((String) ((ParseAction) stack.at(top - 6)).value,
                    ((ParseAction) stack.at(top - 4)).value, ((ParseAction) stack.at(top - 2)).value,
                    (String) ((ParseAction) stack.at(top - 1)).value);
                return new ParseAction(100, node);
            }
            case 456: {
                Object resultValue = null;
                FunctionNode func = FunctionNode.createTernary((String) ((ParseAction) stack.at(top - 7)).value,
                    ((ParseAction) stack.at(top - 5)).value, ((ParseAction) stack.at(top - 3)).value,
                    ((ParseAction) stack.at(top - 1)).value);
                return new ParseAction(100, func);
            }
            case 457: {
                Object resultValue = null;
                FunctionNode func = FunctionNode.createBinary((String) ((ParseAction) stack.at(top - 5)).value,
                    ((ParseAction) stack.at(top - 3)).value, ((ParseAction) stack.at(top - 1)).value);
                return new ParseAction(100, func);
            }
            case 458: {
                Object resultValue = null;
                // Cast defaults as in 313–315: a missing precision or scale is 0.
                FunctionNode node = FunctionNode.createCast(((ParseAction) stack.at(top - 3)).value,
                    (String) ((ParseAction) stack.at(top - 1)).value, 0, 0);
                return new ParseAction(100, node);
            }
            case 459: {
                Object resultValue = null;
                FunctionNode node = FunctionNode.createCast(((ParseAction) stack.at(top - 6)).value,
                    (String) ((ParseAction) stack.at(top - 4)).value,
                    ((Number) ((ParseAction) stack.at(top - 2)).value).intValue(), 0);
                return new ParseAction(100, node);
            }
            case 460: {
                Object resultValue = null;
                Object expr = ((ParseAction) stack.at(top - 8)).value;
                String type = (String) ((ParseAction) stack.at(top - 6)).value;
                Number precision = (Number) ((ParseAction) stack.at(top - 4)).value;
                Number scale = (Number) ((ParseAction) stack.at(top - 2)).value;
                FunctionNode node = FunctionNode.createCast(expr, type, precision.intValue(), scale.intValue());
                return new ParseAction(100, node);
            }
            case 461: {
                Object resultValue = null;
                Object colName = ((ParseAction) stack.at(top - 1)).value;
                FunctionNode node = new FunctionNode(103, new Object[]{colName});
                return new ParseAction(100, node);
            }
            case 462: {
                Object resultValue = null;
                String trimChars = (String) ((ParseAction) stack.at(top - 3)).value;
                // Trim forms as in 317–319: BOTH with the given characters, a given side with a
                // single space, or both given.
                FunctionNode funcNode = FunctionNode.createTrim(((ParseAction) stack.at(top - 1)).value,
                    trimChars, "BOTH");
                return new ParseAction(100, funcNode);
            }
            case 463: {
                Object resultValue = null;
                String side = (String) ((ParseAction) stack.at(top - 3)).value;
                FunctionNode funcNode = FunctionNode.createTrim(((ParseAction) stack.at(top - 1)).value, " ", side);
                return new ParseAction(100, funcNode);
            }
            case 464: {
                Object resultValue = null;
                String side = (String) ((ParseAction) stack.at(top - 4)).value;
                String trimChars = (String) ((ParseAction) stack.at(top - 3)).value;
                FunctionNode funcNode = FunctionNode.createTrim(((ParseAction) stack.at(top - 1)).value,
                    trimChars, side);
                return new ParseAction(100, funcNode);
            }
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }
}
