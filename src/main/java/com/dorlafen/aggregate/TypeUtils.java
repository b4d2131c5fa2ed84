package com.dorlafen.aggregate;

import com.dorlafen.expr.ExprFactory;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Sizes and kinds of SQL types (java.sql.Types and the engine's own 11xx codes) for column
 * display sizes.
 */
public class TypeUtils {

    /** Whether values of the type have no bounded size (long text, long binary, objects). */
    public static boolean isLargeType(int sqlType) {
        switch (sqlType) {
        case Types.LONGVARBINARY:
        case Types.LONGVARCHAR:
        case Types.LONGNVARCHAR:
        case 1113:
        case 1114:
        case 1117:
        case 1118:
        case 1132:
        case 1133:
        case 1134:
        case Types.JAVA_OBJECT:
        case Types.BLOB:
        case Types.CLOB:
        case Types.NCLOB:
        case Types.SQLXML:
            return true;
        default:
            return false;
        }
    }

    /** Whether values of the type are characters. */
    public static boolean isCharacterType(int sqlType) {
        return ExprFactory.isCharacterType(sqlType);
    }

    /**
     * The display size every value of a fixed-size type takes (11 for INTEGER, 29 for TIMESTAMP
     * ...), or 0 for types whose size depends on the value.
     */
    public static int fixedSize(int sqlType) {
        switch (sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            try {
                return ArrayUtils.getPrecision(sqlType, null, 0, null);
            } catch (SQLException e) {
                return 0;
            }
        default:
            return 0;
        }
    }

    /** The display size of value as a value of sqlType. */
    public static int sizeOf(Object value, int sqlType, int flags, String charset) throws SQLException {
        return ExprFactory.columnWidth(value, sqlType, flags, charset);
    }

    /**
     * The display size a column of sourceType takes when shown as type: the fixed size of type,
     * else for a character type the fixed size of sourceType (the width of its values as text);
     * 0 when neither gives one.
     */
    public static int combinedSize(int type, int sourceType) {
        int size = fixedSize(type);
        if (size <= 0 && isCharacterType(type) && !isLargeType(type))
            size = fixedSize(sourceType);
        return size;
    }
}
