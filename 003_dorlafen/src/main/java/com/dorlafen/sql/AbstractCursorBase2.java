package com.dorlafen.sql;

abstract class AbstractCursorBase2 extends ResourceHolder2
{
    /**
     * Only passes the header on; this class adds no state.
     */
    protected AbstractCursorBase2(ResourceHolder header)
    {
        super(header);
    }
}
