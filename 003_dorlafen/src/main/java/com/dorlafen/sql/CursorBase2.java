package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.parser.Token;

/**
 * Cursor statement of type 3. It is forward-only when token mode is 4 and scrollable when token
 * options are non-zero.
 */
class CursorBase2 extends ObjectValue {
    protected boolean forwardOnly;
    protected boolean scrollable;
    protected com.dorlafen.global.ObjectArrayList cursorState;

    protected SelectStatement owner;

    protected CursorBase2(Token token, QualifiedName value,
                          com.dorlafen.global.ObjectArrayList cursorState, SelectStatement owner) {
        super(3, value);
        forwardOnly = token.mode == 4;
        scrollable = token.options != 0;
        this.cursorState = cursorState;
        this.owner = owner;
    }
}
