/*
 * Builds a JDBC ParameterMetaData reflectively from a parameter array and column count, reporting
 * every failure as an SQLException; the instance fields are not used by this method.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.lang.reflect.InvocationTargetException;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
* parameter metadata loader for JDBC3.0
*/

class ParameterMetaDataLoader {

	int sentinelValue = -80298029;

	/** metadata */
	ColumnMeta column=null;

	/** result name */
	String name;

	/** parameter numbers */
	int arity = 1;

	/**
	* create the parameter metadata through reflection
	*/
	public static ParameterMetaData newParameterMetaData(ResourceGuard[] params,int columnCount) throws SQLException {
		try{
			// The class is resolved at runtime; its first public constructor receives the
			// parameter array and the column count boxed as an Integer.
			Class metaDataClass = Class.forName("com.dorlafen.sql.DorlafenParameterMetaData");
			return (ParameterMetaData) metaDataClass.getConstructors()[0].newInstance(
				new Object[] {params, new Integer(columnCount)});
		}catch(InvocationTargetException e){
			// Unwraps the constructor's own exception so an SQLException it throws reaches the
			// caller unchanged.
			Throwable t = e.getTargetException();
			if (t instanceof SQLException) throw (SQLException) t;
			else throw SQLState.SQLException(null, t, 393216);
		}catch(Exception e) {
			// Lookup, access, instantiation and cast failures are reported with the exception
			// text.
			throw SQLState.SQLException(e.toString(),393216);
		}
	}


}
