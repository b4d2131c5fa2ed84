package com.dorlafen.sql;

import com.dorlafen.aggregate.ColumnReference;

/**
 * An index as QueryExpression sees it: the index definition (StatementInfo: key length, key and
 * filter text, descending flags, name, flags) with its parsed key, the user data. The index files
 * (NtxIndex.createIndex reads an open file as the definition of a new one) are such nodes.
 */
public abstract class QueryNode extends StatementInfo {

    /** The parsed key expression (a column reference, a function node, or the key parts). */
    public Object getSource() {
        return getUserData();
    }

    /* The names the index files (004 IndexBase2, DbfFile) give the parsed key and filter. */
    public Object getKeyNode() {
        return getUserData();
    }

    public void setKeyNode(Object keyNode) {
        setUserData(keyNode);
    }

    public Object getFilterNode() {
        return getExtra();
    }

    public void setFilterNode(Object filterNode) {
        setExtra(filterNode);
    }

    /**
     * The parts of the key: one per column of a key over several columns (an array), else the
     * key itself; a compound text key (LAST+FIRST, a CompoundExpr) is one expression.
     */
    private Object[] getKeyParts() {
        Object key = getSource();
        if (key == null) {
            return new Object[0];
        }
        if (key instanceof Object[]) {
            return (Object[]) key;
        }
        return new Object[] { key };
    }

    /** The number of key parts (0 while the key is not parsed). */
    public int getKeyCount() {
        return getKeyParts().length;
    }

    /** Whether a key part is computed (not a plain column). */
    public boolean hasExpressions() {
        Object[] parts = getKeyParts();
        for (int i = 0; i < parts.length; i++) {
            if (!(parts[i] instanceof ColumnReference)) {
                return true;
            }
        }
        return false;
    }
}
