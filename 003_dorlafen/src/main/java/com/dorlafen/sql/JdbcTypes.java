/*
 * Static helpers that move values between JDBC type codes and Java objects. convertValue and the
 * to* methods coerce a value through ValueConverter; the to* methods return null for null and turn
 * most failed conversions into Platform.conversionError errors. getJdbcTypeOf and getDataType go
 * the other way, classifying a Java object as a java.sql.Types code or one of the custom codes
 * this class uses. getClassName and getColumnClassName name the Java class for a code,
 * getColumnPrecision and getColumnScale give column metadata with per-type defaults, and
 * isEvaluationPeriod checks the clock against a fixed window. The class holds no state besides the
 * two window bounds.
 */
package com.dorlafen.sql;

import com.dorlafen.global.Clock;
import com.dorlafen.global.Container;
import com.dorlafen.global.LongWrapper;
import com.dorlafen.global.Platform;
import com.dorlafen.global.TypedValue;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.Writable;
import com.dorlafen.json.ValueUtils;
import com.dorlafen.sql.common.StringInputStream;

import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;

public final class JdbcTypes {

    /**
     * Bounds of the window isEvaluationPeriod accepts, in milliseconds since the epoch; the
     * deprecated Date(int,int,int) constructor takes the year minus 1900 and a zero-based month
     * and builds local midnight, so both bounds depend on the default time zone at class load.
     */
    private static final long evalStart = new Date(2023-1900,11,14).getTime();
    private static final long evalEnd = new Date(2024-1900,11,25).getTime();

    /**
     *    Promote a SQL data type to a Java instance value.
     *
     *    @param dvo The original value.
     *    @param targetType SQL type tag.
     *    @param encoding Character encoding to use
     *    @return An equivalent object.
     */
    public static Object convertValue(
        Object dvo, int targetType, String encoding) throws SQLException
    {
        // Dispatches on targetType; ValueConverter does the coercion, and any SQLException it
        // throws propagates unchanged.
        Object result;
        switch(targetType) {

        case Types.BIT:
        case Types.BOOLEAN:
            // Maps to the shared Boolean.TRUE and Boolean.FALSE constants rather than new
            // instances, so callers can compare results with ==.
            result = ValueConverter.toBoolean(dvo, encoding) ? Boolean.TRUE : Boolean.FALSE;
            break;
        case Types.BINARY:
            result = ValueConverter.toBytes(dvo, encoding);
            break;

        case Types.TINYINT:
            // Boxed with new Byte, so each call yields a fresh object; the same holds for new
            // Short below.
            result = new Byte(ValueConverter.toByte(dvo, encoding));
            break;
        case Types.SMALLINT:
        case 1116:
            result = new Short(ValueConverter.toShort(dvo, encoding));
            break;
        case Types.CHAR:
        case Types.VARCHAR:
            result = ValueConverter.asString(dvo, encoding);
            break;
        case Types.LONGVARCHAR:
            // Goes through ValueConverter.toChars instead of asString, in line with getClassName
            // naming char[] for this code.
            result = ValueConverter.toChars(dvo, encoding);
            break;
        case Types.NUMERIC:
        case Types.DECIMAL:
            result = ValueConverter.toBigDecimal(dvo, encoding);
            break;
        case Types.INTEGER:
            result = ValueConverter.toInteger(dvo, encoding);
            break;
        case Types.BIGINT:
            result = ValueConverter.toLong(dvo, encoding);
            break;
        case Types.REAL:
            result = ValueConverter.toFloat(dvo, encoding);
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
        case 1112:
            result = ValueConverter.toDouble(dvo, encoding, null);
            break;
        case Types.DATE:
            result = ValueConverter.toDate(dvo, encoding, null);
            break;
        case Types.TIME:
            result = ValueConverter.toTime(dvo, encoding, null);
            break;
        case Types.TIMESTAMP:
            result = ValueConverter.toTimestamp(dvo, encoding, null);
            break;
        // CLOB and BLOB reuse toClob and toBlob below, so a null dvo yields null and an existing
        // Clob or Blob is returned as is.
        case Types.CLOB:
            result = toClob(dvo, encoding);
            break;
        case Types.BLOB:
            result = toBlob(dvo, encoding);
            break;
        default:
            // Any code without a case, for example VARBINARY, LONGVARBINARY or OTHER, returns dvo
            // unchanged, with no conversion and no error.
            result = dvo;
        }
        return result;
    }

    public static final InputStream toAsciiStream( 
      Object value, String encoding) 
        throws  SQLException {
        // null stands for SQL NULL and yields null rather than an empty stream.
        if (value==null) {
            return null;
        } else if (value instanceof InputStream) {
            // An InputStream is handed back as is, not copied or re-encoded, so the caller shares
            // its read position.
            return (InputStream) value;
        } 
        try {
            String str = ValueConverter.asString(value, encoding);
            return new StringInputStream(str);
        } catch (SQLException exc) {
            // The SQLException from asString is replaced by the error Platform.conversionError
            // builds for value.
            throw Platform.conversionError(
                value,
                "an input stream");
        }
    }


    public static final InputStream toBinaryStream( 
      Object value, String encoding) 
        throws  SQLException {
        if (value==null) {
            return null;
        } else if (value instanceof InputStream) {
            return (InputStream) value;
        }
        try {
            // Text goes through asString and StringInputStream, so its bytes come from that stream
            // rather than from ValueConverter.toBytes; every other value is converted with
            // toBytes.
            if (value instanceof String || value instanceof StringBuffer) {
                String str = ValueConverter.asString(value, encoding);
                return new StringInputStream(str);
            } else {
                byte[] bytes  = ValueConverter.toBytes(value, encoding);
                // ByteArrayInputStream reads the array directly without copying it.
                return new java.io.ByteArrayInputStream(bytes);
            }
        } catch (SQLException exc) {
            throw Platform.conversionError(
                value,
                "an input stream");
        }
    }

    public static final Reader toCharacterStream( Object value, String encoding)
        throws  SQLException {
        if (value==null) {
            return null;
        } else if (value instanceof Reader) {
            return (Reader) value;
        } else if (value instanceof char[]) {
            // CharArrayReader reads the array in place, so later changes to the char[] show
            // through the reader.
            return new CharArrayReader((char[]) value);
        } else {
            try {
                String s = ValueConverter.asString(value, encoding);
                return new StringReader(s);
            } catch (SQLException e) {
                throw Platform.conversionError(
                    value,
                    "a characterStream");
            }
        }
    }

    /**
     *    Take a value and coerce it to a java.net.URL object
     *  or throw an exception.
     *
     *    @param o a java.net.URL object or an object that
     *            can be converted to its String representation.
     *  SQL NULL values are passed as null.
     *
     *    @return a java.net.URL object or null if value is null.
     *
     *    @exception  SQLException  Throws a  SQLException if
     *     conversion is not possible.
     */
    public static final URL toUrl( Object o, String encoding) throws SQLException {
        if (o==null) {
            return null;
        } else if (o instanceof URL) {
            return (URL) o;
        }
        try {
            // Only MalformedURLException is caught here; an SQLException thrown by asString
            // propagates unchanged.
            String s = ValueConverter.asString(o, encoding);
            // new URL rejects a string with no protocol or an unknown one, e.g. "abc", which ends
            // in the conversion error below.
            return new URL(s);
        } catch (java.net.MalformedURLException mue) {
            throw Platform.conversionError(
                o,
                "a java.net.URL object");
        }
    }


  /**
   *    Take a value and coerce it to a Blob
   *  or throw an exception.
   *
   *    @param  o Object to convert to an Blob object.
   *    @return An object of type Blob.
   *    @exception  SQLException  Throws a  SQLException if
   *     conversion is not possible.
   */
  public static final Blob toBlob( Object o, String encoding) throws  SQLException {

  	if (o==null) {
  	    return null;
  	} else if (o instanceof Blob) {
  	    return (java.sql.Blob) o;
  	}
  	try {
  	    // SerialException from SerialBlob is a subclass of SQLException, so the catch covers a
  	    // failure there as well as one in toBytes.
  	    return new javax.sql.rowset.serial.SerialBlob(ValueConverter.toBytes(o, encoding));
  	} catch (SQLException e) {
  	    throw Platform.conversionError(
  	        o,
  	        "a java.sql.Blob object");
  	}
  }

  /**
   *    Take a value and coerce it to a Clob
   *  or throw an exception.
   *
   *    @param  o Object to convert to an Clob object.
   *    @return An object of type Clob
   *    @exception  SQLException  Throws a  SQLException if
   *     conversion is not possible.
   */
  public static final Clob toClob( Object o, String encoding) throws  SQLException {

  	if (o==null) {
  	    return null;
  	} else if (o instanceof Clob) {
  	    return (Clob) o;
  	}
  	try {
  	    // The value is rendered as a String via asString and its characters are wrapped in a
  	    // SerialClob; a failure there or in asString becomes the conversion error.
  	    return new javax.sql.rowset.serial.SerialClob(ValueConverter.asString(o, encoding).toCharArray());
  	} catch (SQLException e) {
  	    throw Platform.conversionError(
  	        o,
  	        "a java.sql.Clob object");
  	}
  }

    /**
     * Returns true if this is within the evaluation period, false otherwise.
     */
    public static final boolean isEvaluationPeriod() {
        // The comparison is inclusive: a time equal to evalStart or evalEnd still counts as
        // inside, while anything after evalEnd's midnight instant, including the rest of that day,
        // is outside.
        long now = Clock.currentTime();
        if (now < evalStart || now > evalEnd) {
            // Outside the window the notice goes to the DriverManager log stream, or to System.out
            // when none is set, and it is printed again on every call.
            java.io.PrintStream s = DriverManager.getLogStream();
            if (s == null) {
                s = System.out;
            }
            s.println("Evaluation period over, please consider ordering a commercial version of this production!");
            return false;
        }
        return true;
    }

    /**
     * Is it a numeric type.
     */
    public static final boolean isNumericType(int type) {
        // The custom code 1112 counts as numeric alongside the standard number codes; BIT, BOOLEAN
        // and every code without a case return false.
        switch (type) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.FLOAT:
        case Types.REAL:
        case 1112:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.BIGINT:
            return true;
        }
        return false;
    }

    public static int getColumnPrecision(int jdbcType, ColumnMeta colMeta) {
        if (colMeta != null) {
            // Character types take their size from the display size and all others from the
            // precision; a non-positive value means the metadata has none, e.g. a VARCHAR with
            // display size 40 returns 40, while one with 0 falls through to the default 16.
            int pr = (jdbcType == Types.CHAR || jdbcType == Types.VARCHAR) ?
                colMeta.getDisplaySize() : colMeta.getPrecision();
            if (pr > 0) {
                return pr;
            }
            // else fall through
        }
        // Defaults used when colMeta is null or gives no positive size; codes without a case
        // return 0.
        switch (jdbcType) {
        case Types.SMALLINT:
            return 5;
        case Types.INTEGER:
            return 10;
        case Types.BIGINT:
            return 19;
        case Types.REAL:
            return 8;
        case Types.FLOAT:
        case Types.DOUBLE:
        case 1112:
            return 16;
        case Types.CHAR:
        case Types.VARCHAR:
            return 16;
        case Types.DECIMAL:
        case Types.NUMERIC:
            // DECIMAL and NUMERIC reach here with colMeta set only when its precision was not
            // positive, and then fall back to its display size, which may itself be 0 or negative.
            return (colMeta == null) ? 16 : colMeta.getDisplaySize();
        default:
            return 0;
        }
    }

    public static int getColumnScale(int jdbcType, ColumnMeta colMeta) {
        switch (jdbcType) {
        case Types.DECIMAL:
        case Types.NUMERIC:
            // A scale of 0 or more from colMeta wins; a negative scale or missing metadata gives
            // 10, so DECIMAL with scale -1 returns 10 while scale 0 returns 0.
            if (colMeta != null && colMeta.getScale() >= 0) {
                return colMeta.getScale();
            } else {
                return 10;
            }
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.INTEGER:
        case Types.SMALLINT:
            return 0;
        case Types.FLOAT:
            // FLOAT always reports 16 and ignores colMeta, unlike REAL, DOUBLE and 1112 below.
            return 16;
        case Types.REAL:
            if (colMeta != null && colMeta.getScale() >= 0) {
                return colMeta.getScale();
            } else {
                return 8;
            }
        case Types.DOUBLE:
            if (colMeta != null && colMeta.getScale() >= 0) {
                return colMeta.getScale();
            } else {
                return 16;
            }
        case 1112:
            if (colMeta != null && colMeta.getScale() >= 0) {
                return colMeta.getScale();
            } else {
                return 2;
            }
        default:
            return 0;
        }
    }
    
    /**
     * True for type codes outside the set of directly handled types.
     */
    public static final boolean isUnsupportedType(int type) {
        // The directly handled set is the listed codes, including the custom 1112, 1115 and 1116;
        // anything else, such as LONGVARCHAR, LONGVARBINARY, BLOB or CLOB, counts as unsupported.
        switch (type) {
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.BIT:
        case Types.TINYINT:
        case Types.SMALLINT:
        case 1116:
        case Types.INTEGER:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.BOOLEAN:
        case 1112:
        case Types.NULL:
        case 1115:
            return false;
        default:
            return true;
        }
    }

    /**
     *    Get the class name of the type with a specified JDBC type tag.
     *
     *    @param type JDBC data type.
     *    @return The corresponding JDBC class name.
     */
    public static final String getClassName(int type) {
        // Maps a code to the Java class name of its values; BLOB and CLOB give byte[] and
        // java.lang.String, the forms of their content, rather than the java.sql interfaces.
        switch (type) {
        case Types.BIT:
        case Types.BOOLEAN:
            return "java.lang.Boolean";

        case Types.TINYINT:
            return "java.lang.Byte";

        case Types.BIGINT:
            return "java.lang.Long";

        case Types.LONGVARBINARY:
        case 1113:
        case 1114:
        case 1117:
            return "byte[]";

        case Types.VARBINARY:
            return "byte[]";

        case Types.BINARY:
            return "byte[]";

        case Types.LONGVARCHAR:
            return "char[]";

        case Types.NULL:
            return "null";

        case Types.CHAR:
        case Types.VARCHAR:
            return "java.lang.String";

        case Types.NUMERIC:
        case Types.DECIMAL:
            return "java.math.BigDecimal";

        case Types.INTEGER:
            return "java.lang.Integer";

        case Types.SMALLINT:
        case 1116:
            return "java.lang.Short";

        case Types.FLOAT:
        case Types.DOUBLE:
            return "java.lang.Double";

        case Types.REAL:
            return "java.lang.Float";

        case Types.DATE:
            return "java.sql.Date";

        case Types.TIME:
            return "java.sql.Time";

        case Types.TIMESTAMP:
            return "java.sql.Timestamp";

        // OTHER, DISTINCT, STRUCT, ARRAY and REF return null, while codes with no case return the
        // empty string; getColumnClassName treats both as unknown.
        case Types.OTHER:
            return null;

        case 1112:
            return "java.math.BigDecimal";

        case 1115:
            return "java.lang.Character";

        case 1118:
        case Types.JAVA_OBJECT:
            return "java.lang.Object";

        case Types.DISTINCT:
            return null;

        case Types.STRUCT:
            return null;

        case Types.ARRAY:
            return null;

        case Types.BLOB:
            return "byte[]";

        case Types.CLOB:
            return "java.lang.String";

        case Types.REF:
            return null;
        }
        return "";
    }

    /**
     *    Get the class name of a SQL value.
     *
     *    @param typeName  Type name
     *    @return The corresponding JDBC class name.
     */
    public static final String getColumnClassName(Object typeName) {
        // A ColumnMeta supplies its own name via getTypeName, so getClassName is skipped for it.
        if (typeName instanceof ColumnMeta) {
            return ((ColumnMeta)typeName).getTypeName();
        }
        String className = getClassName(getDataType(typeName));
        // A TypedValue reporting Types.OTHER maps to null, and a plain object with the private
        // code -80298029 maps to the empty string; both end up as the placeholder below.
        if (className == null || className.length() == 0) {
            return "Unknown Column Class Name";
        }
        return className;
    }

    /**
     *    Get the JDBC type tag for a SQL object.
     *
     *    @param type Instance of a SQL type.
     *    @return The JDBC Type
     *    @see java.sql.Types
     */
    public static final int getDataType(Object type) {
        // A TypedValue reports its own code, which can differ from what its Java class would
        // suggest; any other object is classified by getJdbcTypeOf.
        if (type instanceof TypedValue) {
            return ((TypedValue)type).getJdbcType();
        }
        return getJdbcTypeOf(type);
    }

    /**
     *    Get the JDBC type tag for a Java object.
     *
     *    @param type Instance of a Java object.
     *    @return The JDBC Type
     *    @see java.sql.Types
     */
    public static final int getJdbcTypeOf(Object type) {
        // Checks run in order and the first match decides; e.g. a StringBuffer is VARCHAR and null
        // is Types.NULL.
        if (type == null) {
            return Types.NULL;
        } else if (type instanceof String || type instanceof StringBuffer) {
            return Types.VARCHAR;
        } else if (type instanceof char[]) {
            return Types.LONGVARCHAR;
        } else if (type instanceof Boolean) {
            return Types.BIT;
        } else if (type instanceof Date) {
            // java.sql.Date and java.sql.Time extend java.util.Date, so they are told apart inside
            // this branch; java.sql.Timestamp and a plain java.util.Date both land on TIMESTAMP.
            if (type instanceof java.sql.Date) {
                return Types.DATE;
            } else if (type instanceof Time) {
                return Types.TIME;
            } else {
                return Types.TIMESTAMP;
            }
        } else if (type instanceof Number) {
            // Wrapper types are tested one by one; BigDecimal and BigInteger both map to NUMERIC.
            if (type instanceof Integer) {
                return Types.INTEGER;
            } else if (type instanceof Long) {
                return Types.BIGINT;
            } else if (type instanceof Double) {
                return Types.DOUBLE;
            } else if (type instanceof Short) {
                return Types.SMALLINT;
            } else if (type instanceof Byte) {
                return Types.TINYINT;
            } else if (type instanceof BigDecimal || type instanceof BigInteger) {
                return Types.NUMERIC;
            } else if (type instanceof Float) {
                return Types.REAL;
            } else if (type instanceof LongWrapper) {
                return 1112;
            } else {
                // Other number types are treated as a double.
                return Types.DOUBLE; 
            }
        } else if (type instanceof byte[]) {
            // A byte[] always maps to BINARY, never to VARBINARY or LONGVARBINARY.
            return Types.BINARY;
        } else if (type instanceof Container) {
            // A Container is classified by translating its own type code through
            // ValueUtils.codeOf.
            return ValueUtils.codeOf(
                ((Container) type).getTypeCode());
        } else if (type instanceof Character) {
            return 1115;
        } else if (type instanceof Blob) {
            return Types.BLOB;
        } else if (type instanceof java.sql.Clob) {
            return Types.CLOB;
        } else if (type instanceof Object[]) {
            // Any object array counts as ARRAY, whatever its element type.
            return Types.ARRAY;
        } else if (type instanceof Writable) {
            return Types.JAVA_OBJECT;
        } else {
            // Any other object gets a private type code.
            return -80298029;
        }
    }
}
