package com.dorlafen.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorlafen.aggregate.StatementState;

import java.sql.SQLException;

import org.junit.Test;

/**
 * A '?' of a prepared statement reads its value from the statement's current parameter row; a
 * parameter that was never set is an error, as is a marker run without a statement.
 */
public class ParameterMarkerTest {

	@Test
	public void markerReadsTheCurrentBatchRow() throws SQLException {
		Literal second = new Literal(1);
		try {
			second.evaluate(0, null);
			fail("a marker without a value ran");
		} catch (SQLException e) {
			assertEquals(213250, e.getErrorCode());
		}
		StatementState state = new StatementState();
		state.flagRows = new byte[][] { { 1, 1 }, { 1, 0 } };
		state.valueRows = new Object[][] { { "a", "b" }, { "c", null } };
		second.setState(state);
		assertEquals("b", second.evaluate(0, null));
		state.batchIndex = 1;
		try {
			second.evaluate(0, null);
			fail("an unset parameter was read");
		} catch (SQLException e) {
			assertEquals("No value specified for parameter 2.", e.getMessage());
		}
	}
}
