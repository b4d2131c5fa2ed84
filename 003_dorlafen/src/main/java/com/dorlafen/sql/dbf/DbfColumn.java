/*
 * Adapts ColumnRef for columns backed by a DbfField: the field's expression for the given type
 * name replaces the column name, and a unique field reports one extra display character.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.sql.NamedTarget;
import com.dorlafen.sql.Column;
import com.dorlafen.sql.ColumnRef;

import java.sql.SQLException;

final class DbfColumn extends ColumnRef {

    protected DbfColumn
    (
        NamedTarget cnn,
        QualifiedName catalog,
        int index,
        Column column,
        String typeName
    )
    {
        super(cnn, catalog, index, column.getDisplayName(typeName), column, typeName);

        if ( column instanceof DbfField ) {
            final String columnName =
                ((DbfField)column).getExpression(typeName);

            // A null expression leaves the name set up by the superclass constructor unchanged.
            if ( columnName != null ) {
                setColumnName(columnName);
            }
        }
    }

    public int computeDisplaySize
    (
        int mode, int lengthInCharacters, String typeName
    )
        throws SQLException
    {
        final int displaySize =
            super.computeDisplaySize(mode, lengthInCharacters, typeName);

        // Only a positive size is widened, so a unique DbfField with size 10 reports 11, while 0
        // or a negative result passes through unchanged.
        return displaySize > 0
                && getTarget() instanceof DbfField
                && ((DbfField)getTarget()).unique
               ? displaySize + 1
               : displaySize;
    }

    public int getEntryCount()
    {
        // Kinds 2 and 3 (NUMERIC, DECIMAL) count one entry beyond the precision, as DbfField.getStorageLength.
        switch ( getKind() )
        {
            case 2:
            case 3: return getPrecision() + 1;
            default: return getPrecision();
        }
    }
}
