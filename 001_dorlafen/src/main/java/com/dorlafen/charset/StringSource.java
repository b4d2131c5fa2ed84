/*
 * Supplies a string's characters through a CharArrayCursor: open builds a new cursor over a fresh
 * char array of the text and fails if already open, while reset releases it and marks the source
 * closed.
 */
package com.dorlafen.charset;

import com.dorlafen.xml.QueryException;

class StringSource extends LazySource {
    String text;
    boolean reusable;

    public boolean isReusable() {
        return reusable;
    }

    StringSource(String text, boolean reusable) {
        this.text = text;
        this.reusable = reusable;
    }

    /**
     * Closes this source and releases its cursor.
     */
    public void reset() throws QueryException {
        this.opened = false;
        cursor.release();
    }

    public void open() throws QueryException {
        if (this.opened) {
            throw new QueryException(2, "2", null);
        }
        cursor = new CharArrayCursor(text.toCharArray());
        this.opened = true;
    }

}
