package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

/**
 * SET variable = value, ... (type 79). pairs holds one {variable, value} array per assignment,
 * in text order.
 */
class VariableAssignment extends DdlStatement {
    protected ObjectArrayList pairs;

    protected VariableAssignment(ObjectArrayList pairs) {
        this.type = 79;
        this.pairs = pairs;
    }

    /**
     * The value of this statement is the list of assigned variables.
     */
    protected Object currentValue() {
        ObjectArrayList names = new ObjectArrayList(pairs.size());
        for (int i = 0; i < pairs.size(); i++)
            names.add(((Object[]) pairs.get2(i))[0]);
        return names;
    }
}
