/*
 * Holds an ObjectArrayList buffer for subclasses and returns it as the current value.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

abstract class AbstractBufferedCursor extends DdlStatement
{
    protected ObjectArrayList buffer;
    
    protected final Object currentValue()
    {
        return buffer;
    }
}
