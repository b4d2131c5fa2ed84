package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.expr.CompoundExpr;
import com.dorlafen.expr.ExprFactory;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public class StatementInfo {

    /**
     * Single-bit values meant to be combined with OR into flags; the names only spell out the
     * values.
     */
    public static final int FLAG_NONE=0;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT=8;
    public static final int FLAG_SIXTEEN=16;
    public static final int FLAG_THIRTY_TWO=32;
    public static final int FLAG_SIXTY_FOUR=64;
    public static final int FLAG_ONE_TWENTY_EIGHT=128;
    public static final int FLAG_TWO_FIFTY_SIX = 256;
    public static final int FLAG_FIVE_TWELVE = 512;

    private int flags;

    // String or byte[]
    private Object indexName;

    /**
     * The key expression text.
     */
    public String expression;

    /**
     * The filter (FOR condition) text.
     *
     */
    public String filter = null;

    public boolean[] descending;

    public int[]keyLengths;


    /**
     *    User data.
     *
     */
    private Object userData;
    
    private Object extra = null;


    public int keyLength;

    /**
     * The state of the definition: 0 as declared (QueryCompiler.executeStatement checks the
     * columns of such definitions against their table).
     */
    public int state;

    public int maxRows;

    public final int getResultType() {
        return resultTypeOf(getFlags());
    }

    public static final int resultTypeOf(int flags) {
        // FLAG_TWO or FLAG_FOUR, either one alone, selects 1091; otherwise the result is 1093.
        return isScrollableFlag(flags) ?
                1091 :
                    1093;
    }

    /**
     *    Query cancellation requested?
     */
    public boolean isCancelled() {
        // Always false here, so cancellation is never reported through this method.
        return false;
    }

    public boolean isScrollSensitive() {
        return isScrollableFlag(getFlags());
    }

    public static final boolean isScrollableFlag(int f) {
        return (f&FLAG_TWO)!=0 || (f&FLAG_FOUR)!=0;
    }

    public static final boolean isBinaryFlag(int f) {
        // True when FLAG_ONE_TWENTY_EIGHT or FLAG_TWO_FIFTY_SIX is set.
        return (f&FLAG_ONE_TWENTY_EIGHT)!=0||(f&FLAG_TWO_FIFTY_SIX)!=0;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getIndexName(String encoding) {
        // Only a String, a byte[] or null is ever stored. A byte[] is decoded with the given
        // encoding on every call.
        if (indexName instanceof String) {
            return (String) indexName;
        } else {
            return StringUtils.decode(
                (byte[]) indexName,encoding);
        }
    }

    /**
     *    Set the internal index object.
     *
     *    @param obj byte[], char[] or java.lang.String object representing
     *            an index name.
     */
    public void setIndexName(Object obj) throws SQLException {
        if (obj instanceof String ||
            obj instanceof byte[] ||
            obj == null) {
            indexName = obj;
        } else if (obj instanceof char[]) {
            // A char[] is converted when set, which keeps the stored type to String, byte[] or
            // null.
            indexName = ValueConverter.fromChars((char[]) obj);
        } else {
            throw SQLState.SQLException(
                "Inner error: " +
                "unexpected index name object type " +
                ValueConverter.asString(obj, null),
                139264);
        }
    }


    /**
     *    Obtain the user data.
     *
     */
    public Object getUserData() {
        return userData;
    }

    /**
     *    Set the user data.
     *
     *    @param ud User data.
     */
    public void setUserData(Object ud) {
        userData = ud;
    }

    /**
     * Get the "extra" information.
     * @return the "extra" information.
     */
    public Object getExtra() {
        return extra;
    }

    /**
     * Set the "extra" information.
     * @param e the "extra" information.
     */
    public void setExtra(Object e) {
        extra = e;
    }

    /**
     *    Copy relevant data from an existing statement.
     *
     *    @param ci Statement info to copy in.
     */
    public void copyFrom(StatementInfo ci) {
        // References are copied, so descending and keyLengths are shared with ci. userData, extra and
        // maxRows are not copied.
        flags = ci.flags;
        indexName = ci.indexName;
        expression = ci.expression;
        filter = ci.filter;
        descending = ci.descending;
        keyLengths = ci.keyLengths;
        keyLength = ci.keyLength;
    }

    /**
     *    Update a statement's key expression text from its parsed SQL user data.
     */
    public void materializeText() throws SQLException {
        if (getUserData() instanceof ColumnReference[]) {
            // Only a ColumnReference[] is rewrapped and rendered to SQL; for any other user data,
            // expression is left unchanged.
            setUserData(new CompoundExpr(
                    1051,
                    (ColumnReference[]) getUserData()));
            expression =
                ExprFactory.toText(getUserData());
        }
    }

    /**
     *    Get the base column of the column that the user data refers to, if any.
     */
    protected static Column unwrapResult(
        StatementInfo statement) {
        // Returns the base column only when the user data is a ColumnReference whose target is a
        // Column; otherwise it returns null.
        if (statement.getUserData() != null
            && statement.getUserData() instanceof ColumnReference
            && ((ColumnReference) statement.getUserData()).getTarget() instanceof Column) {
            return ((Column) ((ColumnReference) statement.getUserData()).getTarget()).getBaseColumn();
        }
        return null;
    }
}
