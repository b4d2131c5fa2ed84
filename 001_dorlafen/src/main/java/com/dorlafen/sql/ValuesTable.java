package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * A single read-only column named "_values_", sized to db's column count, whose values are read
 * through db.
 */
public class ValuesTable extends ColumnMetadata {
	
	/**
	 * Constructor.
	 * 
	 * @param db
	 *            table whose rows are exposed as the values column
	 * @exception SQLException
	 *                on failure
	 */
	public ValuesTable(QueryPlan db) throws SQLException {
		super(db,
                db, -3, "_values_",
                2003,1,
                db.getColumnCount(), 0, 0, null);
		setReadOnly(true);	 
        }
        
         public Object getColumnValue(int part, String tail) throws SQLException {
              return ((QueryPlan)getDelegateConnection()).readColumn(part, tail);
        }
  
        @Override
       public StringBuffer appendTo(StringBuffer sb) {
           return sb.append("_values_");
       }

 }
