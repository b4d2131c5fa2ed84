/*
 * Passes its ResourceHolder header unchanged to the ResourceGuard constructor.
 */
package com.dorlafen.sql;

abstract class AbstractCursorBase2 extends ResourceGuard
{
    protected AbstractCursorBase2(ResourceHolder header)
    {
        super(header);
    }
}
