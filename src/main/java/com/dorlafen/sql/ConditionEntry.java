package com.dorlafen.sql;

import com.dorlafen.expr.FunctionNode;

/**
 * A WHERE condition AbstractTable set aside for an index choice: the condition taken out of the
 * plan's list, its PlanEntry, and the key name and function of the choice it was matched by.
 */
public class ConditionEntry {

    public Object expression;

    public PlanEntry path;

    public String keyName;

    public FunctionNode function;
}
