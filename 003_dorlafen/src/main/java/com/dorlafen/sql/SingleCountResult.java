/*
 * A result whose getResultType is always 1; everything else is inherited.
 */
package com.dorlafen.sql;

public class SingleCountResult
        extends AbstractResult {

    public int getResultType() {
        return 1;
    }

}
