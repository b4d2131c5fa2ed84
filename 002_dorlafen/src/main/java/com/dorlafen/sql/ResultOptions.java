/*
 * Parse node that records result options from a token: the token type decides the deferred flag
 * and node type, its int value decides the updatable flag, and the column data, context list and
 * owning condition are stored as given.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.parser.Token;

/**
 * 功能描述:选项类
 *
 */
class ResultOptions extends ParseNode {
    protected com.dorlafen.sql.common.ColumnSpec commonData;
    protected boolean isDeferred;
    protected boolean isUpdatable;
    protected ObjectArrayList context;
    protected ConditionNode owner;

    protected ResultOptions(Token token, com.dorlafen.sql.common.ColumnSpec commonData, ObjectArrayList context,
                            ConditionNode owner) {
        // Type 197 sets isDeferred and then falls through to set nodeType 12, as type 79 does; any
        // other type leaves both unchanged.
        switch (token.type) {
            case 197:
                isDeferred = true;
                // falls through
            case 79:
                nodeType = 12;
                break;
            default:
                break;
        }
        isUpdatable = token.intValue != 0;

        this.commonData = commonData;
        this.context = context;
        this.owner = owner;
    }

}
