package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.AlterSpec;

/**
 * ALTER TABLE [IF EXISTS] table actions, and RENAME TABLE (type 14). alter maps each action's
 * keyword id (ADD, DROP, MODIFY, RENAME ...) to the list of its operands in text order.
 */
class AlterTableStatement extends ResultBase {
    protected AlterSpec alter;

    protected AlterTableStatement(Boolean ifExists, QualifiedName name, AlterSpec alter) {
        super(14, ifExists, name);
        this.alter = alter;
    }
}
