/*
 * Logging contract: a message is logged either with an int level from the four constants or as a
 * bare object.
 */
package com.dorlafen.global;

public abstract interface Logger2
{
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
    public static final int LEVEL_FOUR = 4;

    public abstract void log(int level, String message);

    public abstract void log(Object message);
}
