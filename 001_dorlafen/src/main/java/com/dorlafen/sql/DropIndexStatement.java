/*
 * Schema statement of type 20 that adds one drop descriptor for an index file and one for each
 * named index to a list, before the superclass adds its own.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;

class DropIndexStatement extends SchemaStatement
{
    protected QualifiedName index;
    protected String indexFile;
    protected ObjectArrayList indexList;
    protected Boolean dropIfExists;
    
    protected DropIndexStatement(final Boolean dropIfExists, final QualifiedName index, final String indexFile, final ObjectArrayList indexList) {
        this.statementType = 20;
        this.dropIfExists = dropIfExists;
        this.index = index;
        this.indexFile = indexFile;
        this.indexList = indexList;
    }
    
    @Override
    protected void appendDropStatements(final ObjectArrayList list) {
        if (this.indexFile != null) {
            list.add(new Object[] { "DROP INDEX", "INDEX_FILE", this.indexFile, this.target });
        }
        for (int i = 0; i < this.indexList.size(); ++i) {
            list.add(new Object[] { "DROP INDEX", "INDEX", this.indexList.get(i), this.target });
        }
        super.appendDropStatements(list);
    }
}
