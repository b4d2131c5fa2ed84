/*
 * Table-driven SQL parser built on ParserBase. setSql feeds text to a SqlScanner, reset rewinds
 * the token index and clears the state and value stacks, nextItem hands out tokens in order, and
 * dispatchAction forwards each action to a SqlActions engine. createEngine must run before reset,
 * because reset stores this parser in the engine. Error code and text come from the bind context
 * when one is set, otherwise from the fields filled by the private constructor.
 */
package com.dorlafen.sql;

import com.dorlafen.archive.BindContext;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.global.SQLState;
import com.dorlafen.parser.ParserBase;
import com.dorlafen.parser.ParserSymbol;

import java.io.StringReader;
import java.sql.SQLException;

public class SqlParser extends ParserBase {

    protected static final short actionTable[][] =
            ByteCodec.unpackTable("");

    protected static final short gotoTable[][] =
            ByteCodec.unpackTable("");

    protected static final short reduceTable[][] =
            ByteCodec.unpackTable("");


    protected SqlActions engine;

    protected BindContext context;

    private int errorCode;

    private String errorText = null;
    String sql;
    SqlScanner scanner = new SqlScanner();
    private int nextIndex;
    int totalTokens;
    int position;
    ObjectArrayList stateStack = new ObjectArrayList(5);
    ObjectArrayList valueStack = new ObjectArrayList(5);


    public short[][] getActionTable() {
        return actionTable;
    }

    public short[][] getGotoTable() {
        return gotoTable;
    }

    public short[][] getReduceTable() {
        return reduceTable;
    }

    /**
     * 每次都新建一个SqlActions
     */
    protected void createEngine() {
        engine = new SqlActions();
    }


    public ParserSymbol dispatchAction(int action,
                                       ParserBase select,
                                       ObjectStack stack,
                                       int position) throws Exception {
        return engine.doAction(action, select, stack, position);
    }

    public int getStartState() {
        return 0;
    }

    public int getDefaultMode() {
        return 0;
    }

    public int getOffset() {
        return 0;
    }

    public int getInitialState() {
        return 1;
    }

    /**
     * Rewinds to the first token and recounts totalTokens from the scanner, so setSql should be
     * called first.
     */
    public void reset() throws Exception {
        engine.parser = this;
        nextIndex = 0;
        totalTokens = scanner.countTokens();
        position = 0;

        stateStack.clear();
        valueStack.clear();
    }

    public ParserSymbol nextItem() throws Exception {
        // Post-increment hands out tokens 0, 1, 2 and so on in order, one per call.
        return scanner.tokenAt(nextIndex++);
    }

    protected SqlParser(BindContext con) {
        context = con;
    }

    private SqlParser(int code, String text) {
        errorCode = code;
        errorText = text;
    }

    /**
     * A non-null context's errorCode takes precedence over the field; parseSelect builds the
     * parser with no context, so its own arguments apply.
     */
    protected int getErrorCode() {
        return context == null ? errorCode : context.errorCode;
    }

    protected String getErrorText() {
        return context == null ? errorText : context.errorText;
    }

    public void setSql(String sql) {
        this.sql = sql;
        scanner.setInput(new StringReader(this.sql));
    }

    /**
     * 把表达式包成 SELECT 语句解析，返回第一个选择项的第一个值
     */
    public static final Object parseSelect(int mode, String select, int errorCode, String errorText) throws SQLException {
        try {
            SqlParser parser = new SqlParser(errorCode, errorText);
            // The scanner mode is set before setSql so the new input is read in that mode.
            parser.scanner.mode = mode;
            // Prefixing "SELECT " lets a bare expression such as "a+1" parse as "SELECT a+1"; the
            // result is the first value of the first select item.
            parser.setSql("SELECT " + select);
            SelectStatement o = (SelectStatement) parser.parse().value;
            ConditionNode select1 = (ConditionNode) o.items.get(0);
            return select1.firstList.get(0);
        } catch (Exception e) {
            SQLException e1;
            // An SQLException cause is chained through setNextException, while any other exception
            // only adds its message to the text; both paths use code 270336.
            if ((e instanceof SQLException)) {
                e1 = SQLState.SQLException("Can't parse " + select + "",
                        270336);
                e1.setNextException((SQLException) e);
            } else {
                e1 = SQLState.SQLException("Can't parse " + select + "" + e.getMessage(),
                        270336);
            }
            throw e1;
        }
    }
}
