package com.dorlafen.sql;

import com.dorlafen.expression.ParameterDescriptor;
import com.dorlafen.global.ObjectArrayList;

class ProcedureCallRequest extends BaseRequest {
    ParameterDescriptor procedureDescriptor;
    //The name of the procedure we are to call
    String procedureName;
    /**
     * The parameter descriptors for this procedure.
     */
    ParameterDescriptor [] arguments;

    protected ProcedureCallRequest(ParameterDescriptor procedureDescriptor, String procedureName, ObjectArrayList arguments) {
        this.requestType = 150;
        this.procedureDescriptor = procedureDescriptor;
        this.procedureName = procedureName;

        // With null arguments the array stays null, and getArgumentCount reports 0.
        if(arguments != null) {
            this.arguments = new ParameterDescriptor[arguments.size()];
            arguments.fillArray(this.arguments);
        }
    }

    protected int getArgumentCount() {
        return (arguments == null ? 0 : arguments.length);
    }

    /*
     * Add the description of this command to the list.
     */
    protected void writeCommand(ObjectArrayList out) {
        // The CALL entry goes into the list before the base class adds its own entries.
        out.add(new Object[] {"CALL", "PROCEDURE",procedureName, sessionId });
        super.writeCommand(out);
    }
}
