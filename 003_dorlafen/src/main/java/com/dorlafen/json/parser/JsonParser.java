/*
 * Table-driven LR parser. The static rule, action and goto tables are handed to the LrParser base
 * through the load methods, and each reduction is passed to an ArrayActions engine. parse(String)
 * only gives the text to the Lexer, and getResult then runs the base parse, which pulls tokens
 * through scanNext. The engine is created in initTables and linked back in onStart, so initTables
 * must run before onStart and before any reduction.
 */
package com.dorlafen.json.parser;

import com.dorlafen.global.ObjectStack;
import com.dorlafen.parser.LrParser;
import com.dorlafen.parser.ParseNode;

import java.io.StringReader;

/**
 * LALR parser driven by rule, action and goto tables.
 */
public class JsonParser extends LrParser {
    /**
     * Read by LrParser through loadReduceRules. Like the two tables below, it is static and shared
     * by every JsonParser instance.
     */
    protected final static short ruleTable[][]= {
                                                    {0, 2},
                                                    {1, 3},
                                                    {2, 1},
                                                    {2, 1},
                                                    {2, 3},
                                                    {2, 3},
                                                };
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

    protected short[][] loadReduceRules() {
        return ruleTable;
    }

    protected short[][] loadActionTable() {
        return actionTable;
    }

    protected short[][] loadGotoTable() {
        return gotoTable;
    }

    /**
     * Null until initTables runs. reduce and onStart both dereference it.
     */
    protected ArrayActions engine;

    protected void initTables() {
        engine= new ArrayActions();
    }

    protected ParseNode reduce(int myRule,LrParser parser,ObjectStack scanner,int actionId) throws Exception {
        // The rule, the parser and the stack are passed straight to the engine, and its node is
        // returned as the reduction's result.
        return engine.execute(myRule, parser, scanner, actionId);
    }

    /**
     * Start state, start rule and end of input are all 0.
     */
    protected int getStartState() {
        return 0;
    }

    protected int getAcceptSymbol() {
        return 0;
    }

    protected int getEofSymbol() {
        return 0;
    }

    /**
     * The error symbol is 1.
     */
    protected int getTokenId() {
        return 1;
    }

    protected void onStart() throws Exception {
        // Sets the engine's parser field to this instance before parsing starts.
        engine.parser= this;
    }

    /** Parses the text set by parse(String) and returns the accepted node. */
    public ParseNode getResult() throws Exception {
        return parse();
    }

    public ParseNode scanNext() throws Exception {
        // The Lexer reads from the reader that parse(String) last set.
        ParseNode token= scanner.nextToken();
        // The array grammar has one Number terminal (5); the shared lexer gives a decimal its own id.
        if (token.symbol == Lexer.DECIMAL) token.symbol= Lexer.INTEGER;
        return token;
    }

    protected JsonParser() {
        // The single Lexer is created here and reused for every text given to parse.
        this.scanner= new Lexer();
    }

    /**
     * Sets the text to parse and feeds it to the lexer.
     *@param parseText String
     */
    public void parse(String parseText) {
        // Each call replaces the text and gives the lexer a fresh StringReader, so one parser can
        // parse several texts in turn.
        this.text= parseText;
        this.scanner.setReader(new StringReader(this.text));
    }

    Lexer scanner;
    /**
     * Keeps the last string passed to parse.
     */
    String text;
}
