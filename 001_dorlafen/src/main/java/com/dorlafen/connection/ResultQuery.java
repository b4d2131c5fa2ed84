/*
 * A QualifiedIdentifier that exposes a ResultSet and can populate a supplied Vector.
 */
package com.dorlafen.connection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public interface ResultQuery extends QualifiedIdentifier {

	ResultSet getResultSet() throws SQLException;

	void populate(final Vector buffer) throws SQLException;
}
