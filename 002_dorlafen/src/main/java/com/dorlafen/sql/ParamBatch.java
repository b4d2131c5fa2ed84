package com.dorlafen.sql;

import com.dorlafen.global.UpdateRequest;

/**
 * Holds the types and values of a batch of parameters.
 */
public abstract class ParamBatch implements UpdateRequest
{
	public int[] paramTypes;
    /**
     * Starts null; subclasses assign it.
     */
    public Object[] paramValues = null;
}
