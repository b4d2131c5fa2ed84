package com.dorlafen.sql;

import com.dorlafen.global.Catalog;
import com.dorlafen.global.ObjectArrayList;

class SourceDescriptor extends ResultBase {
    Catalog source;
    protected SourceDescriptor( int index, Boolean table, Catalog subqueryStack, Catalog source ){
        super( index, table, subqueryStack );
        this.source=source;
    }

    protected void writeTo( ObjectArrayList data ){
        super.writeTo(data);
        // Adds one row after the superclass rows: label, "SOURCE_" plus the name, the source and
        // context.
        data.add(new Object[]{getLabel(),"SOURCE_"+getName(),source,context});
    }

}
