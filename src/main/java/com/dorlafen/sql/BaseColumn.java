package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A column stored in a record of a fixed width (the text tables' FixedWidthColumn): the engine
 * column plus the width of its slot in the record and the index of the source column it was made
 * from. Large types (LOBs, JSON, XML, arrays, objects) are of variable length: their slot holds a
 * length byte and the bytes, or a reference to the LOB store.
 */
public class BaseColumn extends Column {

    /** Width of a DATE, TIME and TIMESTAMP value written as text (yyyy-mm-dd, hh:mm:ss, both with .fff). */
    static final int DATE_WIDTH = 10;

    static final int TIME_WIDTH = 8;

    static final int TIMESTAMP_WIDTH = 23;

    private int width;

    private int baseIndex = -1;

    /** For an ARRAY column, what its elements are (as the array conversion takes it); else null. */
    private Object typeInfo;

    /** The width of the column's slot in the record, in bytes. */
    public int getLength() {
        return width;
    }

    public int getWidth() {
        return getLength();
    }

    public void setSize(int width) {
        this.width = width;
    }

    public int getBaseIndex() {
        return baseIndex;
    }

    public void setBaseIndex(int baseIndex) {
        this.baseIndex = baseIndex;
    }

    public Object getTypeInfo() {
        return typeInfo;
    }

    public void setTypeInfo(Object typeInfo) {
        this.typeInfo = typeInfo;
    }

    /** True for the large types, whose record slot holds a length or a LOB reference. */
    public boolean isVariableLength() {
        switch (getType()) {
            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
            case 1132:
            case 1133:
            case 1134:
            case Types.JAVA_OBJECT:
            case Types.ARRAY:
            case Types.BLOB:
            case Types.CLOB:
            case Types.SQLXML:
                return true;
            default:
                return false;
        }
    }

    public boolean isLob() {
        return isVariableLength();
    }

    /**
     * The column's attribute bits: 1 not nullable, 2 auto-increment, 4 read-only, 8 case
     * sensitive.
     */
    public int getFlags() {
        int flags = 0;
        if (getNullable() == ResultSetMetaData.columnNoNulls)
            flags |= 1;
        if (isAutoIncrement())
            flags |= 2;
        if (isReadOnly())
            flags |= 4;
        if (isCaseSensitive())
            flags |= 8;
        return flags;
    }

    /**
     * Copies the column's attributes. A column of another kind gives its declared size (its
     * precision) as the width.
     */
    public void copyFrom(ColumnDescriptor col) {
        if (col instanceof Column) {
            super.copyFrom((Column) col);
            setLabel(col.getName());
        } else {
            setType(col.getType());
            setLabel(col.getName());
            setPrecision(col.getPrecision());
            setScale(col.getScale());
            setValue(col.getValue());
        }
        if (col instanceof BaseColumn) {
            this.width = ((BaseColumn) col).width;
            this.baseIndex = ((BaseColumn) col).baseIndex;
            this.typeInfo = ((BaseColumn) col).typeInfo;
        } else {
            this.width = col.getPrecision();
        }
    }

    /**
     * Completes a NUMERIC, DECIMAL, DATE, TIME or TIMESTAMP column: a numeric column without a
     * width gets its precision plus sign and point, and a default given as text becomes its
     * value at the column's scale; a date or time column gets the width of its text form, or of
     * the connection's first pattern for the type when that is longer.
     */
    public static void initColumn(BaseColumn col, int type, String defaultText, ExportFormat format)
            throws SQLException {
        switch (type) {
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (col.getLength() <= 0)
                    col.setSize(col.getPrecision() + (col.getScale() > 0 ? 2 : 1));
                if (defaultText != null) {
                    col.setValue(convertValue(defaultText.trim(), col, null));
                }
                break;
            case Types.DATE:
                col.setSize(Math.max(DATE_WIDTH, patternLength(format == null ? null : format.datePatterns)));
                break;
            case Types.TIME:
                col.setSize(Math.max(TIME_WIDTH, patternLength(format == null ? null : format.timePatterns)));
                break;
            case Types.TIMESTAMP:
                col.setSize(Math.max(TIMESTAMP_WIDTH,
                        patternLength(format == null ? null : format.timestampPatterns)));
                break;
            default:
                throw SQLState.SQLException(col.getName() + " has an unsupported SQL type:"
                        + col.getTypeName(), 139264);
        }
    }

    private static int patternLength(String[] patterns) {
        return patterns == null || patterns.length == 0 || patterns[0] == null ? 0 : patterns[0].length();
    }

    /**
     * The value in the form the column keeps: NUMERIC and DECIMAL a BigDecimal at the column's
     * scale (its own scale when that is negative), the floating types a Double, the integer types
     * and BIT their boxed values, DATE, TIME and TIMESTAMP their text (yyyy-mm-dd, hh:mm:ss,
     * yyyy-mm-dd hh:mm:ss.fff). Other types and null are returned as they are.
     */
    public static Object convertValue(Object value, BaseColumn col, String charset) throws SQLException {
        if (value == null)
            return null;
        switch (col.getType()) {
            case Types.NUMERIC:
            case Types.DECIMAL:
                return col.getScale() >= 0 ? ValueConverter.toBigDecimal(value, col.getScale(), charset)
                        : ValueConverter.toBigDecimal(value, charset);
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return Double.valueOf(ValueConverter.toDouble(value, charset, null));
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Integer.valueOf(ValueConverter.toInt(value, charset));
            case Types.BIGINT:
                return Long.valueOf(ValueConverter.toLong(value, charset));
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.valueOf(ValueConverter.isTrue(value, charset));
            case Types.DATE:
                return ValueConverter.toDate(value, charset).toString();
            case Types.TIME:
                return ValueConverter.toTime(value, charset, null).toString();
            case Types.TIMESTAMP: {
                String text = ValueConverter.toTimestamp(value, charset).toString();
                int dot = text.indexOf('.');
                if (dot < 0)
                    return text + ".000";
                return text.substring(0, dot + 1) + (text.substring(dot + 1) + "00").substring(0, 3);
            }
            default:
                return value;
        }
    }
}
