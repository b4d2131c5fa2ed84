package com.dorlafen.expr;

import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SentinelValues;
import com.dorlafen.json.DocumentRoot;
import com.dorlafen.json.JsonObject2;
import com.dorlafen.json.ListNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A call of a built-in scalar function. The function is known by its id; ids the engine's code
 * names are kept (-2 the array constructor [a, b], 17 POWER, 103 VALUES(column), 149 NEXTVAL and
 * 150 CURRVAL of a sequence, 244 setting a JSON path, 246 setting an array element), the other
 * built-ins follow from 300.
 */
public class FunctionNode extends TableMeta {

    private static final Map IDS = new HashMap();

    private static final Map NAMES = new HashMap();

    private static final int UPPER = 300, LOWER = 301, LENGTH = 302, SUBSTRING = 303, TRIM = 304,
            LTRIM = 305, RTRIM = 306, CONCAT = 307, ABS = 308, ROUND = 309, FLOOR = 310,
            CEILING = 311, SQRT = 312, MOD = 313, COALESCE = 314, NULLIF = 315, REPLACE = 316,
            LEFT = 317, RIGHT = 318, LOCATE = 319, NOW = 320, CURDATE = 321, CAST = 322,
            EXTRACT = 323, YEAR = 324, MONTH = 325, DAY = 326, IIF = 327, SIGN = 328;

    private static void def(int id, String name) {
        Integer key = Integer.valueOf(id);
        if (!NAMES.containsKey(key))
            NAMES.put(key, name);
        IDS.put(name, key);
    }

    static {
        def(-2, "ARRAY");
        def(17, "POWER");
        def(103, "VALUES");
        // the query compiler binds these to the sequence (sql.SequenceValue: 149 NEXTVAL, else CURRVAL)
        def(149, "NEXTVAL");
        def(150, "CURRVAL");
        def(244, "JSON_SET");
        def(246, "ARRAY_SET");
        // bound to its FROM source by the query compiler (processSpecialFunction), read in evaluate
        def(74, "DELETED");
        def(UPPER, "UPPER");
        def(UPPER, "UCASE");
        def(LOWER, "LOWER");
        def(LOWER, "LCASE");
        def(LENGTH, "LENGTH");
        def(LENGTH, "LEN");
        def(LENGTH, "CHAR_LENGTH");
        def(LENGTH, "CHARACTER_LENGTH");
        def(SUBSTRING, "SUBSTRING");
        def(SUBSTRING, "SUBSTR");
        def(SUBSTRING, "MID");
        def(TRIM, "TRIM");
        def(LTRIM, "LTRIM");
        def(RTRIM, "RTRIM");
        def(CONCAT, "CONCAT");
        def(ABS, "ABS");
        def(ROUND, "ROUND");
        def(FLOOR, "FLOOR");
        def(CEILING, "CEILING");
        def(CEILING, "CEIL");
        def(SQRT, "SQRT");
        def(MOD, "MOD");
        def(COALESCE, "COALESCE");
        def(COALESCE, "IFNULL");
        def(COALESCE, "NVL");
        def(NULLIF, "NULLIF");
        def(REPLACE, "REPLACE");
        def(LEFT, "LEFT");
        def(RIGHT, "RIGHT");
        def(LOCATE, "LOCATE");
        def(NOW, "NOW");
        def(NOW, "CURRENT_TIMESTAMP");
        def(CURDATE, "CURDATE");
        def(CURDATE, "CURRENT_DATE");
        def(CURDATE, "DATE");
        def(CAST, "CAST");
        def(EXTRACT, "EXTRACT");
        def(YEAR, "YEAR");
        def(MONTH, "MONTH");
        def(DAY, "DAY");
        def(IIF, "IIF");
        def(SIGN, "SIGN");
        def(17, "POW");
    }

    private final int id;

    private final String name;

    private final Object[] args;

    /** Aggregate calls: NAME(DISTINCT ...), their ORDER BY items and SEPARATOR text. */
    boolean distinct;

    Object[] order;

    String separator;

    /** The aggregate functions; the grouping of a query computes them, not a single row. */
    private static final String[] AGGREGATES = { "MAX", "MIN", "AVG", "COUNT", "SUM", "STD",
            "STDDEV", "FIRST", "LAST", "GROUP_CONCAT", "GROUPING", "XMLAGG", "ARRAY_AGG",
            "STRING_AGG", "PRODUCT", "STDEV", "VAR", "VARP", "SUMIF", "COUNTA" };

    /** Whether a name is that of an aggregate function. */
    public static boolean isAggregate(String name) {
        for (int i = 0; i < AGGREGATES.length; i++)
            if (AGGREGATES[i].equalsIgnoreCase(name))
                return true;
        return false;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public Object[] getOrder() {
        return order;
    }

    public String getSeparator() {
        return separator;
    }

    public FunctionNode(int id, Object[] args) {
        this(id, typeName(id), args);
    }

    private FunctionNode(int id, String name, Object[] args) {
        this.id = id;
        this.name = name;
        this.args = args == null ? new Object[0] : args;
    }

    /** Ids given to functions that are not built in, from this one on, one per name. */
    private static final int FIRST_OTHER_ID = 1000;

    private static int nextId = FIRST_OTHER_ID;

    /**
     * A call of the function of this name. A name that is no built-in gets an id of its own (the
     * same for each call of that name), so that typeName gives the name back.
     */
    public static FunctionNode create(String name, Object[] args) {
        String upper = name.toUpperCase();
        Integer id;
        synchronized (IDS) {
            id = (Integer) IDS.get(upper);
            if (id == null) {
                id = Integer.valueOf(nextId++);
                def(id.intValue(), upper);
            }
        }
        FunctionNode call = new FunctionNode(id.intValue(), upper, args);
        // a sequence's value changes with each NEXTVAL: never computed ahead (e.g. to size a column)
        if (id.intValue() == 149 || id.intValue() == 150)
            call.markDynamic();
        return call;
    }

    /** Whether the function is one of the built-ins this class computes. */
    public boolean isBuiltIn() {
        return id < FIRST_OTHER_ID;
    }

    /** The name of a function id, or null. */
    public static String typeName(int id) {
        synchronized (IDS) {
            return (String) NAMES.get(Integer.valueOf(id));
        }
    }

    public int getFunctionId() {
        return id;
    }

    public int getType() {
        return id;
    }

    /**
     * The SQL type of the call's result (ABS, ROUND, MOD, COALESCE, NULLIF, IIF: the one their
     * arguments give), or TypeChecker.UNKNOWN when only the row decides.
     */
    int resultType() {
        switch (id) {
        case UPPER: case LOWER: case SUBSTRING: case TRIM: case LTRIM: case RTRIM: case CONCAT:
        case REPLACE: case LEFT: case RIGHT:
            return Types.VARCHAR;
        case LENGTH: case LOCATE: case EXTRACT: case YEAR: case MONTH: case DAY: case SIGN:
            return Types.INTEGER;
        case 17: case SQRT:
            return Types.DOUBLE;
        case ABS: case ROUND: case FLOOR: case CEILING:
            return TypeChecker.commonType(args, 0, 1, true);
        case MOD:
            return TypeChecker.commonType(args, 0, 2, true);
        case NULLIF:
            return TypeChecker.commonType(args, 0, 1, false);
        case COALESCE:
            return TypeChecker.commonType(args, 0, args.length, false);
        case IIF:
            return TypeChecker.commonType(args, 1, 3, false);
        case NOW:
            return Types.TIMESTAMP;
        case CURDATE:
            return Types.DATE;
        case CAST:
            try {
                int t = sqlType((String) args[1]);
                return t == Types.BOOLEAN ? Types.BIT : t;
            } catch (SQLException e) {
                return TypeChecker.UNKNOWN;
            }
        default: {
            // a function a user registered says its type (as aggregate.FunctionCall reads it)
            com.dorlafen.sql.ExtendedFunctionInterface extended = isBuiltIn() ? null
                    : com.dorlafen.aggregate.ArrayUtils.findFunction(name);
            return extended != null ? extended.getType(name) : TypeChecker.UNKNOWN;
        }
        }
    }

    public String getName() {
        return name;
    }

    public Object getArgument(int i) {
        return args[i];
    }

    public Object[] getArguments() {
        return args;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The expression the compiler bound this call to (it then computes the call), or null. */
    private Object target;

    public void setTarget(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    /** <code>NAME(a FROM b option)</code>. */
    public static FunctionNode createWithOption(String name, Object a, Object b, String option) {
        return create(name, new Object[] { a, b, option });
    }

    /** <code>NAME(a FROM b FOR c)</code>, e.g. SUBSTRING(s FROM start FOR length). */
    public static FunctionNode createTernary(String name, Object a, Object b, Object c) {
        return create(name, new Object[] { a, b, c });
    }

    /** <code>NAME(a FROM b)</code>, e.g. SUBSTRING(s FROM start), EXTRACT(YEAR FROM d). */
    public static FunctionNode createBinary(String name, Object a, Object b) {
        // EXTRACT's part is a name, not a column to bind: kept as its text
        if (name.equalsIgnoreCase("EXTRACT") && a instanceof Constant)
            a = ((Constant) a).getText();
        return create(name, new Object[] { a, b });
    }

    /** <code>CAST(expr AS type[(precision[, scale])])</code>; 0 is an absent precision or scale. */
    public static FunctionNode createCast(Object expr, String type, int precision, int scale) {
        return new FunctionNode(CAST, "CAST", new Object[] { expr, type.toUpperCase(),
                Integer.valueOf(precision), Integer.valueOf(scale) });
    }

    /** <code>TRIM([side] [chars] FROM expr)</code>; side is BOTH, LEADING or TRAILING. */
    public static FunctionNode createTrim(Object expr, String chars, String side) throws SQLException {
        String s = side.toUpperCase();
        if (!s.equals("BOTH") && !s.equals("LEADING") && !s.equals("TRAILING"))
            throw SQLState.SQLException("Syntax Error: TRIM expects BOTH, LEADING or TRAILING, not "
                    + side + ".", 270336);
        return new FunctionNode(TRIM, "TRIM", new Object[] { expr, chars, s });
    }

    /** An item with its alias (PIVOT ... IN (value AS alias)). */
    public static Constant attachAlias(Object expr, String alias) {
        Constant item = new Constant(String.valueOf(expr));
        item.setSource(expr);
        item.setAlias(alias);
        return item;
    }

    /**
     * A JDBC escape <code>{name body}</code>: {d '...'}, {t '...'}, {ts '...'} give the date, time
     * or timestamp (a parameter body is cast when it runs), {escape 'c'} the LIKE escape character,
     * {fn call} the call, {v 'name'} the column or variable of that name.
     */
    public static Object createPattern(String name, Object value) throws SQLException {
        String kind = name.toLowerCase();
        try {
            if (kind.equals("d") || kind.equals("t") || kind.equals("ts")) {
                String type = kind.equals("d") ? "DATE" : kind.equals("t") ? "TIME" : "TIMESTAMP";
                if (!(value instanceof String))
                    return createCast(value, type, 0, 0);
                String s = ((String) value).trim();
                if (kind.equals("d"))
                    return java.sql.Date.valueOf(s);
                if (kind.equals("t"))
                    return java.sql.Time.valueOf(s);
                return java.sql.Timestamp.valueOf(s);
            }
        } catch (IllegalArgumentException e) {
            throw SQLState.SQLException("Syntax Error: invalid {" + name + " '" + value + "'}.", 270336);
        }
        if (kind.equals("escape")) {
            if (value instanceof String && ((String) value).length() == 1)
                return Character.valueOf(((String) value).charAt(0));
            throw SQLState.SQLException("Syntax Error: {escape 'c'} takes one character.", 270336);
        }
        if (kind.equals("fn"))
            return value;
        if (kind.equals("v") && value instanceof String)
            return new Constant(value);
        throw SQLState.SQLException("Syntax Error: unknown escape {" + name + " ...}.", 270336);
    }

    public Object evaluate(int flags, String charset) throws SQLException {
        // 66 (the row number) and 74 (the deleted flag) bound to a FROM source read its current row.
        if (target instanceof com.dorlafen.sql.DatabaseMetaBase && (id == 66 || id == 74)) {
            com.dorlafen.sql.DatabaseMetaBase source = (com.dorlafen.sql.DatabaseMetaBase) target;
            return id == 66 ? (Object) Long.valueOf(source.getRowNumber()) : Boolean.valueOf(source.isForwardOnly());
        }
        if (target != null)
            return ExprFactory.evaluate(target, flags, charset);
        if (!isBuiltIn() && isAggregate(name))
            throw SQLState.SQLException("Aggregate function " + name
                    + " can only be computed over the rows of a query.", 270336);
        switch (id) {
        case CAST: {
            Object v = ExprFactory.evaluate(args[0], flags, charset);
            return cast(v, (String) args[1], ((Integer) args[2]).intValue(),
                    ((Integer) args[3]).intValue(), charset);
        }
        case TRIM:
            // TRIM(side chars FROM expr) as createTrim lays it out; other calls are checked by call
            if (args.length == 3 && args[1] instanceof String
                    && java.util.Arrays.asList("BOTH", "LEADING", "TRAILING").contains(args[2])) {
                Object v = ExprFactory.evaluate(args[0], flags, charset);
                String side = (String) args[2];
                return v == null ? null : trim(OperatorExpr.text(v, charset), (String) args[1],
                        !side.equals("TRAILING"), !side.equals("LEADING"));
            }
            break;
        case EXTRACT:
            if (args.length == 2) {
                Object part = args[0] instanceof Constant ? ((Constant) args[0]).getText() : args[0];
                return datePart(String.valueOf(part).toUpperCase(),
                        ExprFactory.evaluate(args[1], flags, charset), charset);
            }
            break;
        case COALESCE:
            for (int i = 0; i < args.length; i++) {
                Object v = ExprFactory.evaluate(args[i], flags, charset);
                if (v != null)
                    return v;
            }
            return null;
        case IIF: {
            arity(3);
            boolean c = ExprFactory.test(args[0], flags, charset);
            return ExprFactory.evaluate(args[c ? 1 : 2], flags, charset);
        }
        case 244:
        case 246: {
            Object target = ExprFactory.evaluate(args[0], flags, charset);
            Object value = ExprFactory.evaluate(args[args.length - 1], flags, charset);
            Object[] path;
            if (id == 244) {
                String p = OperatorExpr.text(ExprFactory.evaluate(args[1], flags, charset), charset).trim();
                if (p.startsWith("{") && p.endsWith("}"))
                    p = p.substring(1, p.length() - 1);
                path = p.split(",");
                target = ExprFactory.evaluate(target, flags, charset);
            } else {
                OperatorExpr element = (OperatorExpr) args[0];
                target = ExprFactory.evaluate(element.left, flags, charset);
                Object[] idx = (Object[]) element.right;
                path = new Object[idx.length];
                for (int i = 0; i < idx.length; i++)
                    path[i] = ExprFactory.evaluate(idx[i], flags, charset);
            }
            return setPath(target, path, 0, value);
        }
        default:
            break;
        }
        Object[] v = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            v[i] = ExprFactory.evaluate(args[i], flags, charset);
        return call(v, charset);
    }

    private void arity(int n) throws SQLException {
        if (args.length != n)
            throw SQLState.SQLException("Function " + name + " expects " + n + " arguments, not "
                    + args.length + ".", 270336);
    }

    private static boolean anyNull(Object[] v) {
        for (int i = 0; i < v.length; i++)
            if (v[i] == null)
                return true;
        return false;
    }

    private Object call(Object[] v, String charset) throws SQLException {
        switch (id) {
        case -2:
            return v;
        case 103:
            arity(1);
            return v[0];
        case NOW:
            arity(0);
            return new java.sql.Timestamp(System.currentTimeMillis());
        case CURDATE: {
            arity(0);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return new java.sql.Date(c.getTimeInMillis());
        }
        case NULLIF:
            arity(2);
            if (v[0] == null || v[1] == null)
                return v[0];
            return OperatorExpr.compare(v[0], v[1], false, charset) == 0 ? null : v[0];
        case CONCAT: {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < v.length; i++)
                if (v[i] != null)
                    b.append(OperatorExpr.text(v[i], charset));
            return b.toString();
        }
        default:
            break;
        }
        if (anyNull(v))
            return null;
        switch (id) {
        case 17:
            arity(2);
            return Double.valueOf(Math.pow(TypeChecker.number(v[0], charset).doubleValue(),
                    TypeChecker.number(v[1], charset).doubleValue()));
        case UPPER:
            arity(1);
            return OperatorExpr.text(v[0], charset).toUpperCase();
        case LOWER:
            arity(1);
            return OperatorExpr.text(v[0], charset).toLowerCase();
        case LENGTH:
            arity(1);
            return Integer.valueOf(OperatorExpr.text(v[0], charset).length());
        case SUBSTRING: {
            if (v.length != 2 && v.length != 3)
                arity(3);
            String s = OperatorExpr.text(v[0], charset);
            int start = TypeChecker.number(v[1], charset).intValue();
            int from = Math.max(start - 1, 0);
            int to = s.length();
            if (v.length == 3) {
                int n = TypeChecker.number(v[2], charset).intValue();
                if (n < 0)
                    throw SQLState.SQLException("Negative substring length " + n + ".", 0x22011);
                to = (int) Math.min((long) start - 1 + n, s.length());
            }
            return from >= to ? "" : s.substring(from, to);
        }
        case TRIM:
        case LTRIM:
        case RTRIM: {
            if (v.length != 1 && v.length != 2)
                arity(2);
            String chars = v.length > 1 ? OperatorExpr.text(v[1], charset) : " ";
            return trim(OperatorExpr.text(v[0], charset), chars, id != RTRIM, id != LTRIM);
        }
        case ABS: {
            arity(1);
            Number n = TypeChecker.number(v[0], charset);
            return OperatorExpr.compareNumbers(n, Integer.valueOf(0)) < 0
                    ? TypeChecker.arithmetic(1026, n, null, charset) : n;
        }
        case SIGN:
            arity(1);
            return Integer.valueOf(OperatorExpr.compareNumbers(TypeChecker.number(v[0], charset),
                    Integer.valueOf(0)));
        case ROUND: {
            if (v.length != 1 && v.length != 2)
                arity(2);
            Number n = TypeChecker.number(v[0], charset);
            int places = v.length > 1 ? TypeChecker.number(v[1], charset).intValue() : 0;
            BigDecimal d = TypeChecker.toBigDecimal(n).setScale(places, RoundingMode.HALF_UP);
            if (n instanceof Double || n instanceof Float)
                return Double.valueOf(d.doubleValue());
            if (OperatorExpr.isIntegral(n))
                return places < 0 ? TypeChecker.convert(d, n instanceof Long ? Types.BIGINT : Types.INTEGER,
                        charset) : n;
            return d;
        }
        case FLOOR:
        case CEILING: {
            arity(1);
            Number n = TypeChecker.number(v[0], charset);
            if (OperatorExpr.isIntegral(n))
                return n;
            BigDecimal d = TypeChecker.toBigDecimal(n).setScale(0,
                    id == FLOOR ? RoundingMode.FLOOR : RoundingMode.CEILING);
            return n instanceof Double || n instanceof Float ? (Object) Double.valueOf(d.doubleValue()) : d;
        }
        case SQRT: {
            arity(1);
            double d = TypeChecker.number(v[0], charset).doubleValue();
            if (d < 0)
                throw SQLState.SQLException("SQRT of a negative number " + d + ".", 0x2201F);
            return Double.valueOf(Math.sqrt(d));
        }
        case MOD:
            arity(2);
            return TypeChecker.arithmetic(1055, v[0], v[1], charset);
        case REPLACE: {
            arity(3);
            String from = OperatorExpr.text(v[1], charset);
            String s = OperatorExpr.text(v[0], charset);
            return from.length() == 0 ? s : s.replace(from, OperatorExpr.text(v[2], charset));
        }
        case LEFT:
        case RIGHT: {
            arity(2);
            String s = OperatorExpr.text(v[0], charset);
            int n = Math.max(0, Math.min(TypeChecker.number(v[1], charset).intValue(), s.length()));
            return id == LEFT ? s.substring(0, n) : s.substring(s.length() - n);
        }
        case LOCATE: {
            if (v.length != 2 && v.length != 3)
                arity(3);
            String s = OperatorExpr.text(v[1], charset);
            int from = v.length > 2 ? Math.max(TypeChecker.number(v[2], charset).intValue() - 1, 0) : 0;
            return Integer.valueOf(s.indexOf(OperatorExpr.text(v[0], charset), from) + 1);
        }
        case YEAR:
        case MONTH:
        case DAY:
            arity(1);
            return datePart(name.equals("YEAR") ? "YEAR" : name.equals("MONTH") ? "MONTH" : "DAY",
                    v[0], charset);
        default:
            // a function a user registered (sql.OpenAPI.registerExtendedFunction)
            com.dorlafen.sql.ExtendedFunctionInterface extended = com.dorlafen.aggregate.ArrayUtils.findFunction(name);
            if (extended != null)
                return com.dorlafen.aggregate.ArrayUtils.callFunction(extended, name, v, 0, charset);
            throw SQLState.SQLException("Unsupported function: " + name + ".", 270336);
        }
    }

    private static String trim(String s, String chars, boolean leading, boolean trailing) {
        int from = 0, to = s.length();
        if (chars.length() == 0)
            return s;
        if (leading)
            while (from < to && chars.indexOf(s.charAt(from)) >= 0)
                from++;
        if (trailing)
            while (to > from && chars.indexOf(s.charAt(to - 1)) >= 0)
                to--;
        return s.substring(from, to);
    }

    private static Object datePart(String part, Object value, String charset) throws SQLException {
        if (value == null)
            return null;
        Calendar c = Calendar.getInstance();
        c.setTime(TypeChecker.toTimestamp(value, charset));
        int field;
        if (part.equals("YEAR"))
            field = Calendar.YEAR;
        else if (part.equals("MONTH"))
            return Integer.valueOf(c.get(Calendar.MONTH) + 1);
        else if (part.equals("DAY"))
            field = Calendar.DAY_OF_MONTH;
        else if (part.equals("HOUR"))
            field = Calendar.HOUR_OF_DAY;
        else if (part.equals("MINUTE"))
            field = Calendar.MINUTE;
        else if (part.equals("SECOND"))
            field = Calendar.SECOND;
        else
            throw SQLState.SQLException("Syntax Error: EXTRACT of " + part + ".", 270336);
        return Integer.valueOf(c.get(field));
    }

    /** The SQL type of a CAST type name. */
    static int sqlType(String type) throws SQLException {
        String t = type.toUpperCase();
        if (t.equals("INT") || t.equals("INTEGER"))
            return Types.INTEGER;
        if (t.equals("SMALLINT") || t.equals("TINYINT"))
            return Types.SMALLINT;
        if (t.equals("BIGINT") || t.equals("LONG"))
            return Types.BIGINT;
        if (t.equals("DECIMAL") || t.equals("NUMERIC") || t.equals("NUMBER") || t.equals("MONEY")
                || t.equals("CURRENCY"))
            return Types.DECIMAL;
        if (t.equals("FLOAT") || t.equals("DOUBLE") || t.equals("REAL"))
            return Types.DOUBLE;
        if (t.equals("CHAR") || t.equals("VARCHAR") || t.equals("NVARCHAR") || t.equals("NCHAR")
                || t.equals("TEXT") || t.equals("STRING") || t.equals("MEMO") || t.equals("LONGVARCHAR"))
            return Types.VARCHAR;
        if (t.equals("DATE"))
            return Types.DATE;
        if (t.equals("TIME"))
            return Types.TIME;
        if (t.equals("TIMESTAMP") || t.equals("DATETIME"))
            return Types.TIMESTAMP;
        if (t.equals("BOOLEAN") || t.equals("BIT") || t.equals("LOGICAL"))
            return Types.BOOLEAN;
        if (t.equals("BINARY") || t.equals("VARBINARY") || t.equals("BLOB") || t.equals("LONGVARBINARY"))
            return Types.VARBINARY;
        throw SQLState.SQLException("Syntax Error: unknown type " + type + " in CAST.", 270336);
    }

    private static Object cast(Object v, String type, int precision, int scale, String charset)
            throws SQLException {
        int sqlType = sqlType(type);
        Object r = TypeChecker.convert(v, sqlType, charset);
        if (r instanceof String && precision > 0 && ((String) r).length() > precision)
            return ((String) r).substring(0, precision);
        if (r instanceof BigDecimal && (precision > 0 || scale > 0))
            return ((BigDecimal) r).setScale(scale, RoundingMode.HALF_UP);
        return r;
    }

    /**
     * Sets value at the member path names[from..] of a JSON value (BaseConnection's SET of a dotted
     * session variable, e.g. cfg.db.port): a document object (json.DocumentRoot) by key and a
     * document array (json.ListNode) by 0-based index, changed in place, so the container itself is
     * returned; a missing object on the way is made (JsonObject2) when create is set. A Map or List
     * value gives a changed copy, as JSON_SET does. SentinelValues.UNSUPPORTED when a step meets a
     * scalar, an index that is no number, or a missing member without create. Members are read
     * with getRaw: json.EntryList's getValue(key) takes the member out.
     */
    public static Object assignPath(Object container, Object value, String[] names, int from,
            boolean create, int flags, String charset) throws SQLException {
        if (from >= names.length)
            return value;
        String name = names[from];
        boolean last = from == names.length - 1;
        Object key = name;
        Object child;
        if (container instanceof DocumentRoot) {
            child = last ? null : ((DocumentRoot) container).getRaw(name, false);
        } else if (container instanceof ListNode) {
            ListNode array = (ListNode) container;
            int index;
            try {
                index = Integer.parseInt(name.trim());
            } catch (NumberFormatException e) {
                return SentinelValues.UNSUPPORTED;
            }
            if (index < 0)
                return SentinelValues.UNSUPPORTED;
            key = index;
            child = last || index >= array.size() ? null : array.get(index);
        } else {
            if (container instanceof Map || container instanceof List || container instanceof Object[]) {
                Object[] path = new Object[names.length - from];
                System.arraycopy(names, from, path, 0, path.length);
                return setPath(container, path, 0, value);
            }
            return SentinelValues.UNSUPPORTED;
        }
        if (last)
            return putMember(container, key, value);
        if (child == null) {
            if (!create)
                return SentinelValues.UNSUPPORTED;
            child = new JsonObject2();
            putMember(container, key, child);
        }
        Object result = assignPath(child, value, names, from + 1, create, flags, charset);
        if (result == SentinelValues.UNSUPPORTED)
            return result;
        // stored again even when changed in place: that drops the rendered text the object keeps
        return putMember(container, key, result);
    }

    /** Sets the member key of a document object (a name) or array (an index) to value; the container. */
    private static Object putMember(Object container, Object key, Object value) throws SQLException {
        if (container instanceof DocumentRoot)
            ((DocumentRoot) container).putChecked((String) key, value);
        else
            ((ListNode) container).set((Integer) key, value);
        return container;
    }

    /** A copy of the JSON object or array with the value set at the path (objects made as needed). */
    private static Object setPath(Object target, Object[] path, int i, Object value) {
        if (i == path.length)
            return value;
        Object key = path[i] instanceof String ? ((String) path[i]).trim() : path[i];
        if (target instanceof List || target instanceof Object[]) {
            List list = target instanceof List ? new ArrayList((List) target)
                    : new ArrayList(java.util.Arrays.asList((Object[]) target));
            int k = key instanceof Number ? ((Number) key).intValue() : Integer.parseInt(key.toString());
            while (list.size() <= k)
                list.add(null);
            list.set(k, setPath(list.get(k), path, i + 1, value));
            return target instanceof Object[] ? (Object) list.toArray() : list;
        }
        Map map = target instanceof Map ? new LinkedHashMap((Map) target) : new LinkedHashMap();
        String name = key.toString();
        map.put(name, setPath(map.get(name), path, i + 1, value));
        return map;
    }

    public StringBuffer appendTo(StringBuffer buffer) {
        if (id == -2) {
            buffer.append('[');
        } else {
            buffer.append(name == null ? "F" + id : name).append('(');
            if (distinct)
                buffer.append("DISTINCT ");
            if (name != null && name.equals("COUNT") && args.length == 1 && args[0] == null)
                return buffer.append("*)");
        }
        if (id == TRIM && args.length == 3 && args[2] instanceof String) {
            buffer.append(args[2]).append(' ');
            return ExprFactory.appendTo(ExprFactory.appendTo(buffer, args[1]).append(" FROM "),
                    args[0]).append(')');
        }
        if (id == EXTRACT && args.length == 2 && args[0] instanceof String)
            return ExprFactory.appendTo(buffer.append(args[0]).append(" FROM "), args[1]).append(')');
        int n = id == CAST ? 1 : args.length;
        for (int i = 0; i < n; i++)
            ExprFactory.appendTo(i == 0 ? buffer : buffer.append(", "), args[i]);
        if (id == CAST) {
            buffer.append(" AS ").append(args[1]);
            int p = ((Integer) args[2]).intValue(), s = ((Integer) args[3]).intValue();
            if (p > 0)
                buffer.append('(').append(p).append(s > 0 ? ", " + s : "").append(')');
        }
        for (int i = 0; order != null && i < order.length; i++)
            ExprFactory.appendTo(buffer.append(i == 0 ? " ORDER BY " : ", "), order[i]);
        if (separator != null)
            ExprFactory.appendTo(buffer.append(" SEPARATOR "), separator);
        return buffer.append(id == -2 ? ']' : ')');
    }

    public String toString() {
        return appendTo(new StringBuffer()).toString();
    }
}
