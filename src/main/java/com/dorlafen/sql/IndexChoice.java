package com.dorlafen.sql;

import com.dorlafen.expr.FunctionNode;

/**
 * An index AbstractTable picked for a condition column: the column (key expression text), the
 * index number in the table's index list and the rank of the match (0 = the index's whole key,
 * n &gt; 0 = its n-th key column, see SchemaInfo.match/getKeyOrder). Choices with equal column,
 * index and rank are equal: AbstractTable gathers the conditions of each choice under it.
 * A function match carries the function that turns the condition's value into the key.
 */
public class IndexChoice {

    public final String column;

    public final int index;

    public final int rank;

    public FunctionNode function;

    public String keyName;

    public IndexChoice(String column, int index, int rank) {
        this.column = column;
        this.index = index;
        this.rank = rank;
    }

    /** The index matched on its whole key. */
    public static IndexChoice of(String column, int index) {
        return new IndexChoice(column, index, 0);
    }

    /** The index matched on its first key column. */
    public static IndexChoice partial(String column, int index) {
        return new IndexChoice(column, index, 1);
    }

    public boolean isExact() {
        return rank == 0;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IndexChoice))
            return false;
        IndexChoice c = (IndexChoice) o;
        return index == c.index && rank == c.rank
                && (column == null ? c.column == null : column.equalsIgnoreCase(c.column));
    }

    public int hashCode() {
        return (column == null ? 0 : column.toUpperCase().hashCode()) * 31 + index * 7 + rank;
    }
}
