package com.dorlafen.xpath;

/**
 * Options of a path evaluation over JSON/XML trees.
 */
public class ParseOptions {

    /** Names compare ignoring case. */
    public boolean flagByte;

    /**
     * Arrays met while collecting paths mark their step as absolute (a connection's property
     * "stuffAutomatically", which can only turn it off: on by default).
     */
    public boolean flagChar = true;

    /** Joins the names of nested steps into one column name. */
    public String separator;

    /** How deep path collection descends. */
    public int limitDo;

    /** How many arrays path collection marks at most. */
    public int limitA;

    /** Passed on to the built-in functions a path calls. */
    public String limitCase;

    /**
     * Rows read to find the columns of a document's table (0: all); a connection's property
     * "maxScanRows".
     */
    public int maxScanRows;

    /**
     * Whether a table over a document reads only the columns a query references (IndexPruner;
     * a connection's property "focusValue").
     */
    public boolean enabled = true;

    /** The connection's evaluation flags (Session.flags; 8 = names ignore case). */
    public int flags;

    /** ignoreCase: names compare ignoring case (flagByte). */
    public ParseOptions(String separator, int limit, boolean ignoreCase) {
        this.separator = separator;
        this.limitDo = limit;
        this.limitA = limit;
        this.flagByte = ignoreCase;
    }
}
