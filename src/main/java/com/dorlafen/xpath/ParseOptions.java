package com.dorlafen.xpath;

/**
 * Options of a path evaluation over JSON/XML trees.
 */
public class ParseOptions {

    /** Names compare ignoring case. */
    public boolean flagByte;

    /** Arrays met while collecting paths mark their step as absolute. */
    public boolean flagChar;

    /** Joins the names of nested steps into one column name. */
    public String separator;

    /** How deep path collection descends. */
    public int limitDo;

    /** How many arrays path collection marks at most. */
    public int limitA;

    /** Passed on to the built-in functions a path calls. */
    public String limitCase;

    public ParseOptions(String separator, int limit, boolean flagChar) {
        this.separator = separator;
        this.limitDo = limit;
        this.limitA = limit;
        this.flagChar = flagChar;
    }
}
