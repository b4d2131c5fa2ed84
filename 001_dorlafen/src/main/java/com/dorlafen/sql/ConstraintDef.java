/*
 * Holds one table constraint and turns a table definition's constraints into index DDL.
 * groupConstraints collects column-level primary key and unique markers from the column list, plus
 * table-level ConstraintDef entries, into a five-slot array by kind. It rejects a second primary
 * key or a table constraint that names an unknown column. buildIndexStatement reads slots 0–2 of
 * that array, with the meanings groupConstraints gives them, to produce a single CREATE INDEX
 * statement, so the slot order must match in both methods. splitDefinitions and buildCreateSql
 * forward to these two.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * A table constraint: its kind, an optional name and the columns it covers.
 */
public class ConstraintDef {

    /**
     * Compared in groupConstraints against the SymbolID constants and INDEX_KIND; a value matching
     * none of them is left out of every group.
     */
    public int kind;

    /** The kind of constraint */

    public static final int COLUMN_KIND = 0;
    public static final int CHECK_KIND = 1;
    public static final int FOREIGN_KIND = 2;

    public static final int DEFAULT_KIND = 3;
    public static final int NOT_NULL_KIND = 4;
    public static final int UNIQUE_INDEX_KIND = 5;

    /**
     * Column names as strings; buildIndexStatement joins them into the index name and parameter
     * list, and falls back to the payload's expression only when this is null.
     */
    public com.dorlafen.global.ObjectArrayList columns;

    /** For index constraints, the {@link ColumnDef}; for CHECK, the condition. */
    public Object payload;

    public int collation;

    /**
     * Bit values for collation (the cascade rules of a FOREIGN KEY); being distinct powers of two,
     * both can be set together.
     */
    public static final int ON_DELETE = 1;
    public static final int ON_UPDATE = 2;

    /**
     * Case label that routes a constraint to the index group (slot 2) in groupConstraints;
     * buildIndexStatement then reads that entry's payload as a ColumnDef for its PRIMARY KEY,
     * UNIQUE and DESC modifiers.
     */
    public static final int INDEX_KIND = 1972082910;

    /**
     * Optional user-given name; when set, buildIndexStatement uses it instead of the name joined
     * from the columns.
     */
    public String name;

    public com.dorlafen.global.ObjectArrayList options;

    public String alias;

    /**
     * @param kind the constraint kind.
     * @param constraintName Constraint name, or null if none specified in the raw source SQL statements.
     * @param columns list of column names
     */

    public ConstraintDef(int kind, String constraintName, com.dorlafen.global.ObjectArrayList columns) {
        this.kind = kind;
        this.name = constraintName;
        this.columns = columns;
    }

    /**
     * Return the table constraints aggregated by the types of constraints.
     * 
     * @param columns Column definition list.
     * @param constraints List of table constraints.
     * @return a whole set of pre-defined constraints.
     * @exception SQLException Error throws of illegal definitions.
     */

    public static com.dorlafen.global.ObjectArrayList[] groupConstraints(com.dorlafen.global.ObjectArrayList columns, com.dorlafen.global.ObjectArrayList constraints)
            throws SQLException {
        // Table-level constraints are collected per kind, while at most one primary key is ever
        // kept in primaryKey.
        com.dorlafen.global.ObjectArrayList uniqueList = new com.dorlafen.global.ObjectArrayList();
        ConstraintDef primaryKey = null;
        com.dorlafen.global.ObjectArrayList refCstNode = new com.dorlafen.global.ObjectArrayList();
        com.dorlafen.global.ObjectArrayList chkList = new com.dorlafen.global.ObjectArrayList();
        com.dorlafen.global.ObjectArrayList idxList = new com.dorlafen.global.ObjectArrayList();

        // A column counts as primary key when isReadOnly is true, and a second such column throws
        // 270337, so a key spanning several columns can only be declared at table level.
        if (columns != null) {
            // find all the column-level constraints
            for (int i = 0; i < columns.size(); i++) {
                DataType defNode = (DataType) columns.get(i);

                if (defNode.isReadOnly()) { // primary key
                    if (primaryKey == null) {
                        primaryKey = new ConstraintDef(SymbolID.PRIMARY_KEY, null, new com.dorlafen.global.ObjectArrayList());

                        primaryKey.columns.add(defNode.getColumnName());
                    } else { // multiple primary keys found
                        throw SQLState.SQLException(new StringBuffer().append("More than one primary key definition: ")
                                .append(defNode.getColumnName()).toString(), 270337);
                    }
                }
                // Each unique column yields its own one-column UNIQUE constraint, so two unique
                // columns give two separate entries rather than one composite key.
                if (defNode.isUnique()) { // single unique key
                    ConstraintDef uniqueKey = new ConstraintDef(SymbolID.UNIQUE, null, new com.dorlafen.global.ObjectArrayList());
                    uniqueKey.columns.add(defNode.getColumnName());
                    uniqueList.add(uniqueKey);
                }
            }
        }

        // find all the table-level constraints
        if (constraints != null) {
            for (int tableConstraintNum = 0; tableConstraintNum < constraints.size(); tableConstraintNum++) {
                ConstraintDef constraint = (ConstraintDef) constraints.get(tableConstraintNum);

                // first check that all columns referenced in constraint exists
                if (constraint.columns != null) {
                    for (int i = 0; i < constraint.columns.size(); i++) {
                        String cr = (String) constraint.columns.get(i);
                        // The check is skipped when no column list is given, so constraint columns
                        // are then not validated; names match ignoring case through indexOfColumn.
                        if (columns != null && indexOfColumn(columns, cr) < 0) {
                            throw SQLState.SQLException(new StringBuffer().append("Invalid column name: ").append(cr).toString(),
                                    213249);
                        }
                    }
                }

                // then collect the constraints
                switch (constraint.kind) {
                    // Because column-level keys were gathered first, a PRIMARY KEY constraint here
                    // also fails when any column was already marked as primary key.
                    case SymbolID.PRIMARY_KEY: // primary key
                        if (primaryKey == null) {
                            primaryKey = constraint;
                        } else {
                            throw SQLState.SQLException("More than one primary key definition", 270337);
                        }
                        break;

                    case SymbolID.UNIQUE: // unique
                        uniqueList.add(constraint);
                        break;

                    case SymbolID.FOREIGN_KEY:
                        refCstNode.add(constraint);
                        break;

                    case SymbolID.CHECK:
                        chkList.add(constraint);
                        break;

                    case ConstraintDef.INDEX_KIND:
                        idxList.add(constraint);
                        break;
                }
            }
        }

        // Stays null when nothing was found at all; otherwise the slots are 0 primary key, 1
        // unique, 2 index, 3 foreign key, 4 check, and a slot whose group is empty is left null
        // rather than holding an empty list.
        com.dorlafen.global.ObjectArrayList[] groupedConstraints = null;

        if (primaryKey != null || uniqueList.size() != 0 || idxList.size() != 0 || refCstNode.size() != 0 || chkList.size() != 0) {
            groupedConstraints = new com.dorlafen.global.ObjectArrayList[5];

            if (primaryKey != null) {
                groupedConstraints[0] = new com.dorlafen.global.ObjectArrayList();
                groupedConstraints[0].add(primaryKey);
            }

            if (uniqueList.size() != 0)
                groupedConstraints[1] = uniqueList;

            if (idxList.size() != 0)
                groupedConstraints[2] = idxList;

            if (refCstNode.size() != 0)
                groupedConstraints[3] = refCstNode;

            if (chkList.size() != 0)
                groupedConstraints[4] = chkList;
        }

        return groupedConstraints;
    }

    /**
     * Returns the position of the first ColumnMeta or Column whose name equals name ignoring case,
     * or -1; entries of any other type are skipped, and an entry with a null name never matches.
     */
    public static int indexOfColumn(com.dorlafen.global.ObjectArrayList list, String name) {
        for (int i = 0; i < list.size(); i++) {
            Object ob = list.get(i);
            String cn = null;
            if (ob instanceof ColumnMeta)
                cn = ((ColumnMeta) ob).getColumnName();
            else if (ob instanceof Column)
                cn = ((Column) ob).getLabel();
            else
                continue;

            if (name.equalsIgnoreCase(cn))
                return i;
        }
        return -1;
    }


    /**
     * Build an index statement string for any UNIQUE, PRIMARY KEY, or INDEX constraints specified.
     */
    public final static String buildIndexStatement(QualifiedName t, com.dorlafen.global.ObjectArrayList[] cl) {
        // Stays null when there is no array, when slots 0–2 are all null, or when those slots hold
        // no entries; the foreign key and check groups in slots 3 and 4 never affect the result.
        String statement = null;
        if (cl != null && (cl[0] != null || cl[1] != null || cl[2] != null)) {
            com.dorlafen.global.ObjectArrayList indexNames = new com.dorlafen.global.ObjectArrayList();
            com.dorlafen.global.ObjectArrayList indexParms = new com.dorlafen.global.ObjectArrayList();

            // primary keys first, then unique, then indexes

            for (int j = 0; j <= 2; j++) {

                if (cl[j] == null)
                    continue;

                // For a primary key over columns a and b with no name, this loop yields the name
                // a_b and the parameter "a"+"b", which the switch below turns into "a"+"b" PRIMARY
                // KEY.
                for (int cnt = 0; cnt < cl[j].size(); cnt++) {
                    ConstraintDef v = (ConstraintDef) cl[j].get(cnt);
                    String indexParm = "";

                    String indexName = "";
                    if (v.columns != null) {
                        // Parameters for constraint-related index are simply its columns
                        for (int i = 0; i < v.columns.size(); i++) {
                            if (i > 0) {
                                indexName = new StringBuffer().append(indexName).append("_").toString();
                                indexParm = new StringBuffer().append(indexParm).append("+").toString();
                            }

                            indexName = new StringBuffer().append(indexName).append(v.columns.get(i)).toString();

                            indexParm = new StringBuffer().append(indexParm).append("\"").append(v.columns.get(i)).append("\"")
                                    .toString();
                        }
                    } else {
                        // otherwise the index definition holds the column text
                        ColumnDef nid = (ColumnDef) v.payload;
                        // Without a column list no name is derived, so the index name stays empty
                        // unless v.name supplies one.
                        indexParm = nid.expression;
                    }

                    // account for any statement specific modifiers
                    switch (j) {
                        case 0:
                            // primary key
                            indexParm = new StringBuffer().append(indexParm).append(" PRIMARY KEY").toString();
                            break;

                        case 1:
                            // unique
                            indexParm = new StringBuffer().append(indexParm).append(" UNIQUE").toString();
                            break;

                        case 2:
                            // index
                            {
                                // Flag 4 is checked before flag 2, so an entry carrying both gets
                                // PRIMARY KEY only; DESC is added after either modifier and
                                // depends only on the first entry of descending.
                                ColumnDef indexDef = (ColumnDef) v.payload;
                                if ((indexDef.getFlags() & 4) != 0) {
                                    indexParm = new StringBuffer().append(indexParm).append(" PRIMARY KEY").toString();
                                } else if ((indexDef.getFlags() & 2) != 0) {
                                    indexParm = new StringBuffer().append(indexParm).append(" UNIQUE").toString();
                                }

                                if (indexDef.descending[0]) {
                                    indexParm = new StringBuffer().append(indexParm).append(" DESC").toString();
                                }
                            }
                            break;
                        default:
                    }

                    // user supplied index name overrides

                    if (v.name != null) {
                        indexName = v.name;
                    }

                    // Names and parameters are added in step, so position i in each list belongs
                    // to the same constraint.
                    indexNames.add(new StringBuffer().append("\"").append(indexName).append("\"").toString());

                    indexParms.add(indexParm);

                }
            }

            if (indexParms.size() > 0) {
                // build an index statement

                StringBuffer create = new StringBuffer();

                // All constraints go into one statement; for example a table T with primary key a
                // and unique column b gives CREATE INDEX "a","b" of "T" ON, then the name from
                // quoteQualified, then ("a" PRIMARY KEY,"b" UNIQUE );.
                create.append("CREATE INDEX ");
                for (int i = 0; i < indexNames.size(); i++) {
                    if (i > 0) {
                        create.append(',');
                    }
                    create.append((String) indexNames.get(i));
                }
                create.append(new StringBuffer().append(" of \"").append(t.getName()).append("\"").toString());

                create.append(" ON ");

                create.append(QualifiedName.quoteQualified(t, t.getName()));

                create.append(" (");

                for (int i = 0; i < indexParms.size(); i++) {
                    if (i > 0) {
                        create.append(',');
                    }
                    create.append((String) indexParms.get(i));
                }
                create.append(" );");

                statement = create.toString();
            }
        }

        return statement;
    }

    /** The same as groupConstraints. */
    public static com.dorlafen.global.ObjectArrayList[] splitDefinitions(
            com.dorlafen.global.ObjectArrayList columns, com.dorlafen.global.ObjectArrayList constraints)
            throws SQLException {
        return groupConstraints(columns, constraints);
    }

    /** The same as buildIndexStatement. */
    public static String buildCreateSql(QualifiedName t, com.dorlafen.global.ObjectArrayList[] cl) {
        return buildIndexStatement(t, cl);
    }
}
