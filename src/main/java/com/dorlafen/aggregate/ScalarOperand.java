package com.dorlafen.aggregate;

/**
 * An operand whose value does not change from row to row of the query that reads it: a '?'
 * marker, a connection variable, a sub-query. A join takes a comparison of one of its columns
 * with such an operand as one of its own conditions (JoinTable.pushFilters), as it does a
 * comparison with a constant.
 */
public interface ScalarOperand {
}
