/*
 * Result holder that passes the fixed first argument 8 to ResultBase and keeps the given
 * ConnectionState in a protected field.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ConnectionState;
import com.dorlafen.connection.QualifiedName;

class SqlHolder extends ResultBase {
    protected ConnectionState state;

    protected SqlHolder(Boolean keepGeneratedKeys,
                        QualifiedName resourceOwner,
                        ConnectionState state) {
        super(8, keepGeneratedKeys, resourceOwner);
        this.state = state;
    }

}
