/*
 * Named integer ids for the JSON tokens, numbered 0 to 14 in order, with no gaps and no repeats.
 */
package com.dorlafen.json.parser;

public class SymbolCodes {
    public final static int END_TOKEN=0;
    public final static int START_TOKEN=1;
    public final static int VALUE_TOKEN=2;
    public final static int SEPARATOR_TOKEN=3;
    public final static int CLOSE_OBJECT_TOKEN=4;
    public final static int OPEN_OBJECT_TOKEN=5;
    public final static int STRING_TOKEN=6;
    public final static int NUMBER_TOKEN=7;
    public final static int KEY_TOKEN=8;
    public final static int COLON_TOKEN=9;
    public final static int OPEN_ARRAY_TOKEN=10;
    public final static int CLOSE_ARRAY_TOKEN=11;
    public final static int TRUE_TOKEN=12;
    public final static int FALSE_TOKEN=13;
    public final static int NULL_TOKEN=14;
}
