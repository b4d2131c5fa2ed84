package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

class CommitRequest extends BaseRequest {

    protected CommitRequest() {
        this.requestType = 145;
    }

    /*
     * Add the description of this command to the list.
     */
    protected void writeCommand(ObjectArrayList out) {
        // The COMMIT entry goes into the list before the base class adds its own entries.
        out.add(new Object[] {"COMMIT",null,null, sessionId });
        super.writeCommand(out);
    }
}
