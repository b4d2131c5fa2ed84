/*
 * Parse node of type 8 holding a default text and an optional Boolean flag.
 */
package com.dorlafen.sql;

class DefaultSpec extends ParseNode {

    protected String text;
    protected Boolean use;

    protected DefaultSpec(String text, Boolean use) {
        this.nodeType = 8;
        this.text = text;
        this.use = use;
    }
}
