package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Type of a declared column. The static factories below turn a parsed type declaration into a SQL
 * type code, precision and scale by way of typeRegistry.
 */
public class DataType extends ColumnMeta {
    /**
     * Holds the declared text for unknown types, or the name passed to ofNamed and
     * ofNamedPrecision. The other factories leave it null.
     */
    private transient String typeName2;

    private static final long serialVersion = 4L;

    /** Kind code for the types in {@link #typeRegistry} that take no size arguments */
    public static final int KIND_INTEGER = 1;
    /** Kind code for the string types in {@link #typeRegistry} */
    public static final int KIND_VARCHAR = 2;
    /**
     * Kind code for the types {@code FLOAT}, {@code LONGVARCHAR},
     * {@code LONGVARBINARY}, {@code JAVA_OBJECT} and {@code LONGCHAR}
     * in {@link #typeRegistry}.
     */
    public static final int KIND_LONG = 3;
    /**
     * Kind code for the types with precision and scale in
     * {@link #typeRegistry}
     */
    public static final int KIND_DECIMAL = 4;
    /** Kind code for NUMBER, mapped to an integer type by its precision */
    public static final int KIND_NUMBER = 5;
    /** Kind code for datetime types in {@link #typeRegistry} */
    public static final int KIND_DATETIME = 6;
    /** Kind code for the character types CHAR and CHARACTER. */
    public static final int KIND_CHAR = 7;
    /** Kind code for types given by a qualifying name. */
    public static final int KIND_OTHER = 8;

    /**
     * Map from SQL type names to their kind and type code.
     */
    private static ObjectMap typeRegistry = new ObjectMap(64, true);

    static {
        // The kind decides which argument forms a name accepts in the factories below. The second
        // value is the type code, used when the factory keeps it.
        registerType("INTEGER", KIND_INTEGER, java.sql.Types.INTEGER);
        registerType("INT", KIND_INTEGER, java.sql.Types.INTEGER);
        registerType("TINYINT", KIND_INTEGER, java.sql.Types.TINYINT);
        registerType("SMALLINT", KIND_INTEGER, java.sql.Types.SMALLINT);
        registerType("BIGINT", KIND_INTEGER, java.sql.Types.BIGINT);
        registerType("REAL", KIND_INTEGER, java.sql.Types.REAL);
        registerType("DOUBLE", KIND_INTEGER, java.sql.Types.DOUBLE);
        registerType("BIT", KIND_INTEGER, java.sql.Types.BIT);
        registerType("BOOLEAN", KIND_INTEGER, java.sql.Types.BOOLEAN);
        registerType("CLOB", KIND_INTEGER, java.sql.Types.CLOB);
        registerType("BLOB", KIND_INTEGER, java.sql.Types.BLOB);

        // strings
        registerType("VARCHAR", KIND_VARCHAR, java.sql.Types.VARCHAR);
        registerType("BINARY", KIND_VARCHAR, java.sql.Types.BINARY);
        registerType("VARBINARY", KIND_VARCHAR, java.sql.Types.VARBINARY);

        // long types
        registerType("LONGVARCHAR", KIND_LONG, java.sql.Types.LONGVARCHAR);
        registerType("LONGVARBINARY", KIND_LONG, java.sql.Types.LONGVARBINARY);
        registerType("JAVA_OBJECT", KIND_LONG, java.sql.Types.JAVA_OBJECT);
        // LONGCHAR is an alias that shares the LONGVARCHAR type code.
        registerType("LONGCHAR", KIND_LONG, java.sql.Types.LONGVARCHAR);
        registerType("FLOAT", KIND_LONG, java.sql.Types.FLOAT);

        // decimals
        registerType("NUMERIC", KIND_DECIMAL, java.sql.Types.NUMERIC);
        registerType("DECIMAL", KIND_DECIMAL, java.sql.Types.DECIMAL);

        // NUMBER is registered with the DECIMAL code, but the factories turn it into an integer
        // type unless a non-zero scale is given.
        registerType("NUMBER", KIND_NUMBER, java.sql.Types.DECIMAL);

        // datetime types
        registerType("DATE", KIND_DATETIME, java.sql.Types.DATE);
        registerType("TIME", KIND_DATETIME, java.sql.Types.TIME);
        registerType("TIMESTAMP", KIND_DATETIME, java.sql.Types.TIMESTAMP);

        // char types
        registerType("CHAR", KIND_CHAR, java.sql.Types.VARCHAR);
        registerType("CHARACTER", KIND_CHAR, java.sql.Types.VARCHAR);

        registerType("OTHER", KIND_OTHER, java.sql.Types.OTHER);

        // JSON and JSONB use literal codes rather than java.sql.Types constants, and like the
        // other KIND_INTEGER entries they take no size arguments.
        registerType("JSON", KIND_INTEGER, 1132);
        registerType("JSONB", KIND_INTEGER, 1133);
        registerType("XML", KIND_INTEGER, java.sql.Types.SQLXML);
        registerType("ARRAY", KIND_INTEGER, java.sql.Types.ARRAY);
    }

    public String getTypeName2() {
        return typeName2;
    }

    /**
     * The name an OTHER (name) declaration gave (Access's CREATE TABLE reads Currency, OLE or GUID
     * so); else ColumnMeta's class name.
     */
    public String getTypeName() {
        return getSqlType() == java.sql.Types.OTHER && typeName2 != null ? typeName2 : super.getTypeName();
    }

    /**
     * OTHER (Graphics) is a memo too: DbfField makes it the picture memo 1113, but the table asks
     * the definition first whether it needs a memo file.
     */
    public boolean isMemo() {
        return super.isMemo() || getSqlType() == java.sql.Types.OTHER && "Graphics".equalsIgnoreCase(typeName2);
    }

    public DataType(QualifiedName table, int startIndex, String columnName, int dataType,
                    int nullable, int displaySize, int precision, int scale, String alias) {
        super(table, startIndex, columnName, dataType, nullable, displaySize, precision, scale, alias);
    }

    public DataType(QualifiedName table, int startIndex, String columnName, Column base) {
        super(table, startIndex, columnName, base);
    }

    /**
     * Creates a new data-type with type, precision and scale attributes.
     *
     * @param id        the type code
     * @param precision the precision
     * @param scale     the scale
     * @param type      the name of the type
     */
    public DataType(int id, int precision, int scale, String type) {
        setSqlType(id);
        setPrecision(precision);
        // The display size always equals the precision given here. For DECIMAL without arguments
        // both are -1.
        setDisplaySize(precision);
        setScale(scale);
        typeName2 = type;
    }

    public String toString() {
        // Writes the column name, the type and its arguments; for example, VARCHAR with precision
        // 255 gets "(255)". If getTypeName fails, only the type name is left out.
        StringBuffer buff = new StringBuffer();
        if (getColumnName() != null) {
            buff.append(getColumnName());
            buff.append(' ');
        }
        try {
            buff.append(sqlTypeName());
        } catch (SQLException e) {
            /* ignore */
        }
        switch (getSqlType()) {
            case Types.VARCHAR:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.CHAR:
                buff.append("(" + getPrecision() + ")");
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                buff.append("(");
                // A negative precision or scale is omitted, so -1,-1 prints "()", and precision 5
                // with scale -5 prints "(5)".
                if (getPrecision() >= 0)
                    buff.append(getPrecision());
                if (getScale() >= 0)
                    buff.append(",").append(getScale());
                buff.append(")");
                break;
        }

        return buff.toString();
    }

    /**
     * The SQL name of this type: the declared text when one was kept, else the registered name of
     * the type code (its JDBC name when registered). A code with no registered name fails.
     */
    private String sqlTypeName() throws SQLException {
        if (typeName2 != null)
            return typeName2;
        int code = getSqlType();
        try {
            String name = java.sql.JDBCType.valueOf(code).getName();
            int[] info = lookupInfo(name);
            if (info != null && info[1] == code)
                return name;
        } catch (IllegalArgumentException e) {
            // not a java.sql.Types code: look for a registered name below
        }
        String found = null;
        Object[][] entries = typeRegistry.entries();
        for (int i = 0; i < entries[0].length; i++) {
            String name = (String) entries[0][i];
            if (((int[]) entries[1][i])[1] == code && (found == null || name.compareTo(found) < 0))
                found = name;
        }
        if (found == null)
            throw SQLState.SQLException("Unknown SQL type code " + code + ".", 139264);
        return found;
    }

    /**
     * Returns the given column as a {@code DataType}, copying it if needed.
     *
     * @param dtd the column
     * @return the column as {@code DataType}
     */
    protected static DataType wrap(ColumnMeta dtd) {
        DataType result;
        // An existing DataType is returned as is, so changes to the result reach the caller's
        // object. Only other column kinds are copied.
        if (dtd instanceof DataType) {
            result = (DataType) dtd;
        } else {
            result = new DataType();
            result.copyFrom(dtd);
        }
        return result;
    }

    private DataType() {
    }

    /**
     * Serializes this data type.
     *
     * @param out the destination stream
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // typeName2 is transient, so it is written after the default fields, and readObject must
        // read it back in the same order.
        out.defaultWriteObject();
        out.writeObject(getTypeName2());
    }

    /**
     * Creates a data type instance from a deserialized state.
     *
     * @param in the source
     * @throws IOException If deserialization fails
     */
    private void readObject(ObjectInputStream in)
            throws IOException {
        try {
            in.defaultReadObject();
            this.typeName2 = (String) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e.getMessage());
        }
    }


    /**
     * Registers a type for the map.
     *
     * @param name  the name of the type
     * @param kind  the kind of the type. Must be one of {@link #KIND_INTEGER},
     *              {@link #KIND_VARCHAR}, {@link #KIND_LONG},
     *              {@link #KIND_DECIMAL}, {@link #KIND_NUMBER},
     *              {@link #KIND_DATETIME}, {@link #KIND_CHAR} or
     *              {@link #KIND_OTHER}
     * @param jdbcid the type code
     */
    private static void registerType(String name, int kind, int jdbcid) {
        typeRegistry.put(name, new int[]{kind, jdbcid});
    }

    /**
     * Looks up the type info in the type map.
     *
     * @param name the name of the type
     * @return an array of two {@code int}s: the kind of the type and its
     * type code, or {@code null} if the name is unknown.
     */
    protected static int[] lookupInfo(String name) {
        return (int[]) typeRegistry.getValue(name);
    }

    /**
     * Creates an instance for a type declared without arguments.
     *
     * @throws java.sql.SQLException
     */
    protected static DataType fromSqlType(ColumnSource decl)
            throws SQLException {
        // The kind alone decides the defaults; for example, VARCHAR without a length gets
        // precision 255.
        int[] info = (int[]) typeRegistry.getValue(decl);
        if (info != null) {
            switch (info[0]) {
                case KIND_INTEGER:
                case KIND_LONG:
                case KIND_DATETIME:
                    return new DataType(info[1], 0, 0, null);

                case KIND_VARCHAR:
                    return new DataType(info[1], 255, 0, null);

                case KIND_DECIMAL:
                    // Precision and scale of -1 mark DECIMAL or NUMERIC declared without
                    // arguments.
                    return new DataType(info[1], -1, -1, null);

                case KIND_NUMBER:
                    // A bare NUMBER becomes INTEGER with no precision.
                    return new DataType(Types.INTEGER, 0, 0, null);

                case KIND_CHAR:
                    return new DataType(1115, 0, 0, null);

                // Names missing from the registry and kinds with no bare form, such as OTHER, do
                // not fail. They fall through and keep the declared text as the type name.
                default:
                    break;
            }
        }
        // unknown type
        return new DataType(-80298029
                , 0, 0, decl.joinAll());
    }

    /**
     * Creates an instance as defined by type(precision).
     *
     * @throws java.sql.SQLException
     */
    protected static DataType ofPrecision(ColumnSource decl, int precision)
            throws SQLException {

        // Only string, long, decimal, NUMBER and character kinds accept a single argument. Any
        // other name, such as INTEGER(4), raises a syntax error.
        int[] info = (int[]) typeRegistry.getValue(decl);
        if (info != null) {
            switch (info[0]) {
                case KIND_VARCHAR:
                case KIND_LONG:
                    return new DataType(info[1], precision, 0, null);

                case KIND_DECIMAL:
                    // The scale is the negated precision, so DECIMAL(5) has precision 5 and scale
                    // -5, and toString shows it as "(5)".
                    return new DataType(info[1], precision, -precision, null);
                case KIND_NUMBER:
                    // The precision only picks the integer width and is then dropped: NUMBER(4)
                    // gives SMALLINT, NUMBER(10) gives INTEGER and NUMBER(11) gives BIGINT.
                    int sqlType;
                    if (precision < 3) sqlType = Types.SMALLINT;
                    else if (precision < 5) sqlType = Types.SMALLINT;
                    else if (precision <= 10) sqlType = Types.INTEGER;
                    else sqlType = Types.BIGINT;
                    return new DataType(sqlType, 0, 0, null);
                case KIND_CHAR:
                    // CHAR(n) and CHARACTER(n) get the CHAR type code with n as the precision,
                    // unlike their bare form.
                    return new DataType(Types.CHAR, precision, 0, null);
                default:
                    break;
            }
        }
        throw SQLState.SQLException(
                "Syntax Error: type " + decl + "(" + precision + ") is  incorrect",
                270336);
    }

    /**
     * Creates an instance as defined by type(precision, scale).
     *
     * @throws java.sql.SQLException
     */
    protected static DataType ofPrecisionScale(ColumnSource decl
            , int precision, int scale)
            throws SQLException {
        // Only DECIMAL, NUMERIC and NUMBER accept both a precision and a scale; anything else
        // raises a syntax error.
        int[] info = (int[]) typeRegistry.getValue(decl);
        if (info != null) {
            switch (info[0]) {
                case KIND_DECIMAL:
                    return new DataType(info[1], precision, scale, null);

                case KIND_NUMBER:
                    // A non-zero scale keeps NUMBER as DECIMAL with both values, for example
                    // NUMBER(8,2). A scale of 0 maps by precision, as in ofPrecision.
                    if (scale != 0)
                        return new DataType(Types.DECIMAL, precision, scale, null);

                    int sqlType;
                    if (precision < 3) sqlType = Types.SMALLINT;
                    else if (precision < 5) sqlType = Types.SMALLINT;
                    else if (precision <= 10) sqlType = Types.INTEGER;
                    else sqlType = Types.BIGINT;
                    return new DataType(sqlType, 0, 0, null);

                default:
                    // Fall through
            }
        }

        throw SQLState.SQLException(
                "Syntax Error: type " + decl + "(" + precision + "," + scale + ") is  incorrect",
                270336);
    }

    /**
     * Creates an instance as defined by type 'name'.
     *
     * @param name      the type to use instead of the default one
     * @param isKeyWord true for datetime types, false for other types
     * @throws java.sql.SQLException
     */
    protected static DataType ofNamed(ColumnSource decl, String name
            , boolean isKeyWord)
            throws SQLException {
        int[] info = (int[]) typeRegistry.getValue(decl);
        // OTHER is accepted only without the keyword flag, and datetime types only with it. Every
        // other pairing is a syntax error.
        if (info != null &&
                (info[0] == KIND_OTHER && !isKeyWord ||
                        info[0] == KIND_DATETIME && isKeyWord)) { // known type
            return new DataType(info[1], 0, 0, name);
        }
        throw SQLState.SQLException(
                "Syntax Error: type " + decl + "(" + name + ") is  incorrect",
                270336);
    }

    /**
     * Creates an instance as defined by type 'name' with a precision.
     *
     * @param name      the type to use instead of the default one
     * @param precision a precision to use for the created instance.
     * @throws java.sql.SQLException
     */
    protected static DataType ofNamedPrecision(ColumnSource decl
            , String name
            , int precision)
            throws SQLException {
        int[] info = (int[]) typeRegistry.getValue(decl);
        if (info != null) { // known type
            // Only OTHER accepts a name together with a precision.
            switch (info[0]) {
                case KIND_OTHER:
                    return new DataType(info[1], precision, 0, name);
                default:
                    // Fall through
            }
        }

        throw SQLState.SQLException(
                "Syntax Error: type " + decl + "(" + name + ") is  incorrect",
                270336);
    }
    // Column options of a column definition (CREATE TABLE, ALTER TABLE ADD/MODIFY, DECLARE).

    /** UNIQUE was given for the column. */
    private boolean unique;

    /** The option the definition gave after the type (1 or 0); -1 when none. */
    private int precisionMode = -1;

    /** The COMMENT of the column, or null. */
    private String remarks;

    /** 0 for a plain column; n for an ARRAY[n] column, -1 for an array of no fixed size. */
    private int arrayDimension;

    /** NOT NULL (true) makes the column columnNoNulls, else columnNullable. */
    public void setNotNull(boolean notNull) {
        setNullable(notNull ? java.sql.ResultSetMetaData.columnNoNulls
                : java.sql.ResultSetMetaData.columnNullable);
    }

    /** NULL (true) makes the column columnNullable, else columnNoNulls. */
    public void setNullable(boolean nullable) {
        setNotNull(!nullable);
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setPrecisionMode(int mode) {
        this.precisionMode = mode;
    }

    /**
     * A column declared NoSQL ROW (option 0): LobData.filterLobs keeps its values in the table's
     * NoSQL journal. Other definitions, memo types included, are fields of the row.
     */
    public boolean isLob() {
        return precisionMode == 0;
    }

    public void setComment(String comment) {
        this.remarks = comment;
    }

    /** The column's COMMENT (DatabaseMetaData REMARKS), or null. */
    public String getRemarks() {
        return remarks;
    }

    public void setArrayDimension(int dimension) {
        this.arrayDimension = dimension;
    }

    /*
     * The query compiler's questions about a column definition: whether it is a key column (a
     * UNIQUE column; a primary key is one that is also NOT NULL), and the type of the elements of
     * an array column (the declared type of an ARRAY[n] column; unknown, -80298029, for a plain
     * ARRAY).
     */
    public boolean isUniqueKey() {
        return unique;
    }

    public boolean isPrimaryKey() {
        return unique && getNullable() == java.sql.ResultSetMetaData.columnNoNulls;
    }

    public int getSubtype() {
        return getSqlType() == java.sql.Types.ARRAY ? -80298029 : getSqlType();
    }
}
