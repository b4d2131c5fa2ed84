/*
 * Adds the source name to a result description: writeTo emits the base rows, then one row labelled
 * SOURCE_ plus the name, carrying source and objectName.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;

class SourceDescriptor extends ResultBase {
    QualifiedName source;
    protected SourceDescriptor( int index, Boolean table, QualifiedName subqueryStack, QualifiedName source ){
        super( index, table, subqueryStack );
        this.source=source;
    }

    protected void writeTo( ObjectArrayList data ){
        super.writeTo(data);
        data.add(new Object[]{getLabel(),"SOURCE_"+getName(),source,objectName});
    }

}
