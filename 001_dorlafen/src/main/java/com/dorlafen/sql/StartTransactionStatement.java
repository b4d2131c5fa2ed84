/*
 * Request of type 136 for a session handle; appendTokens adds one token array holding the
 * statement words, the handle and the inherited characteristics, then the superclass's tokens.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

class StartTransactionStatement extends BaseRequest {
    SessionHandle transaction;
    protected StartTransactionStatement(SessionHandle t) {
        requestType = 136;
        transaction = t;
     }
    
    @Override
    protected void appendTokens(ObjectArrayList look) {
       look.add(new Object[] { "START TRANSACTION",
                "TRANSACTION",transaction,characteristics});
        super.appendTokens(look); 
    }
}
