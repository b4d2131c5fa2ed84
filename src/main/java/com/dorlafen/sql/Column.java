package com.dorlafen.sql;

import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectMap;

import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;

/**
 * Base of every column description: its position, label, SQL type and size, nullability and the
 * JDBC flags. Subclasses add the table binding (ColumnMeta) or a file format (DbfField).
 */
public class Column implements Cloneable, ColumnDescriptor, com.dorlafen.global.TypedValue {

    /** No columns: the one shared empty array (an UPDATE without plain SET columns is told by identity). */
    public static final Column[] EMPTY = new Column[0];

    private int index = -1;

    private String label;

    private int sqlType;

    private int precision;

    private int scale;

    private int radix = -1;

    private int displaySize;

    /** One of the ResultSetMetaData.columnNullable* codes. */
    private int nullable = ResultSetMetaData.columnNullableUnknown;

    private boolean autoIncrement;

    private boolean caseSensitive;

    private boolean readOnly;

    private boolean searchable;

    private boolean hasDefault;

    private Object defaultValue;

    private boolean invalid;

    private String pivotValue;

    private boolean resolved;

    /**
     * Position of the column in its table, or -1 for a column that only an expression produces.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The column's position in its table (getIndex; the name the result-column classes use). */
    public int getOrdinal() {
        return getIndex();
    }

    /**
     * The name the column was first given: a table column's name, a select item's source column
     * or expression text. ColumnMeta keeps an AS name (or a rename) apart, as its column name.
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSqlType() {
        return sqlType;
    }

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getRadix() {
        return radix;
    }

    public void setRadix(int radix) {
        this.radix = radix;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(int displaySize) {
        this.displaySize = displaySize;
    }

    /**
     * The same as getSqlType, but negative only for the pseudo columns (the lock, LOB and deleted
     * flags, codes from -16777217 down): the query compiler tells them by a negative kind, so a
     * column of a negative SQL type (BIT, BIGINT, LONGVARCHAR, ...) gives 0.
     */
    public int getKind() {
        int type = getSqlType();
        return type < 0 && type > -16777217 ? 0 : type;
    }

    /**
     * Whether the column's values are kept outside the row, in a memo/LOB store (a DBF memo file):
     * the long and LOB types, Java objects, XML, arrays and the engine's picture (1113) and JSON
     * (1132, 1133) types. DbfTable asks it of a column definition (does the table need a memo
     * file) and of a field (is it read from the memo file).
     */
    /** 004 AbstractTable's name for isMemo (a LOB column: not renamed, copied apart in ALTER). */
    public boolean isLob() {
        return isMemo();
    }

    public boolean isMemo() {
        switch (getSqlType()) {
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.LONGVARBINARY:
        case java.sql.Types.LONGNVARCHAR:
        case java.sql.Types.CLOB:
        case java.sql.Types.NCLOB:
        case java.sql.Types.BLOB:
        case java.sql.Types.JAVA_OBJECT:
        case java.sql.Types.SQLXML:
        case java.sql.Types.ARRAY:
        case 1113:
        case 1132:
        case 1133:
            return true;
        default:
            return false;
        }
    }

    private boolean hidden;

    /** Whether the column is kept out of SELECT * and the metadata (a system column). */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Whether the column's values live in the table's journal (the NoSQL side file, 003
     * LobData) rather than in the row: a JournalColumn.
     */
    public boolean isVirtual() {
        return false;
    }

    /**
     * How 004 AbstractTable's ALTER TABLE copies the column: 1 a column stored in the row, 4 a
     * journal (virtual) column.
     */
    public int getCategory() {
        return isVirtual() ? 4 : 1;
    }

    /**
     * The column's attribute bits (as BaseColumn gives them): 1 not nullable, 2 auto-increment,
     * 4 read-only, 8 case sensitive. 004 DocumentTable copies them with a column's type.
     */
    public int getFlags() {
        int bits = 0;
        if (getNullable() == ResultSetMetaData.columnNoNulls)
            bits |= 1;
        if (isAutoIncrement())
            bits |= 2;
        if (isReadOnly())
            bits |= 4;
        if (isCaseSensitive())
            bits |= 8;
        return bits;
    }

    public void setFlags(int bits) {
        if ((bits & 1) != 0)
            setNullable(ResultSetMetaData.columnNoNulls);
        else if (getNullable() == ResultSetMetaData.columnNoNulls)
            setNullable(ResultSetMetaData.columnNullable);
        setAutoIncrement((bits & 2) != 0);
        setReadOnly((bits & 4) != 0);
        setCaseSensitive((bits & 8) != 0);
    }

    /**
     * Whether the column's type is a document node kind (XML 2009, the JSON node types 1132 to
     * 1134, a Java object 2000: json.ValueUtils.codeOf). Sampling stops at such a value and 004
     * DocumentTable's type merge takes such a type as it is, never widening it.
     */
    public boolean isDefinite() {
        switch (getSqlType()) {
        case java.sql.Types.SQLXML:
        case 1132:
        case 1133:
        case 1134:
        case java.sql.Types.JAVA_OBJECT:
            return true;
        default:
            return false;
        }
    }

    /** The column's size (004 AbstractTable's name of getDisplaySize, as Column2 gives it). */
    public int getLength() {
        return getDisplaySize();
    }

    /** Renames the column (ALTER TABLE ... RENAME); DbfField and Column2 keep their stored name. */
    public void setName(String name) {
        setLabel(name);
    }

    /** The same as getSqlType / setSqlType / getDisplaySize (the query compiler's names). */
    public int getJdbcType() {
        return getSqlType();
    }

    public void setJdbcType(int sqlType) {
        setSqlType(sqlType);
    }

    public int getDisplayLength() {
        return getDisplaySize();
    }

    /** getSqlType/setSqlType under the names DorlafenParameterMetaData uses. */
    public int getType() {
        return getSqlType();
    }

    public void setType(int sqlType) {
        setSqlType(sqlType);
    }

    /** getSqlType under the name 004's callers use. */
    public int getSQLType() {
        return getSqlType();
    }

    public void setSQLType(int sqlType) {
        setSqlType(sqlType);
    }

    /** The declared size (as VARCHAR(n) gives it); kept as the display size. */
    public int getColumnSize() {
        return getDisplaySize();
    }

    public void setColumnSize(int columnSize) {
        setDisplaySize(columnSize);
    }

    public String getColumnName() {
        return getLabel();
    }

    /** The same as getDisplayName (the query compiler's name). */
    public String nameFor(String charset) {
        return getDisplayName(charset);
    }

    /** The same as getDisplayName (ColumnInfo.toColumnInfo's name; its argument is the charset). */
    public String labelFor(String charset) {
        return getDisplayName(charset);
    }

    private transient boolean copied;

    /** Marks that a result's metadata was copied from this column (ColumnInfo.toColumnInfo). */
    public void markCopied() {
        copied = true;
    }

    public boolean isCopied() {
        return copied;
    }

    /** The same as getTarget (StatementInfo's name: the base column of an index's key column). */
    public Column getBaseColumn() {
        return getTarget();
    }

    /** The table column this column stands for: itself (a column reference gives its target). */
    public Column getTarget() {
        return this;
    }

    /** The column's name (004's name of getColumnName). */
    public String getName() {
        return getColumnName();
    }

    /**
     * The name to show for the column when names are decoded with charset; a plain column has
     * only its name (DbfField gives its long or header name).
     */
    public String getDisplayName(String charset) {
        return getColumnName();
    }

    public String getTypeName() {
        return typeName(getSqlType());
    }

    /** The SQL name of the type (ColumnMeta's getTypeName gives the Java class name instead). */
    public String getSQLTypeName() {
        return typeName(getSqlType());
    }

    /** DorlafenParameterMetaData's name for getSQLTypeName. */
    public String getSqlTypeName() {
        return getSQLTypeName();
    }

    /** DorlafenParameterMetaData's name for typeName(int). */
    public static String typeNameOf(int sqlType) {
        return typeName(sqlType);
    }

    /**
     * True for the row-id pseudo column: the one-part name __rowid__ (any case), which each row
     * source answers with its RowIdColumn (the row number) rather than a column of its own. The
     * table sources call it isPseudoColumn (JoinTable) or isRowId (CursorTable).
     */
    public static boolean isPseudoColumn(ColumnSource name) {
        return name.size() == 1 && "__rowid__".equalsIgnoreCase(name.getItemString(0));
    }

    public static boolean isRowId(ColumnSource name) {
        return isPseudoColumn(name);
    }

    /** The same (QueryCompiler.buildUpdate: an assignment to the row id is skipped, not an error). */
    public static boolean isColumnName(ColumnSource name) {
        return isPseudoColumn(name);
    }

    /**
     * Name of an SQL type code: the JDBC name, or for the engine's own codes (1112 currency, 1114
     * OLE object, 1116 byte, 1117 GUID, 1132/1133 JSON) their names.
     */
    public static String typeName(int sqlType) {
        switch (sqlType) {
            case 1112:
                return "Currency";
            case 1114:
                return "OLE";
            case 1116:
                return "BYTE";
            case 1117:
                return "GUID";
            case 1132:
                return "JSON";
            case 1133:
                return "JSONB";
            default:
                try {
                    return java.sql.JDBCType.valueOf(sqlType).getName();
                } catch (IllegalArgumentException e) {
                    return "OTHER";
                }
        }
    }

    public int getNullable() {
        return nullable;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    /**
     * True once a default was set, even a null one.
     */
    public boolean hasDefaultValue() {
        return hasDefault;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * A null default makes the column nullable.
     */
    public void setDefaultValue(Object value) {
        hasDefault = true;
        defaultValue = value;
        if (value == null) {
            setNullable(ParameterMetaData.parameterNullable);
        }
    }

    /** The default value as it stands (the text tables' name), without getDefaultValue's flags. */
    public Object getValue() {
        return defaultValue;
    }

    public void setValue(Object value) {
        defaultValue = value;
    }

    /**
     * Subclasses add their own tests (a column without a table, for example).
     */
    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * True for a column whose value needs no further name resolution (a pseudo column).
     */
    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    /**
     * The pivot value a pivot result column was made from, when its name differs from it.
     */
    public void setPivotValue(String pivotValue) {
        this.pivotValue = pivotValue;
    }

    /**
     * Registers this column in a name map under its label. charset is for subclasses that keep
     * their names as bytes (DbfField).
     */
    public void writeExpression(ObjectMap expressions, String charset) {
        expressions.put(getLabel(), this);
    }

    /**
     * A shallow copy: the default value object is shared with the original.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Copies every attribute of column. Subclasses copy their own fields after this.
     */
    public void copyFrom(Column column) {
        index = column.index;
        label = column.label;
        sqlType = column.sqlType;
        precision = column.precision;
        scale = column.scale;
        radix = column.radix;
        displaySize = column.displaySize;
        nullable = column.nullable;
        autoIncrement = column.autoIncrement;
        caseSensitive = column.caseSensitive;
        readOnly = column.readOnly;
        searchable = column.searchable;
        hasDefault = column.hasDefault;
        defaultValue = column.defaultValue;
        invalid = column.invalid;
        pivotValue = column.pivotValue;
        resolved = column.resolved;
        hidden = column.hidden;
    }
}
