/*
 * Contract for objects that can supply their content as a String.
 */
package com.dorlafen.global;

public abstract interface TextProvider
{
    public abstract String getText();
}
