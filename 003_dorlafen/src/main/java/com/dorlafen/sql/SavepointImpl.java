/*
 * A plain java.sql.Savepoint holding the id and name given at construction and returning them
 * unchanged.
 */
package com.dorlafen.sql;

import java.sql.SQLException;
import java.sql.Savepoint;

class SavepointImpl implements Savepoint {
	int 	id;
	String 	name;
	
	public SavepointImpl( int id, String name ) throws SQLException {
		this.id=id;
		this.name=name;
	}
	
	public int getSavepointId() throws SQLException {
		return id;
	}
	
	public String getSavepointName() throws SQLException {
		return name;
	}

}
