package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;

/**
 * <p>
 * Base of statements that describe themselves as rows of statement keyword,
 * object kind, object and object name.
 */
public abstract class DdlStatement
{
    ////////////////////////////////////////////////////////////////
    //
    // STATE
    //
    ////////////////////////////////////////////////////////////////

    protected int type;
    protected String schemaName;
    protected String objectName;
    protected ResultHolder[] parameters;
    protected Object source;
    protected SubQuery[] children;
    protected ObjectArrayList resultRows;
    /** The EXPLAIN keyword's value when the statement was prefixed with it, else null. */
    protected Object owner;

    /**
     * Set the rows returned by this statement.
     *
     * @param rows returned rows (may be null)
     */
    protected void setItems(ObjectArrayList rows)
    {
        resultRows = rows;
    }

    /**
     * Adds the rows describing this statement and its children to the list.
     *
     * @param rows List to add rows to
     */
    protected void writeTo(ObjectArrayList rows)
    {
        // A list value gives one row per element through writeObject, where the kind is chosen per
        // element instead of by objectKind.
        Object thisObject = currentValue();
        if (thisObject instanceof ObjectArrayList)
        {
            ObjectArrayList listObject = (ObjectArrayList) thisObject;

            for (int index = 0; index < listObject.size(); index++)
            {
                Object listObj = listObject.get2(index);

                writeObject(
                            rows,
                            this,
                            typeName(),
                            listObj,
                            objectName,
                            null);
            }
        }
        else
        {
            // A single value gives one four-column row.
            Object[] row = new Object[]
                {
                    typeName(),
                    objectKind(),
                    thisObject,
                    objectName
                    };

            rows.add(row);
        }

        // Child rows follow this statement's own rows, in array order and depth-first.
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                children[i].writeTo(rows);
            }
        }

    }

    /** The statement keyword of the rows (typeName). */
    protected String getLabel() {
        return typeName();
    }

    /** Adds the WHERE rows of a condition list (writeWhere). */
    protected void writeClause(ObjectArrayList rows, ObjectArrayList whereClause) {
        writeWhere(rows, whereClause);
    }

    /**
     * Return the external name of the statement, or null if there is none.
     */
    protected String typeName() {
        // null for type codes that statementKeyword does not know.
        return statementKeyword( type);
    }
    
    /**
     * Maps type codes to keywords. 151 and 152 both give COMMIT; objectKind tells them apart as
     * TRANSACTION and SAVEPOINT.
     */
    public static  String  statementKeyword( int statementType) {
        switch( statementType) {
        case 2: return "CREATE TABLE";
        case 3: return "CREATE VIEW";
        case 5: return "CREATE INDEX";
        case 6: return "CREATE SEQUENCE";
        case 7: return "CREATE CATALOG";
        case 8: return "CREATE DATABASE";
        case 9: return "CLONE DATABASE";
        case 10: return "COPY DATABASE";
        case 11: return "CLONE TABLE";
        case 12: return "COPY TABLE";
        case 13: return "ALTER SEQUENCE";
        case 14: return "ALTER TABLE";
        case 16: return "LOCK TABLE";
        case 17: return "UNLOCK TABLE";
        case 18: return "PACK DATABASE";
        case 19: return "PACK TABLE";
        case 20: return "TRUNCATE DATABASE";
        case 21: return "TRUNCATE TABLE";
        case 22: return "FLUSH DATABASE";
        case 23: return "DROP DATABASE";
        case 24: return "DROP INDEX";
        case 25: return "DROP VIEW";
        case 26: return "DROP SEQUENCE";
        case 27: return "DROP TABLE";
        case 68: return "INSERT";
        case 69: return "SELECT";
        case 71: return "UPDATE";
        case 72: return "DELETE";
        case 79: return "SET";
        case 120: return "REINDEX";
        case 141: return "SET TRANSACTION";
        case 142: return "START TRANSACTION";
        case 151: return "COMMIT";
        case 152: return "ROLLBACK";
        case 154: return "SAVEPOINT";
        case 155: return "RELEASE SAVEPOINT";
        case 156: return "CALL";
        case 161: return "DECLARE";
        case 163: return "DECLARE TABLE";
        case 164: return "COMMENT";
        default: return null;
        }
    } // end of statementKeyword

    /**
     * Returns the external type of the object this statement operates on, or null if there is no one.
     */
    protected String objectKind() {
        // Codes not listed here, such as 164, have no object kind and give null.
        switch( type) {
        case 68:   // insert, update, delete
        case 71:                                                                                      
        case 72:
        case 2: // create, clone, copy, alter, drop
        case 5:
        case 11:
        case 12:
        case 14:
        case 24:
        case 27:
        case 19: // pack, truncate
        case 21:                                                                                      
        case 120: // reindex
        case 16: // lock table
        case 17: // unlock
        case 163: // declare table
            return "TABLE";
        case 6: case 13: case 26: return "SEQUENCE";
        case 3: case 25: return "VIEW";
        case 156: return "PROCEDURE";
        case 7: return "CATALOG";
        case 8: case 9: case 10: case 18: case 20: case 22: case 23: return "DATABASE";
        case 79: case 161: return "VARIABLE";
        case 141: case 142: case 151: return "TRANSACTION";
        case 154: case 155: case 152: return "SAVEPOINT";
        // A SELECT with no current value is reported as an EXPRESSION.
        case 69: if( currentValue() == null) { return "EXPRESSION"; } else { return "TABLE"; }
        default: return null;
        }
    } // end of objectKind

    /** Returns the object this statement works on. */
    protected abstract Object currentValue();

    /**
     * Adds the row describing one object of a statement.
     *
     * @param rows Result rows
     * @param resultVal statement whose children resolve cursor references
     * @param statementType keyword of the statement
     * @param value object the statement works on
     * @param targetObject name of the object the statement changes
     * @param whereClause last column of the row (may be null)
     */
    protected static void  writeObject(
            ObjectArrayList rows, DdlStatement resultVal, String statementType,
            Object value, String targetObject, String whereClause)
    {
        if( value instanceof CursorStatement)
        {
            CursorStatement ce = (CursorStatement) value;

            // A cursor reference is resolved through the children of resultVal; children must be
            // non-null and columnIndex2 must be in range.
            SubQuery commonExpr = resultVal.children[ce.columnIndex2];

            // Unnamed cursor: the row names the child's object and keeps whereClause. Named
            // cursor: the row names the cursor, and its last column holds the child's object name
            // instead of whereClause.
            if( ce.getName() == null) {
                rows.add(
                    new Object[]
                    {
                        statementType,
                        "TABLE",
                        commonExpr.statement.objectName,
                        targetObject,
                        whereClause
                    });
            }
            else {
                rows.add(
                    new Object[]
                    {
                        statementType,
                        "TABLE",
                        ce.getName(),
                        targetObject,
                        commonExpr.statement.objectName
                    });
            }
            return;

        }
        // Values lists, aggregate queries and derived tables are reported as TABLE under their own
        // name.
        if( value instanceof ValuesStatement)
        {
            ValuesStatement vs = (ValuesStatement) value;
            rows.add( new Object[] { statementType,  "TABLE", vs.getName(), targetObject, whereClause});
        }
        else if (value instanceof JoinTable)
        {
            ((JoinTable)value).appendJoinSql( rows, resultVal, statementType, targetObject);
        }
        else if( value instanceof AggregateQuery) {
            rows.add( new Object[] { statementType, "TABLE", ((AggregateQuery) value).getName(), targetObject, whereClause});
        }
        else if( value instanceof KeyedPivot) {
            rows.add( new Object[] { statementType, "TABLE", ((KeyedPivot) value).getName(), targetObject, whereClause});
        }
        else if (value instanceof QualifiedName)
        {
            rows.add( new Object[]
                {
                    statementType,
                    "TABLE",
                    value, 
                    targetObject,
                    whereClause
                });
        }
        else
        {
            // Any other value is reported as a VARIABLE.
            rows.add( new Object[]
                {
                    statementType,
                    "VARIABLE",
                    value,
                    targetObject,
                    whereClause
                });
        }
    } // end of writeObject

    /**
     * Adds one WHERE row per expression of the where clause.
     *
     * @param rows Result list to write to
     * @param whereClause expressions of the where clause
     *                    (may be null)
     */
    protected void writeWhere(
        ObjectArrayList rows,
        ObjectArrayList whereClause)
    {
        String name;

        // A null where clause adds nothing; each expression becomes a four-column WHERE row under
        // this statement's keyword.
        if (whereClause != null) {

             name = typeName();

            for (int i = 0; i < whereClause.size(); i++) {
                Object expr = whereClause.get2(i);

                Object[] row = new Object[]
                    {
                        name,
                        "WHERE",
                        expr,
                        objectName
                    };

                rows.add(row);
            }
        }
    }

} //End class DdlStatement
