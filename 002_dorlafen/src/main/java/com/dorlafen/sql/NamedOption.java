/*
 * Parse node of type 2 that pairs an option name with a Boolean object, which a caller may leave
 * null.
 */
package com.dorlafen.sql;

class NamedOption extends ParseNode {
    protected String optionName;
    protected Boolean enabled;

    protected NamedOption(String s, Boolean isEnabled) {
        this.nodeType = 2;
        this.optionName = s;
        this.enabled = isEnabled;
    }
}
