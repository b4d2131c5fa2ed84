/*
 * Chains SELECT operands with set operators, keeping operators and operands as parallel lists with
 * one pair per addOperand. appendSql writes the parent first (recursively when the parent is a
 * UnionNode), then for each pair a keyword entry and the operand. Nested chains are wrapped in "("
 * and ")" entries. 1013 gives INTERSECT, 1015 gives EXCEPT, and any other code gives UNION.
 */
package com.dorlafen.sql;

class UnionNode {
    protected Object parent;
    protected com.dorlafen.global.IntList operators;
    protected com.dorlafen.global.ObjectArrayList operands;

    protected UnionNode(Object parent, int operator, Object spec) {
        this.parent = parent;
        operators = new com.dorlafen.global.IntList(5);
        operands = new com.dorlafen.global.ObjectArrayList(5);
        // The constructor adds the first pair, so the lists are never empty.
        addOperand(operator, spec);
    }

    protected void addOperand(int operator, Object spec) {
        operators.add(operator);
        operands.add(spec);
    }

    /** Adds a SELECT after the chain (the grammar's name for addOperand). */
    protected void append(int operator, Object spec) {
        addOperand(operator, spec);
    }

    /** Adds a parenthesized chain after this one. */
    protected void appendTree(int operator, UnionNode tree) {
        addOperand(operator, tree);
    }

    protected void appendSql(com.dorlafen.global.ObjectArrayList parts,
                             String glue) {
        // A parent of any other type writes nothing.
        if (parent instanceof UnionNode) ((UnionNode) parent).appendSql(parts, glue);
        else if (parent instanceof SelectStatement) ((SelectStatement) parent).writeTo(parts);

        for (int i = 0; i < operators.size(); i++) {
            String wd;
            switch (operators.get(i)) {
                case 1013:
                    wd = "INTERSECT";
                    break;
                case 1015:
                    wd = "EXCEPT";
                    break;
                case 1014:
                default:
                    wd = "UNION";
            }

            parts.add(new Object[]{"SELECT",
                    "UNION", wd,
                    glue});
            Object r = operands.elementAt(i);
            if (r instanceof UnionNode) {
                parts.add(new Object[]{"SELECT", "UNION", "(", glue});
                ((UnionNode) r).appendSql(parts, glue);
                parts.add(new Object[]{"SELECT", "UNION", ")", glue});
            }
            else if (r instanceof SelectStatement) ((SelectStatement) r).writeTo(parts);
        }
    }
}
