package com.dorlafen.sql;

import com.dorlafen.global.NodeList;

class StartTransactionStatement extends BaseRequest {
    SessionHandle transaction;
    protected StartTransactionStatement(SessionHandle t) {
        requestType = 136;
        transaction = t;
     }
    
    @Override
    protected void appendTokens(NodeList look) {
       // This statement's tokens go before those added by the superclass.
       look.add(new Object[] { "START TRANSACTION",
                "TRANSACTION",transaction,characteristics});
        super.appendTokens(look); 
    }
}
