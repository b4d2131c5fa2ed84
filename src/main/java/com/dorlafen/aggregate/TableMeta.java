package com.dorlafen.aggregate;

import com.dorlafen.expr.Expression;

/**
 * A call of a built-in function as the query compiler sees it: the function id, the arguments,
 * and the target the compiler may bind it to (an expression that then computes the call, e.g. a
 * sequence value). The parser makes these as com.dorlafen.expr.FunctionNode, the one
 * implementation.
 */
public abstract class TableMeta implements Expression, com.dorlafen.global.TypedValue {

    public abstract int getFunctionId();

    /** The function id (the compiler's name for it). */
    public int getCode() {
        return getFunctionId();
    }

    /** The arguments (an empty array for none). */
    public abstract Object[] getArgs();

    public Object[] getParameters() {
        return getArgs();
    }

    public Object getArgAt(int i) {
        return getArgs()[i];
    }

    public Object getArgument(int i) {
        return getArgs()[i];
    }

    /** Replaces an argument (the compiler swaps in bound expressions). */
    public void setParameter(int i, Object argument) {
        getArgs()[i] = argument;
    }

    /** The arguments (the name containsExpr walks a call by). */
    public Object[] getDefinition() {
        return getArgs();
    }

    /** Binds the call to a value: the call then gives that value. */
    public void setValue(Object value) {
        setTarget(value);
    }

    /**
     * Binds a table function (66 the row number, 74 the deleted flag, 90/91 the work area) to the
     * FROM source it reads: the same binding as setTarget (QueryCompiler.processSpecialFunction).
     */
    public void setSource(Object source) {
        setTarget(source);
    }

    /** The connection (or its default context) the call runs against, once bound. */
    private Object connection;

    /** Binds the call to the connection (or context) it runs against (locks, sequences, ...). */
    public void bind(Object connection) {
        this.connection = connection;
    }

    public Object getConnection() {
        return connection;
    }

    /** Set when the call reads the outer query's row: its value changes between rows. */
    private boolean dynamic;

    /**
     * Marks the call as reading the outer query's row (QueryCompiler.resolveNode, for a call whose
     * arguments refer to the outer query): it is then never taken as a constant.
     */
    public void markDynamic() {
        dynamic = true;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    /** Binds the call to the expression that computes it. */
    public abstract void setTarget(Object target);

    public abstract Object getTarget();

    /**
     * The functions the query compiler binds rather than computes from their arguments
     * (QueryCompiler.processSpecialFunction): 66, 74, 90 and 91 to a table of the FROM list,
     * 67 and 107 to a value of the connection, 149 and 150 to a sequence, 186, 238 and 259 to
     * the database.
     */
    private static final int[] SPECIAL_CODES = { 66, 67, 74, 90, 91, 107, 149, 150, 186, 238, 259 };

    /** Whether the call is one of the functions the query compiler binds (see SPECIAL_CODES). */
    public static boolean isSpecial(TableMeta call) {
        int code = call.getCode();
        for (int i = 0; i < SPECIAL_CODES.length; i++)
            if (SPECIAL_CODES[i] == code)
                return true;
        return false;
    }

    /** The elements of the call (its arguments; ColumnInfo's name for getArgs). */
    public Object[] getElements() {
        return getArgs();
    }

    /** The SQL type of the call's result, as the type checker gives it. */
    public int getSqlType() {
        return com.dorlafen.expr.TypeChecker.typeOf(this);
    }

    /**
     * The SQL type JdbcTypes.getDataType gives the call: that of the expression it is bound to,
     * else getSqlType.
     */
    public int getJdbcType() {
        return getTarget() == null ? getSqlType() : com.dorlafen.sql.JdbcTypes.getDataType(getTarget());
    }

    /**
     * Adds one value of an XMLAGG group to the item list of its result: a document's root element
     * (the first declaration met is returned for the result, later ones are dropped), an element
     * as it is, any other value as its text; NULL adds nothing.
     */
    public static com.dorlafen.xml.XmlDeclaration appendXml(com.dorlafen.global.ObjectArrayList content,
            com.dorlafen.xml.XmlDeclaration declaration, Object value, String charset) {
        if (value == null)
            return declaration;
        if (value instanceof com.dorlafen.xml.SchemaNode) {
            com.dorlafen.xml.SchemaNode doc = (com.dorlafen.xml.SchemaNode) value;
            if (declaration == null)
                declaration = doc.annotation;
            if (doc.getRoot() != null)
                content.add(doc.getRoot());
        } else if (value instanceof com.dorlafen.xml.XmlNode) {
            content.add(value);
        } else {
            content.add(com.dorlafen.global.ValueConverter.toText(value, charset));
        }
        return declaration;
    }

    /** The arguments (the prepared statement's parameter metadata reads them so), or null. */
    public Object[] getValues() {
        return getArgs();
    }

    /** The SQL type of each argument as the type checker gives it (unknown for a '?' marker). */
    public int[] getTypes() {
        Object[] args = getArgs();
        int[] types = new int[args == null ? 0 : args.length];
        for (int i = 0; i < types.length; i++)
            types[i] = com.dorlafen.expr.TypeChecker.typeOf(args[i]);
        return types;
    }

    /**
     * Whether a call may give another value on each row though it reads no column: a function the
     * engine does not compute itself (no built-in; its value is known only when it is called).
     * The query compiler then evaluates it with the first source's rows instead of once.
     */
    public static boolean isIndependent(TableMeta call) {
        return call instanceof com.dorlafen.expr.FunctionNode && !((com.dorlafen.expr.FunctionNode) call).isBuiltIn();
    }

    /** The same as isSpecial. */
    public static boolean isSpecialFunction(TableMeta call) {
        return isSpecial(call);
    }
}
