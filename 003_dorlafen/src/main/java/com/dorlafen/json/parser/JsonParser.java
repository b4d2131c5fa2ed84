package com.dorlafen.json.parser;

import com.dorlafen.global.SymbolSource;
import com.dorlafen.lalr.LalrParser;
import com.dorlafen.lalr.Token;

import java.io.StringReader;

/**
 * LALR parser driven by rule, action and goto tables.
 */
public class JsonParser extends LalrParser {
    /**
     * These tables are read through the getters below. Row positions carry meaning, so reordering
     * rows changes how input is parsed.
     */
    protected final static short ruleTable[][]= {
                                                    {0, 2},
                                                    {1, 3},
                                                    {2, 1},
                                                    {2, 1},
                                                    {2, 3},
                                                    {2, 3},
                                                };
    /**
     * actionTable and gotoTable both have 11 rows and must keep the same count.
     */
    protected final static short actionTable[][]= {
                                                      {2, 2, -1, 0},
                                                      {5, 6, 6, 5, -1, 0},
                                                      {0, 4, -1, 0},
                                                      {-1, -1},
                                                      {-1, -4},
                                                      {-1, -3},
                                                      {3, 9, 4, 8, -1, 0},
                                                      {5, 11, 6, 10, -1, 0},
                                                      {-1, -2},
                                                      {-1, -6},
                                                      {-1, -5},
                                                  };

    protected final static short gotoTable[][]= {
                                                    {1, 2, -1, -1},
                                                    {2, 6, -1, -1},
                                                    {-1, -1},
                                                    {-1, -1},
                                                    {-1, -1},
                                                    {-1, -1},
                                                    {-1, -1},
                                                    {-1, -1},
                                                    {-1, -1},
                                                    {-1, -1},
                                                    {-1, -1},
                                                };

    public short[][] getRuleTable() {
        return ruleTable;
    }

    public short[][] getActionTable() {
        return actionTable;
    }

    public short[][] getGotoTable() {
        return gotoTable;
    }

    /**
     * createEngine must run before execute or initEngine, because both use engine. initEngine
     * points the engine back at this parser.
     */
    protected ArrayActions engine;

    protected void createEngine() {
        engine= new ArrayActions();
    }

    public Token execute(int myRule,LalrParser parser,SymbolSource scanner,int actionId) throws Exception {
        return engine.execute(myRule, parser, scanner, actionId);
    }

    /**
     * End of input, error and epsilon all share symbol 0.
     */
    public int getEofSymbol() {
        return 0;
    }

    public int getErrorSymbol() {
        return 0;
    }

    public int getEpsilonSymbol() {
        return 0;
    }

    /**
     * Parsing starts in state 1, not 0.
     */
    public int getStartState() {
        return 1;
    }

    public void initEngine() throws Exception {
        engine.parser= this;
    }

    public Token nextSymbol() throws Exception {
        return scanner.nextToken();
    }

    /**
     * The lexer is created once here. parse only replaces its reader, and nextSymbol pulls tokens
     * from it.
     */
    protected JsonParser() {
        this.scanner= new Lexer();
    }

    /**
     * Sets the text to parse and feeds it to the lexer.
     *@param parseText String
     */
    public void parse(String parseText) {
        this.text= parseText;
        this.scanner.setReader(new StringReader(this.text));
    }

    Lexer scanner;
    String text;
}
