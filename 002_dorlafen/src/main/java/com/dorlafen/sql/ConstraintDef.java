/*
 * Holds a parsed constraint definition and turns lists of columns and constraints into
 * index-creation SQL. buildIndexDefs gathers primary key and unique flags from the columns, plus
 * explicit constraints, into a five-slot array. createIndexSql reads slots 0 to 2 of that array to
 * compose one CREATE INDEX statement naming the table with its catalog and schema. findColumn
 * supports the column-name check in buildIndexDefs.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.BaseColumn;
import com.dorlafen.sql.common.ColumnSpec;

import java.sql.SQLException;

/**
 * This class represents the definition of a 
 * column or table constraint.
 */
public class ConstraintDef {

    /** The type of constraint. */
    public int type;

   /** 
    * The internal name of this constraint.
    */
    public String name;

   /** 
    * The list of column names.
    */
    public ObjectArrayList columns;

   /** 
    * The check expression or default column value expression.
    */
    public String expression;

   /** 
    * The column options for this column.
    */
    public ObjectArrayList options;

    /**
     * The column ordinal position from 0.
     */
    public int ordinal;

    /**
     * The default column value check expression.
     */
    public static final int KIND_CHECK = 1;

    /**
     * The column value default expression.
     */
    public static final int KIND_DEFAULT = 2;

    /** A descriptor for an index. */
    public Object detail;

    /**
     * A column option.
     */
    public static final int KIND_COLUMN = 0;

    /**
     * KIND_COLUMN through KIND_TABLE_CHECK double as slot indexes into the array returned by
     * buildIndexDefs, where slot 0 holds the primary key; KIND_UNIQUE shares its value with
     * KIND_CHECK.
     */
    public static final int KIND_UNIQUE = 1;

    public static final int KIND_INDEX = 2;

    public static final int KIND_FOREIGN = 3;

    public static final int KIND_TABLE_CHECK = 4;

    /**
     * Equals the length of that array.
     */
    public static final int KIND_COUNT = 5;

    /**
     * Create a ConstraintDef instance.
     * @param type the type of constraint
     * @param name the name of the constraint
     * @param columns the columns this constraint applies to
     */
    public ConstraintDef(int type, String name, ObjectArrayList columns) {
        this.type = type;
        this.name = name;
        this.columns = columns;
    }

    /**
     * Sorts column and table constraints by kind into five lists:
     * primary key, unique, index and two further constraint kinds.
     */
    public static ObjectArrayList[] buildIndexDefs(ObjectArrayList columns, ObjectArrayList constraints) throws SQLException {
        ConstraintDef pk = null;
        ObjectArrayList unq = new ObjectArrayList();
        ObjectArrayList idx = new ObjectArrayList();
        ObjectArrayList fk = new ObjectArrayList();
        ObjectArrayList cx = new ObjectArrayList();
        // A column flagged as primary key becomes a type-139 definition; a second flagged column
        // throws.
        if (columns != null) for(int i=0;i<columns.size();i++) {
            BaseColumn col = (BaseColumn)columns.get(i);
            if (col.isPrimaryKey()) {
                if(pk!=null) throw SQLState.SQLException("More than one primary key definition: "+col.getName(), 270337);
                pk = new ConstraintDef(139, null, new ObjectArrayList());
                pk.columns.add(col.getName());
            }
            // Each unique column gets its own single-column type-114 definition, so two unique
            // columns give two entries rather than one composite.
            if (col.isUnique()) {
                ConstraintDef df = new ConstraintDef(114, null, new ObjectArrayList());
                df.columns.add(col.getName());
                unq.add(df);
            }
        }
        if (constraints != null) for(int i=0;i<constraints.size();i++) {
            ConstraintDef def = (ConstraintDef)constraints.get(i);
            if(def.columns!=null) {
                for(int j=0;j<def.columns.size();j++) {
                    String name = (String)def.columns.get(j);
                    // Names are checked case-insensitively only when a column list is given;
                    // without one, any name passes.
                    if(columns!=null&&findColumn(columns, name)<0) throw SQLState.SQLException("Invalid column name: "+name, 213249);
                }
            }
            // A type-139 constraint conflicts with a primary key from a column flag as well as
            // with another type-139 constraint; types other than the five codes listed fall into
            // no slot.
            switch(def.type) {
                case 139:
                    if(pk==null) pk = def;
                    else throw SQLState.SQLException("More than one primary key definition", 270337);
                    break;
                case 114: unq.add(def); break;
                case 140: idx.add(def); break;
                case 195: fk.add(def); break;
                case 136: cx.add(def); break;
            }
        }
        ObjectArrayList[] result = null;
        // Returns null when nothing was collected; otherwise returns a five-slot array whose slots
        // for empty kinds stay null.
        if(pk!=null || unq.size()!=0 || idx.size()!=0 || fk.size()!=0 || cx.size()!=0) {
            result = new ObjectArrayList[5];
            if(pk != null) { result[0] = new ObjectArrayList(); result[0].add(pk); }
            if(unq.size()!=0) result[1] = unq;
            if(idx.size()!=0) result[2] = idx;
            if(fk.size()!=0) result[3] = fk;
            if(cx.size()!=0) result[4] = cx;
        }
        return result;
    }

    /**
     * Finds the column name in a list.
     */
    public static int findColumn(ObjectArrayList columns, String name) {
        for(int i=0;i<columns.size();i++) {
            Object obj = columns.get(i);
            String colName;
            // Entries that are neither SerializableColumn nor BaseColumn are skipped, but their
            // positions still count in the returned index.
            if(obj instanceof SerializableColumn) colName = ((SerializableColumn)obj).getColumnLabel();
            else if(obj instanceof BaseColumn) colName = ((BaseColumn)obj).getName();
            else continue;
            if(name.equalsIgnoreCase(colName)) return i;
        }
        return -1;
    }

    /** Builds a CREATE INDEX statement from the primary key, unique and index definitions. */
    public static final String createIndexSql(ColumnSpec tbl, ObjectArrayList[] idxDef) {
        String result = null;
        // A statement is produced only when slot 0 or slot 1 is filled; index definitions alone
        // give null.
        if(idxDef==null) return null;
        if(idxDef[ConstraintDef.KIND_COLUMN]!=null || idxDef[ConstraintDef.KIND_UNIQUE] !=null) {
            ObjectArrayList names = new ObjectArrayList();
            ObjectArrayList exprs = new ObjectArrayList();
            // Slots 0 to 2 are read; slots 3 and 4 never appear in the statement.
            for(int i = ConstraintDef.KIND_COLUMN; i <= ConstraintDef.KIND_INDEX ;i++) {
                if(idxDef[i]==null) continue;
                for(int j=0; j<idxDef[i].size() ;j++) {
                    ConstraintDef cd = (ConstraintDef)idxDef[i].get(j);
                    String name = "", expr = "";
                    // Example: columns A and B give the name A_B and the expression "A"+"B";
                    // without columns the descriptor's expression text is used instead.
                    if(cd.columns!=null) {
                        for(int k=0; k<cd.columns.size() ;k++) {
                            if(k>0) {
                                name +="_";
                                expr += "+";
                            }
                            name += cd.columns.get(k);
                            expr += "\""+ cd.columns.get(k)+"\"";
                        }
                    } else expr = ((IndexDescriptor)cd.detail).expressionText;
                    switch(i) {
                        case ConstraintDef.KIND_COLUMN:
                            expr += " PRIMARY KEY";
                            break;
                        case ConstraintDef.KIND_UNIQUE:
                            expr += " UNIQUE";
                            break;
                        case ConstraintDef.KIND_INDEX:
                            // Index-slot entries must carry an IndexDescriptor in detail;
                            // descriptor type 2 adds UNIQUE, type 3 adds PRIMARY KEY, and the
                            // first flag adds DESC.
                            IndexDescriptor id = (IndexDescriptor) cd.detail;
                            switch(id.type) {
                                case 2:
                                    expr += " UNIQUE";
                                    break;
                                case 3:
                                    expr += " PRIMARY KEY";
                                    break;
                            }
                            if(id.flags[0]) expr +=" DESC";
                            break;
                    }
                    // An explicit constraint name replaces the generated one.
                    if (cd.name!=null) name = cd.name;
                    names.add("\"" + name + "\"");
                    exprs.add(expr);
                }
            }
            if(exprs.size()>0) {
                StringBuffer looksGood = new StringBuffer();
                looksGood.append("CREATE INDEX ");
                for (int i = 0; i < names.size(); i++) {
                     if (i > 0) {
                         looksGood.append(',');
                     }
                     looksGood.append((String) names.get(i));
                 }
                looksGood.append(" of \""+tbl.getName()+"\"");
                looksGood.append(" ON ");
                // The qualifier is the schema alone, the catalog alone, or catalog/schema when
                // both are set; with neither, the table name stays unqualified.
                String catAndSchema= "\"" + tbl.getName() + "\"";
                String name = tbl.getSchema();
                if(tbl.getCatalog()!=null)
                    if(name==null) name = tbl.getCatalog();
                    else name = tbl.getCatalog()+"/"+name;
                if(name!= null) catAndSchema = "\"" + name + "\"."+catAndSchema;
                looksGood.append(catAndSchema);
                looksGood.append(" (");
                for (int i = 0; i < exprs.size(); i++) {
                    if (i > 0) {
                        looksGood.append(',');
                    }
                    looksGood.append((String) exprs.get(i));
                }
                // Example: one unique definition on A and B for table T with no catalog or schema
                // yields CREATE INDEX "A_B" of "T" ON "T" ("A"+"B" UNIQUE );
                looksGood.append(" );");
                result = looksGood.toString();
            }
        }
        return result;
    }
}
