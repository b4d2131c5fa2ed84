package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.parser.ParseAction;

/**
 * The parsed CREATE [OR REPLACE] VIEW, statement type 3. forwardOnly is set when token mode is 4
 * and scrollable when token options are non-zero.
 */
class CreateViewStatement extends ObjectValue {
    protected boolean forwardOnly;
    protected boolean scrollable;
    protected com.dorlafen.global.ObjectArrayList cursorState;

    protected SelectStatement owner;

    protected CreateViewStatement(ParseAction token, QualifiedName value,
                          com.dorlafen.global.ObjectArrayList cursorState, SelectStatement owner) {
        super(3, value);
        forwardOnly = token.key == 4;
        scrollable = token.code != 0;
        this.cursorState = cursorState;
        this.owner = owner;
    }
}
