/*
 * Callback contract for code that receives a single primitive long value.
 */
package com.dorlafen.global;

public abstract interface LongHandler
{
    public abstract void accept(long value);
}
