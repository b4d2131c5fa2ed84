package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;

/**
 * DROP TABLE/VIEW/SEQUENCE/DATABASE, PACK, TRUNCATE and FLUSH as the grammar builds them:
 * (statement code, IF EXISTS flag, object name).
 */
class BinaryExpr extends ResultBase {

    protected BinaryExpr(int type, Boolean ifExists, QualifiedName name) {
        super(type, ifExists, name);
    }
}
